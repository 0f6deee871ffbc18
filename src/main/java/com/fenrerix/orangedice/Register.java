/*
 * Registration form whose accept checkbox enables the submit button; submitting posts the trimmed
 * fields as a form to the register endpoint in a background task. On a reply with status 1 it
 * stores the username, the password encrypted with AES and Base64-encoded, the returned id, the
 * full name and completed=false in the "user" preferences, then opens AddBusiness and closes this
 * screen. Other replies show the server's "err" text or a generic message.
 */
package com.fenrerix.orangedice;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Base64;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Toast;

import com.github.kevinsawicki.http.HttpRequest;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONException;
import org.json.JSONObject;

public class Register extends AppCompatActivity {
    EditText etemail, etusername, etphone, etfname, etlname, etpass;
    CheckBox cbaccept;
    Button submit;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);
        etusername = (EditText) findViewById(R.id.REGusername);
        etfname = (EditText) findViewById(R.id.REGfname);
        etlname = (EditText) findViewById(R.id.REGlname);
        etphone = (EditText) findViewById(R.id.REGphone);
        etemail = (EditText) findViewById(R.id.REGEmail);
        etpass = (EditText) findViewById(R.id.REGpass);
        cbaccept = (CheckBox) findViewById(R.id.REGaccept);
        submit = (Button) findViewById(R.id.REGbutton);
        cbaccept.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The button follows the checkbox from here on; its state before the first change
                // comes from the layout.
                submit.setEnabled(isChecked);
            }
        });
        submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new finish().execute();
            }
        });
    }
    /**
     * Reads the fields on the UI thread in onPreExecute, posts in doInBackground, and handles the
     * stored Result in onPostExecute.
     */
    public class finish extends AsyncTask<String, Void, String> {

        Map<String, String> mparms;
        ProgressDialog loading=null;
        String Result=null;

        @Override
        protected void onPreExecute() {
            // The last two arguments make the dialog determinate and not cancelable, so input is
            // blocked until onPostExecute dismisses it.
            loading = ProgressDialog.show(Register.this, "Sending.", "Please wait...", false, false);
            super.onPreExecute();
            // The map is built here because the EditTexts must be read on the UI thread;
            // doInBackground only reads the map.
            mparms = new HashMap<>();
            mparms.put("username", etusername.getText().toString().trim());
            mparms.put("firstname", etfname.getText().toString().trim());
            mparms.put("lastname", etlname.getText().toString().trim());
            mparms.put("phone", etphone.getText().toString().trim());
            mparms.put("email", etemail.getText().toString().trim());
            mparms.put("password", etpass.getText().toString().trim());
            // The form has one password field, so its value is sent as the confirmation too.
            mparms.put("confirm_password", etpass.getText().toString().trim());
            // Always "true" because submit is enabled only while the checkbox is checked.
            mparms.put("agreement", "true");
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            System.out.println("-----------------\n"+Result);
            if(loading!=null)
                loading.dismiss();
            JSONObject jsonObject;
            try {
                // A missing body turns into "", which throws and lands in the generic error toast.
                jsonObject = new JSONObject(Result == null ? "" : Result);
                if (jsonObject.getInt("status") == 1) {
                    SharedPreferences sp = getSharedPreferences("user", MODE_PRIVATE);
                    SharedPreferences.Editor et = sp.edit();
                    et.putString("username", etusername.getText().toString());
                    String keyString = getResources().getString(R.string.key);
                    // The key bytes come from a string resource in the platform's default charset,
                    // and AES accepts only 16, 24 or 32 bytes; Cipher.getInstance("AES") leaves
                    // mode and padding to the provider's defaults, so decryption elsewhere must
                    // use the same transformation.
                    Key aesKey = new SecretKeySpec(keyString.getBytes(), "AES");
                    Cipher cipher = Cipher.getInstance("AES");
                    cipher.init(Cipher.ENCRYPT_MODE, aesKey);
                    byte[] encrypted = cipher.doFinal(etpass.getText().toString().getBytes());
                    et.putString("password", Base64.encodeToString(encrypted, Base64.NO_WRAP));
                    // If the reply lacks "id", the id, completed flag and name are skipped, yet
                    // the username and password are still committed.
                    try {
                        et.putString("usrid", jsonObject.getString("id"));
                        et.putBoolean("completed", false);
                        et.putString("name", etfname.getText() + " " + etlname.getText());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // commit writes synchronously, so the stored values are in place before
                    // AddBusiness starts.
                    et.commit();
                    Toast.makeText(Register.this, jsonObject.getString("msg"), Toast.LENGTH_SHORT).show();
                    startActivity(new Intent(Register.this, AddBusiness.class));
                    Register.this.finish();
                } else {
                    // A reply without an "err" key throws here and falls to the toast that appends
                    // the raw response.
                    Toast.makeText(Register.this, jsonObject.getString("err").isEmpty()?"Unable to Register":jsonObject.getString("err"), Toast.LENGTH_LONG).show();
                }
            } catch (JSONException e) {
                e.printStackTrace();
                Toast.makeText(Register.this, "Some error Occured."+Result, Toast.LENGTH_LONG).show();
            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
            } catch (InvalidKeyException e) {
                e.printStackTrace();
            } catch (NoSuchPaddingException e) {
                e.printStackTrace();
            } catch (BadPaddingException e) {
                e.printStackTrace();
            } catch (IllegalBlockSizeException e) {
                e.printStackTrace();
            }
        }

        @Override
        protected String doInBackground(String... params) {
            try {
                // A non-success status leaves Result null, which onPostExecute reports as an
                // error.
                HttpRequest request = HttpRequest.post(getResources().getString(R.string.api_url) + "register").form(mparms);
                if (request.ok()) {
                    Result = request.body();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }
    }
}
