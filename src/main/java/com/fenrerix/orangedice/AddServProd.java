/*
 * Lets a company attach either a service or a category to itself: a "cat" extra in the intent
 * selects category mode (extra1 = 1), and its absence selects service mode (extra1 = 0). On
 * creation, GetDataAndPut downloads the full list for that mode, keeps the parsed JSON array in
 * temparray, fills the matching searchable spinner, and then enables the button. Pressing the
 * button looks up the selected entry's id in temparray by spinner position and starts Send, which
 * calls add_service or add_category with the company id. Each successful add appends a card
 * showing the chosen name to the tvhere list.
 */
package com.fenrerix.orangedice;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.CardView;
import android.support.v7.widget.LinearLayoutCompat;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.github.kevinsawicki.http.HttpRequest;
import com.toptoche.searchablespinnerlibrary.SearchableSpinner;

import java.io.BufferedInputStream;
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

public class AddServProd extends AppCompatActivity {
    SearchableSpinner sp1,spcat;
    TextView tx1;
    Button bt;
    int extra1=0;
    JSONArray temparray;
    ProgressBar pg;
    LinearLayout tvhere;
    int x[];

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_serv_prod);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);


        sp1=(SearchableSpinner)findViewById(R.id.servicespinner);
        spcat=(SearchableSpinner)findViewById(R.id.categoryspinner);
        bt=(Button)findViewById(R.id.button2);
        tvhere=(LinearLayout)findViewById(R.id.tvhere);
        tx1=(TextView)findViewById(R.id.tvx);
        pg=(ProgressBar)findViewById(R.id.mprogress);

        // Both spinners stay hidden and the button stays disabled until the list has loaded, so
        // the click handler only runs after GetDataAndPut has assigned temparray.
        spcat.setVisibility(View.GONE);
        sp1.setVisibility(View.GONE);
        bt.setEnabled(false);

        if(getIntent().getExtras().containsKey("cat")){
            extra1=1;
            getSupportActionBar().setTitle("Add Category");
            new GetDataAndPut().execute(getResources().getString(R.string.api_url)+"get_all_categories");
        }else{
            getSupportActionBar().setTitle("Add Service");
            new GetDataAndPut().execute(getResources().getString(R.string.api_url)+"get_all_services");
        }


        // The company id defaults to "-1" when the intent has no "uid" extra, and that value is
        // then sent as company_id.
        final String uid= getIntent().getExtras().getString("uid","-1");

        bt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if(extra1==0){
                    try {
                        // The spinner's adapter was built from temparray in the same order, so the
                        // selected position is also the index of the matching JSON object; for
                        // example, picking the third name reads temparray[2] and sends its "id".
                        JSONObject jo=temparray.getJSONObject(sp1.getSelectedItemPosition());
                        new Send().execute("add_service?company_id="+uid+"&service_id="+jo.getInt("id"));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }else{
                    try {
                        JSONObject jo = temparray.getJSONObject(spcat.getSelectedItemPosition());
                        new Send().execute("add_category?company_id="+uid+"&category_id="+jo.getInt("id"));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

            }
        });
    }

/**
 * Takes a path relative to the api_url resource and leaves the raw body in res; res stays null
 * when the response code is not 200, and onPostExecute reports that as a network error.
 */
