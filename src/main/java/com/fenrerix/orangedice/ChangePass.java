/*
 * Changes a user's password. The form checks locally that the new password matches its
 * confirmation, then posts a URL-encoded form to the change_password endpoint. Send runs that
 * request off the UI thread and reports the JSON status in a toast. The user id comes from the
 * "uid" extra, defaulting to "-1", and a status of 1 closes the screen.
 */
package com.fenrerix.orangedice;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.github.kevinsawicki.http.HttpRequest;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

public class ChangePass extends AppCompatActivity {

    EditText oldp,newp,cp;
    Button commit;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_pass);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);

        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        oldp = (EditText) findViewById(R.id.oldp);
        newp = (EditText) findViewById(R.id.newp);
        cp = (EditText) findViewById(R.id.cp);

        commit = (Button) findViewById(R.id.commit);


        commit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Exact string comparison; on a mismatch a dialog is shown and no request is sent.
                if(!newp.getText().toString().equals(cp.getText().toString())){

                    new AlertDialog.Builder(ChangePass.this)
                            .setTitle("Passwords does not match")
                            .setMessage("Check your passwords")
                            .setPositiveButton("Try Again", null)
                            .show();

                } else {
                    try {
                        // For uid "7", old "a b" and new and confirmation "c", the body is
                        // "user_id=7&old_password=a+b&new_password=c&confirm_new_password=c".
                        new Send().execute("change_password", "user_id="+URLEncoder.encode(getIntent().getExtras().getString("uid","-1"), "utf-8")+"&old_password="+URLEncoder.encode(oldp.getText().toString(), "utf-8")+"&new_password="+URLEncoder.encode(newp.getText().toString(), "utf-8")+"&confirm_new_password="+URLEncoder.encode(cp.getText().toString(), "utf-8"));
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    public class Send extends AsyncTask<String, Void, String> {
        ProgressDialog pd;
        /**
         * Filled only when the response passes hr.ok(); null otherwise, which onPostExecute
         * reports as a network error.
         */
        String res = null ;

        @Override
        protected void onPreExecute() {
            pd = new ProgressDialog(ChangePass.this);
            pd.setCancelable(false);
            pd.setIndeterminate(true);
            pd.setMessage("Please wait");
            pd.setTitle("Requesting.");
            pd.show();
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... params) {
            // params[0] is the endpoint appended to api_url, and params[1] is the already-encoded
            // form body.
            HttpRequest hr = HttpRequest.post(getResources().getString(R.string.api_url)+params[0]).contentType(HttpRequest.CONTENT_TYPE_FORM).send(params[1]);

            if(hr.ok()){
                res = hr.body();
            }


            return null;
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            pd.dismiss();

            if (res != null) {
                try {
                    JSONObject jo = new JSONObject(res);

                    // Status 1 means success and closes the screen; any other status shows the
                    // server's "err" text, and a missing key falls into the JSONException toast.
                    if (jo.getInt("status") == 1) {
                        Toast.makeText(ChangePass.this, "Success", Toast.LENGTH_LONG).show();
                        finish();
                    } else {
                        Toast.makeText(ChangePass.this, jo.getString("err"), Toast.LENGTH_LONG).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Toast.makeText(ChangePass.this, "Some error Occured.", Toast.LENGTH_LONG).show();
                }

            } else {
                Toast.makeText(ChangePass.this, "Network error occured", Toast.LENGTH_LONG).show();
            }
        }
    }
}
