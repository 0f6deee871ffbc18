/*
 * Collects a name, email, phone number and message for the item whose id arrives in the launching
 * intent, and sends them to the server's add_enquiry endpoint as a GET query string. The submit
 * listener builds the URL and hands it to SendReview, which shows a blocking progress dialog and
 * performs the request off the UI thread. A JSON reply with status 1 shows a toast and closes the
 * screen; any other outcome leaves the screen open behind a "Failed" dialog. Cancel closes the
 * screen without sending anything.
 */
package com.fenrerix.orangedice;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.github.kevinsawicki.http.HttpRequest;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

public class AddEnquirey extends AppCompatActivity {
    long id=0;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_enquirey);

        // The launching intent must carry extras; if the "id" key is absent, getLong returns 0 and
        // that value is sent as the item.
        id=getIntent().getExtras().getLong("id");

        final EditText myname = (EditText) findViewById(R.id.name);
        final EditText myemail = (EditText) findViewById(R.id.myemail);
        final EditText mydetail = (EditText) findViewById(R.id.detail);
        final EditText phone = (EditText) findViewById(R.id.myphone);
        Button btnsubmit = (Button) findViewById(R.id.btnnSubmit);
        btnsubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                StringBuilder sb = new StringBuilder();
                sb.append(getResources().getString(R.string.api_url));
                sb.append("add_enquiry?");
                // Each free-text field is URL-encoded so spaces become '+' and a typed '&' or '='
                // cannot split the query; the numeric id needs no encoding.
                sb.append("phone="+ URLEncoder.encode(phone.getText().toString()));
                sb.append("&item="+id);
                sb.append("&name="+ URLEncoder.encode(myname.getText().toString()));
                sb.append("&email="+ URLEncoder.encode(myemail.getText().toString()));
                sb.append("&message="+ URLEncoder.encode(mydetail.getText().toString()));
                new SendReview().execute(sb.toString());
            }
        });

        Button cancel = (Button) findViewById(R.id.cancelthis);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    /**
     * Reports its outcome through the Result and res fields rather than its return value, which is
     * always null; AsyncTask makes the writes done in doInBackground visible to onPostExecute on
     * the UI thread.
     */
    public class SendReview extends AsyncTask<String,Void,String> {
        ProgressDialog progressDialog;

        String Result = "";
        int res = 0;
        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            progressDialog.dismiss();
            if (res == 1) {
                try {
                    JSONObject jo = new JSONObject(Result);
                    // The status is read as a string and then parsed, so both "1" and 1 in the
                    // JSON reply count as success.
                    if (Integer.parseInt(jo.getString("status")) == 1) {
                        Toast.makeText(AddEnquirey.this,"Your enquiry has been sent.",Toast.LENGTH_LONG).show();
                        finish();
                    } else {
                        // If "err" is absent, getString throws and the bare "Failed" dialog shows.
                        new AlertDialog.Builder(AddEnquirey.this).setTitle("Failed").setMessage(jo.getString("err")).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    new AlertDialog.Builder(AddEnquirey.this).setTitle("Failed").show();
                }
            } else {
                new AlertDialog.Builder(AddEnquirey.this).setTitle("Failed").show();
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = new ProgressDialog(AddEnquirey.this);
            progressDialog.setMessage("Loading..");
            progressDialog.setIndeterminate(true);
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        @Override
        protected String doInBackground(String... strings) {
            try {
                HttpRequest hr = HttpRequest.get(strings[0]);
                // res is set to 1 only when the response code is 200; any other code or a thrown
                // exception leaves it at 0, so onPostExecute shows the bare "Failed" dialog.
                if (hr.ok()) {
                    Result = hr.body();
                    res = 1;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }
    }
}