public class Send extends AsyncTask<String,Void,String>{
    ProgressDialog pd;
    String res=null;
    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        pd=new ProgressDialog(AddServProd.this);
        pd.setCancelable(false);
        pd.setIndeterminate(true);
        pd.setMessage("Please wait");
        pd.setTitle("Requesting.");
        pd.show();
    }

    @Override
    protected String doInBackground(String... strings) {
        HttpRequest hr= HttpRequest.get(getResources().getString(R.string.api_url)+strings[0]);
        if(hr.ok()){
            res=hr.body();
        }
        return null;
    }

    @Override
    protected void onPostExecute(String s) {
        super.onPostExecute(s);
        pd.dismiss();
        if(res!=null){
            try {
                JSONObject jo=new JSONObject(res);
                // On status 1, the chosen name is appended as a padded CardView inside a
                // full-width LinearLayout added to tvhere, so repeated successful adds stack one
                // card each.
                if(jo.getInt("status")==1){
                    LinearLayout ll=new LinearLayout(AddServProd.this);
                    ll.setPadding(6,6,6,6);
                    ll.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                    CardView cv=new CardView(AddServProd.this);
                    FrameLayout.LayoutParams lp=new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
                    lp.setMargins(22,22,22,22);
                    cv.setLayoutParams(lp);
                    ll.addView(cv);
                    TextView tv=new TextView(AddServProd.this);
                    // Reading the selection here matches the item that was sent, because the
                    // non-cancelable progress dialog blocks any spinner change while the request
                    // runs.
                    tv.setText(extra1==0?sp1.getSelectedItem().toString():spcat.getSelectedItem().toString());
                    tv.setLayoutParams(new LinearLayoutCompat.LayoutParams(LinearLayoutCompat.LayoutParams.MATCH_PARENT, LinearLayoutCompat.LayoutParams.WRAP_CONTENT));
                    tv.setPadding(10,10,10,10);
                    cv.addView(tv);
                    tvhere.addView(ll);
                }
                // The status is read a second time for the toast; a reply without a "status" key
                // throws, and only the stack trace is printed.
                Toast.makeText(AddServProd.this,jo.getInt("status")==1?"Added Successfully":"Unable to add",Toast.LENGTH_LONG).show();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }else{
            Toast.makeText(AddServProd.this,"Network error occured",Toast.LENGTH_LONG).show();
        }
    }
}

/**
 * Downloads the list for the current mode into result; error is set on a URL or I/O failure, but
 * onPostExecute decides success solely by whether result parses as a JSON array.
 */
public class GetDataAndPut extends AsyncTask<String,Void,String>{
    String result="";
    int error=0;

    GetDataAndPut() {}

    @Override
    protected void onPreExecute() {
        super.onPreExecute();

    }

    @Override
    protected void onPostExecute(String s) {
        super.onPostExecute(s);
        // If the request failed, result holds no JSON array and parsing throws. The progress bar
        // then stops and the failure is said; the button stays disabled.
        try {
            temparray=new JSONArray(result);
            ArrayList<String> al=new ArrayList<String>();
            // Each element must be an object with a "name"; a single missing name throws and sends
            // the whole load to the error path, which leaves both spinners hidden.
            for(int i=0;i<temparray.length();i++){
                JSONObject jo=temparray.getJSONObject(i);
                al.add(jo.getString("name"));
            }

            ArrayAdapter<String> aa = new ArrayAdapter<String>(AddServProd.this, android.R.layout.simple_spinner_item, al);
            // Only the spinner for the current mode is shown and filled; the other one stays GONE.
            if(extra1==0) {
                sp1.setVisibility(View.VISIBLE);
                sp1.setAdapter(aa);
            }else{
                spcat.setVisibility(View.VISIBLE);
                spcat.setAdapter(aa);
            }
            pg.setVisibility(View.GONE);
            bt.setEnabled(true);
        } catch (JSONException e) {
            e.printStackTrace();
            pg.setVisibility(View.GONE);
            Toast.makeText(AddServProd.this, "Some error Occured.", Toast.LENGTH_LONG).show();
        }
    }

    @Override
    protected String doInBackground(String... strings) {
        try {
            URL dataUrl = new URL(strings[0]);
            HttpURLConnection con = (HttpURLConnection) dataUrl.openConnection();
            con.setRequestMethod("GET");
            con.setReadTimeout(10000);
            // Connecting may take up to 15 seconds and each read up to 10; a non-200 code leaves
            // result empty without setting error.
            con.setConnectTimeout(15000);
            con.connect();

            if (con.getResponseCode() == HttpURLConnection.HTTP_OK) {
                InputStream is = new BufferedInputStream(con.getInputStream());
                BufferedReader br = new BufferedReader(new InputStreamReader(is));
                String inputLine;
                while ((inputLine = br.readLine()) != null) {
                    result += inputLine;
                }
                is.close();
            }
        } catch (MalformedURLException e) {
            e.printStackTrace();
            error = 1;
        } catch (IOException e) {
            e.printStackTrace();
            error = 1;
        }
        return null;
    }
}
}
