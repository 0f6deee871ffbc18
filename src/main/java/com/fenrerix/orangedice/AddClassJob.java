/*
 * Lets a user fill in a job listing form and post it to the server named by the api_url string
 * resource. onCreate binds the views, wires a chain of three spinners and starts a LoadData fetch
 * of countries. Picking a country fetches its emirates, and picking an emirate fetches its
 * locations. Each LoadData result fills the next spinner and is kept in a field, so the listeners
 * can turn a selected position back into an id held in country, myemrite or location. Submit runs
 * the finish task, which reads the form on the UI thread, sends it in the background and reacts to
 * the JSON reply.
 */
package com.fenrerix.orangedice;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Toast;

import com.github.kevinsawicki.http.HttpRequest;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AddClassJob extends AppCompatActivity {
    Button btnsubmit;
    EditText ctitle,cdescr,csmax,csmin,clocation,cname,cemail,cphone,cqual;
    Spinner cloc,cexp,cpos,ctype,cper,cat,countries,emrites;
    LinearLayout cuploadingg;
    /**
     * array holds the country objects and emrite holds the emirate objects, each exactly as
     * returned by the server; their indexes match the spinner positions because each adapter is
     * built from the same array in the same order.
     */
    JSONArray array,emrite;
    JSONArray locations;
    ImageView cimage[] = new ImageView[5];
    boolean uploading = false;
    /**
     * One slot per ad_image1..ad_image5 request parameter; a null slot is sent as an empty string.
     */
    String[] image={null,null,null,null,null};
    /**
     * The selected ids stay 0 until a spinner selection is parsed, and 0 is what finish sends in
     * that case.
     */
    int country=0;
    int myemrite=0,location=0;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_class_job);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    btnsubmit = (Button) findViewById(R.id.btnSubmit);
        ctitle = (EditText) findViewById(R.id.ctitle);
        cdescr = (EditText) findViewById(R.id.cdescr);
        csmax = (EditText) findViewById(R.id.csmax);
        csmin = (EditText) findViewById(R.id.csmin);
        clocation = (EditText) findViewById(R.id.clocation);
        cphone = (EditText) findViewById(R.id.cphone);
        cname = (EditText) findViewById(R.id.cname);
        cemail = (EditText) findViewById(R.id.cemail);
        cqual = (EditText) findViewById(R.id.cqual);

        cloc  = (Spinner) findViewById(R.id.cloc);
        cexp  = (Spinner) findViewById(R.id.cexp);
        cpos  = (Spinner) findViewById(R.id.cpos);
        ctype  = (Spinner) findViewById(R.id.ctype);
        cper  = (Spinner) findViewById(R.id.cper);
        cat  = (Spinner) findViewById(R.id.cat);
        countries = (Spinner) findViewById(R.id.countries);
        emrites = (Spinner) findViewById(R.id.emrite);

        countries.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                try {
                    // Position indexes array directly; for example, position 2 takes the third
                    // country, parses its string "id" (say "4") and requests emirate/4, whose
                    // reply fills the emirate spinner through LoadData(6).
                    JSONObject object = array.getJSONObject(position);
                    country = Integer.parseInt(object.getString("id"));
                    new LoadData(6).execute(getResources().getString(R.string.api_url) + "emirate/" + country);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        emrites.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                try {
                    // Same lookup one level down: the chosen emirate id is stored in myemrite and
                    // then used to request locations/<id> for the location spinner.
                    JSONObject object = emrite.getJSONObject(position);
                    myemrite = Integer.parseInt(object.getString("id"));
                    new LoadData(7).execute(getResources().getString(R.string.api_url) + "locations/" + myemrite);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        cloc.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                try {
                    // Final level of the chain: it only records the id and starts no further
                    // request.
                    JSONObject object = locations.getJSONObject(position);
                    location = Integer.parseInt(object.getString("id"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // Starts the chain; the reply is handled by the spin == 5 branch of
        // LoadData.onPostExecute.
        new LoadData(5).execute(getResources().getString(R.string.api_url)+"countries");

        btnsubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only name, email and title are required; every other field may be sent as an
                // empty string.
                if(!cname.getText().toString().isEmpty() && !cemail.getText().toString().isEmpty() && !ctitle.getText().toString().isEmpty()) {
                    new finish().execute();
                }else{
                    Toast.makeText(AddClassJob.this,"Please fill the required details to continue",Toast.LENGTH_LONG).show();
                }
            }

        });

    }
    /**
     * Sends the form once and handles the reply; the finish() call inside resolves to the
     * activity's method because this class declares none of its own.
     */
    public class finish extends AsyncTask<String, Void, String> {
        ProgressDialog loading = null;
        String Result = null;

        @Override
        protected void onPreExecute() {
            // The dialog cannot be cancelled and stays up until onPostExecute dismisses it, which
            // blocks a second submit while the request runs.
            loading = ProgressDialog.show(AddClassJob.this, "Sending.", "Please wait...", false, false);
            super.onPreExecute();
            // The map is built here on the UI thread so that doInBackground never touches the
            // views and only reads the finished map.
            mparms = new HashMap<String, String>();
            mparms.put("email", cemail.getText().toString());
            mparms.put("name", cname.getText().toString());
            mparms.put("sub_category", cat.getSelectedItem().toString());
            mparms.put("type", ctype.getSelectedItem().toString());
            mparms.put("title", ctitle.getText().toString());
            mparms.put("description", cdescr.getText().toString());
            mparms.put("min_salary", "" + csmin.getText().toString());
            mparms.put("max_salary", "" + csmax.getText().toString());
            mparms.put("position", cpos.getSelectedItem().toString());
            mparms.put("salary_period", cper.getSelectedItem().toString());
            mparms.put("country", ""+country);
            mparms.put("district",""+myemrite);
            mparms.put("location", ""+location);
            mparms.put("phone", cphone.getText().toString());


            // For example, if only image[1] is set, ad_image2 carries its value and ad_image1, 3,
            // 4 and 5 are sent as "".
            for (int i = 0; i < 5; i++) {
                if (image[i] != null)
                    mparms.put("ad_image" + (i + 1), image[i]);
                else
                    mparms.put("ad_image" + (i + 1), "");
            }
            mparms.put("qualification", cqual.getText().toString());
            mparms.put("experience",cexp.getSelectedItem().toString());

        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            if (loading != null)
                loading.dismiss();
            try {
                // Result stays null when the response was not OK or the request threw; the empty
                // string then makes the JSONObject constructor throw, which leads to the generic
                // error toast.
                JSONObject jsonObject = new JSONObject(Result == null ? "" : Result);

                // A status of 1 is treated as success, which shows msg, opens MainActivity and
                // closes this screen.
                if (jsonObject.getInt("status") == 1) {
                    Toast.makeText(AddClassJob.this, jsonObject.getString("msg"), Toast.LENGTH_SHORT).show();
                    startActivity(new Intent(AddClassJob.this, MainActivity.class));
                    finish();
                } else {
                    // An empty err falls back to "Unable to Update"; a missing err key throws
                    // JSONException and ends in the catch below.
                    Toast.makeText(AddClassJob.this, jsonObject.getString("err").isEmpty() ? "Unable to Update" : jsonObject.getString("err"), Toast.LENGTH_LONG).show();
                }
            } catch (JSONException e) {
                e.printStackTrace();
                Toast.makeText(AddClassJob.this, "Some error Occured."+Result, Toast.LENGTH_LONG).show();
            }

        }

        Map<String, String> mparms;

        @Override
        protected String doInBackground(String... params) {
            try {
                // The map is appended to the add_job URL as an encoded query string, because the
                // third argument asks HttpRequest to encode the parameters.
                HttpRequest request = HttpRequest.get(AddClassJob.this.getResources().getString(R.string.api_url) + "add_job", mparms, true);
                // The body is read only for an OK status; otherwise Result stays null.
                if (request.ok()) {
                    Result = request.body();
                }

            } catch (Exception r) {

                r.printStackTrace();
            }
            // The reply travels through the Result field rather than the return value, which is
            // why s is unused in onPostExecute.
            return null;
        }
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up button just closes the activity without posting anything.
        boolean atnReturn = false;
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                atnReturn = true;
                break;

            default:
                atnReturn = super.onOptionsItemSelected(item);
                break;
        }

        return atnReturn;
    }
    /**
     * spinId picks the target of the fetched JSON array: 5 fills countries, 6 fills emirates and 7
     * fills locations.
     */
    public class LoadData extends AsyncTask<String, Void, String> {
        ProgressDialog pd;
        /**
         * The body is built up here line by line; each task instance runs once, so result starts
         * empty for every request.
         */
        String result = "";
        /**
         * erron_req set to 1 marks a non-OK status or an I/O failure, in which case onPostExecute
         * leaves every spinner as it was.
         */
        int erron_req = 0,spin = 1;
        public LoadData(int spinId){
            spin = spinId;
        }
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pd = new ProgressDialog(AddClassJob.this);
            pd.setIndeterminate(true);
            pd.setCancelable(false);
            pd.setMessage("loading..");
            pd.show();
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);

            pd.dismiss();
            if (erron_req == 0) {
                try {
                if(spin==5){
                    // The stored array backs the listener's position-to-id lookup, and the second
                    // parse, temparray, is used only to collect names.
                    array = new JSONArray(result);
                JSONArray temparray = new JSONArray(result);
                ArrayList<String> classes = new ArrayList<String>();

                for (int i = 0; i < temparray.length(); i++) {
                    classes.add(temparray.getJSONObject(i).getString("name"));
                }
                // Names are added in array order, so spinner position i shows element i; that
                // match is what the listeners rely on.
                ArrayAdapter<String> adapter = new ArrayAdapter<String>(AddClassJob.this.getBaseContext(),
                        android.R.layout.simple_spinner_dropdown_item, classes);
                    countries.setAdapter(adapter);
            }else if(spin==6){
                emrite = new JSONArray(result);
            JSONArray temparray = new JSONArray(result);
            ArrayList<String> classes = new ArrayList<String>();

            for (int i = 0; i < temparray.length(); i++) {
                classes.add(temparray.getJSONObject(i).getString("name"));
            }
            ArrayAdapter<String> adapter = new ArrayAdapter<String>(AddClassJob.this.getBaseContext(),
                    android.R.layout.simple_spinner_dropdown_item, classes);
                emrites.setAdapter(adapter);
        }else if(spin==7){
                locations = new JSONArray(result);
                JSONArray temparray = new JSONArray(result);
                ArrayList<String> classes = new ArrayList<String>();

                for (int i = 0; i < temparray.length(); i++) {
                    classes.add(temparray.getJSONObject(i).getString("name"));
                }
                ArrayAdapter<String> adapter = new ArrayAdapter<String>(AddClassJob.this.getBaseContext(),
                        android.R.layout.simple_spinner_dropdown_item, classes);
                cloc.setAdapter(adapter);
            }
                }catch (Exception ex)
                {
                    ex.printStackTrace();
                }
                }
        }


        @Override
        protected String doInBackground(String... params) {
            // The flag is reset before the request, so only a failure in this run can set it.
            erron_req = 0;

            try {
                URL url = new URL(params[0]);

                HttpURLConnection httpURLConnection = (HttpURLConnection) url.openConnection();
                httpURLConnection.setRequestMethod("GET");
                // Each of the connect and read waits is capped at 10 seconds; a timeout surfaces
                // as an IOException and sets erron_req.
                httpURLConnection.setConnectTimeout(10000);
                httpURLConnection.setReadTimeout(10000);
                httpURLConnection.setDoOutput(false);
                httpURLConnection.connect();

                if (httpURLConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    InputStream inputStream = httpURLConnection.getInputStream();
                    BufferedReader br = new BufferedReader(new InputStreamReader(inputStream));
                    String r = null;
                    // readLine drops the line breaks, so multi-line JSON is joined without
                    // separators, which still parses as valid JSON.
                    while ((r = br.readLine()) != null) {
                        result += r;
                    }
                    inputStream.close();
                } else {
                    erron_req = 1;
                }


            } catch (MalformedURLException e) {
                e.printStackTrace();
                erron_req = 1;

            } catch (IOException e) {
                e.printStackTrace();
                erron_req = 1;

            }
            // Like finish, this task hands its data over through fields, here result and
            // erron_req, rather than the return value.
            return null;
        }
    }
}
