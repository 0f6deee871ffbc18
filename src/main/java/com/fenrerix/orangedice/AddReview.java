/*
 * Lets the user rate an item and write a review with a name and email, then submits it to the
 * server's add_review endpoint as a GET request. The submit listener assembles the query string
 * from the rating bar and the text fields and starts SendReview. SendReview blocks the screen with
 * a progress dialog, reads the response through HttpURLConnection on a background thread, and
 * passes the text to onPostExecute through shared fields. A JSON reply with status 1 shows a
 * thank-you toast and closes the activity; a non-200 response shows a "Failed" dialog. Cancel
 * simply finishes the activity.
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
import android.widget.RatingBar;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

public class AddReview extends AppCompatActivity {
    long id = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_review);

        // A missing "id" extra reads as 0, which is then sent as the item; the intent itself must
        // carry extras.
        id = getIntent().getExtras().getLong("id");
        final RatingBar rb = (RatingBar) findViewById(R.id.ratingg);
        final EditText myname = (EditText) findViewById(R.id.name);
        final EditText myemail = (EditText) findViewById(R.id.myemail);
        final EditText mydetail = (EditText) findViewById(R.id.detail);
        Button btnsubmit = (Button) findViewById(R.id.btnnSubmit);
        btnsubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                StringBuilder sb = new StringBuilder();
                sb.append(getResources().getString(R.string.api_url));
                sb.append("add_review?");
                try {
                    // getRating returns a float, so a three-star choice is sent as rating=3.0; if
                    // this step threw, the query would continue with "&item" directly after the
                    // "?".
                    sb.append("rating=" + rb.getRating());
                } catch (Exception e) {
                }
                sb.append("&item=" + id);
                sb.append("&email=" + URLEncoder.encode(myemail.getText().toString()));
                sb.append("&review=" + URLEncoder.encode(mydetail.getText().toString()));
                sb.append("&name=" + URLEncoder.encode(myname.getText().toString()));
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
     * Result and res are written in doInBackground and read in onPostExecute; doInBackground
     * always returns null, so these fields are the only channel between the two.
     */
    public class SendReview extends AsyncTask<String, Void, String> {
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
                    if (Integer.parseInt(jo.getString("status")) == 1) {
                        Toast.makeText(AddReview.this,"Thank you for your review. It will be published soon.",Toast.LENGTH_LONG).show();
                        finish();
                    } else {
                        // When the status is not 1, the server's "err" text is shown. If that key
                        // is missing, getString throws, the catch below only prints the trace, and
                        // the user sees no dialog while the screen stays open.
                        new AlertDialog.Builder(AddReview.this).setTitle("Failed").setMessage(jo.getString("err")).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else {
                new AlertDialog.Builder(AddReview.this).setTitle("Failed").show();
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = new ProgressDialog(AddReview.this);
            progressDialog.setMessage("Loading..");
            progressDialog.setIndeterminate(true);
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        @Override
        protected String doInBackground(String... strings) {
            try {
                URL url = new URL(strings[0]);
                HttpURLConnection con = (HttpURLConnection) url.openConnection();
                con.setRequestMethod("GET");
                con.setDoOutput(false);
                // Connect and read are each capped at ten seconds; a timeout surfaces as an
                // IOException, which leaves res at 0.
                con.setReadTimeout(10000);
                con.setConnectTimeout(10000);
                con.connect();
                if (con.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    InputStream is = con.getInputStream();
                    BufferedReader br = new BufferedReader(new InputStreamReader(is));
                    String inputLine;
                    while ((inputLine = br.readLine()) != null) {
                        // Lines are joined without separators, which leaves JSON intact because
                        // newlines are only whitespace there.
                        Result += inputLine;
                    }
                    is.close();
                    res=1;
                }
            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            return null;
        }
    }
}
