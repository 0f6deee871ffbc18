/*
 * A first-run screen that picks a country and then an emirate from server lists and saves both to
 * the "country" preferences. onCreate requests the country list with LoadData(1). Selecting a
 * country stores its id, clears myemrite and requests that country's emirate list with
 * LoadData(2); selecting an emirate stores its id and row. LoadData keeps the parsed JSONArray in
 * array or emrite and fills the matching spinner with each entry's name, so a spinner row indexes
 * its array. Finish saves only when both ids are non-zero, then opens Intro or MainActivity
 * depending on whether the "user" preferences hold an id.
 */
package com.fenrerix.orangedice;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class InitSetup extends AppCompatActivity {
    Spinner countries, emrites;
    /**
     * array holds the country list and emrite the emirate list, each in the same order as its
     * spinner's rows.
     */
    JSONArray array, emrite;
    Button finish;
    /**
     * Zero in country or myemrite means not chosen yet; myemindex is the chosen emirate's row in
     * its spinner.
     */
    int country = 0, myemrite = 0, myemindex = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_init_setup);
        getSupportActionBar().hide();
        countries = (Spinner) findViewById(R.id.countries);
        emrites = (Spinner) findViewById(R.id.emrite);
        finish = (Button) findViewById(R.id.buttonFinish);
        finish.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {


                // Finish does nothing until both a country and an emirate are chosen.
                if (myemrite != 0 && country != 0) {
                    SharedPreferences settings = getSharedPreferences("country", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = settings.edit();
                    editor.putInt("country", country);
                    editor.putInt("emrite", myemrite);
                    editor.putInt("emriteindex", myemindex);
                    // The saved names are the selected row texts, which are the entries' "name"
                    // fields.
                    editor.putString("emrite_name", emrites.getSelectedItem().toString());
                    editor.putString("country_name", countries.getSelectedItem().toString());

                    // commit writes synchronously, so the choice is stored before the next
                    // activity starts.
                    editor.commit();
                    SharedPreferences logins = getSharedPreferences("user", Context.MODE_PRIVATE);
                    // Both screens are started by their action strings; finish then drops this
                    // screen from the back stack.
                    if (!logins.contains("id"))
                        startActivity(new Intent("com.fenrerix.orangedice.Intro"));
                    else
                        startActivity(new Intent("com.fenrerix.orangedice.MainActivity"));

                    finish();

                }
            }
        });
        countries.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long l) {
                try {
                    JSONObject object = array.getJSONObject(position);
                    country = Integer.parseInt(object.getString("id"));
                    // The old emirate belongs to the old country: none is chosen until the new list
                    // selects one, and an empty list leaves none.
                    myemrite = 0;
                    // Country id 3 requests api_url + "emirate/3"; each selection starts its own
                    // LoadData with its own progress dialog.
                    new LoadData(2).execute(getResources().getString(R.string.api_url)+"emirate/" + country);

                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
        emrites.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long l) {
                try {
                    // emrite must be the array the current emirate adapter was built from, which
                    // onPostExecute keeps true by setting both from the same body.
                    JSONObject object = emrite.getJSONObject(position);
                    myemrite = Integer.parseInt(object.getString("id"));
                    myemindex = position;


                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
        new LoadData(1).execute(getResources().getString(R.string.api_url)+"countries");
    }

    /**
     * spin 1 targets the country spinner and array, any other value the emirate spinner and
     * emrite. erron_req is set in the background and read in onPostExecute.
     */
    public class LoadData extends AsyncTask<String, Void, String> {
        ProgressDialog pd;
        String result = "";
        int erron_req = 0, spin = 1;

        public LoadData(int spinId) {
            this.spin = spinId;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pd = new ProgressDialog(InitSetup.this);
            pd.setIndeterminate(true);
            pd.setMessage("loading..");
            pd.show();


        }


        @Override
        protected void onPostExecute(String s1) {
            super.onPostExecute(s1);

            pd.dismiss();
            if (erron_req == 0)
                try {
                    // The body is parsed twice: into the field for later lookups by row, and into
                    // temparray for the row names.
                    if (spin == 1)
                        array = new JSONArray(result);
                    else
                        emrite = new JSONArray(result);
                    JSONArray temparray = new JSONArray(result);
                    ArrayList<String> arrayList = new ArrayList<>();
                    for (int i = 0; i < temparray.length(); i++) {
                        // Each entry needs a "name" key; a missing one throws JSONException, which
                        // is only logged, and the spinner keeps its previous adapter.
                        arrayList.add(temparray.getJSONObject(i).getString("name"));
                    }
                    // A spinner given a non-empty adapter selects row 0 and reports it to its
                    // listener, which for countries loads the first country's emirates.
                    ArrayAdapter<String> adapter = new ArrayAdapter<>(InitSetup.this, android.R.layout.simple_list_item_1, arrayList);
                    if (spin == 1)
                        countries.setAdapter(adapter);
                    else
                        emrites.setAdapter(adapter);


                } catch (JSONException e) {
                    e.printStackTrace();
                }
            else
                Toast.makeText(InitSetup.this, "Network error occured", Toast.LENGTH_LONG).show();
        }

        @Override
        protected String doInBackground(String... params) {

            erron_req = 0;
            HttpURLConnection httpURLConnection = null;
            try {
                URL url = new URL(params[0]);
                httpURLConnection = (HttpURLConnection) url.openConnection();
                httpURLConnection.setRequestMethod("GET");
                httpURLConnection.setConnectTimeout(10000);
                httpURLConnection.setReadTimeout(10000);
                httpURLConnection.setDoOutput(false);
                httpURLConnection.connect();

                // Any status but 200, a malformed URL or an I/O failure such as a 10-second
                // timeout sets erron_req to 1, and onPostExecute then shows the network error
                // toast.
                if (httpURLConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    InputStream inputStream = httpURLConnection.getInputStream();
                    InputStreamReader in = new InputStreamReader(inputStream);
                    BufferedReader br = new BufferedReader(in);
                    String inputLine;
                    while ((inputLine = br.readLine()) != null)
                        result += inputLine;
                    inputStream.close();
                } else
                    erron_req = 1;

            } catch (MalformedURLException e) {
                e.printStackTrace();
                erron_req = 1;
            } catch (IOException e) {
                e.printStackTrace();
                erron_req = 1;
            }


            return null;
        }
    }
}
