/*
 * Shows one business's details, fetched by id from a JSON API, with banner and interstitial ads
 * around them. onCreate reads the id and name from the launching intent's extras. If a network is
 * connected, it starts a LoadData task that GETs get_all_details/<id> on a background thread and
 * then, on the UI thread, fills the text views, call button, static and embedded maps and logo
 * from the returned object. The isInFront flag is set by onResume and onPause and read by the ad
 * polling thread. onDestroy interrupts that thread and cancels the task, and failures at each
 * stage show the error page through ErrroToggle.
 */
package com.fenrerix.orangedice;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.ScrollView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class BusinessDetail extends AppCompatActivity {

    /**
     * Business id taken from the intent extra "id"; -1 until onCreate reads it, then passed on to
     * the review and enquiry screens.
     */
    long id = -1;
    int what = 0;
    AdView adView;

    ImageButton callButton;

    /**
     * Looked up in onCreate but given a click handler only in onPostExecute, once the coordinates
     * are known.
     */
    ImageView map ;
    /**
     * Reloaded by its own listener each time an ad is closed, so a new ad is requested after every
     * close.
     */
    InterstitialAd mInterstitialAd;
    /**
     * Builds a default request and loads it into mInterstitialAd, so it may only run after
     * onCreate has created the ad and set its unit id.
     */
    private void requestNewInterstitial() {
        AdRequest adRequest = new AdRequest.Builder()
                .build();

        mInterstitialAd.loadAd(adRequest);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_business_detail);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);

        setSupportActionBar(toolbar);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        mInterstitialAd = new InterstitialAd(this);
        mInterstitialAd.setAdUnitId(getResources().getString(R.string.admob_ad_view_1));

        // onAdClosed requests the next ad straight away.
        mInterstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                requestNewInterstitial();
            }
        });


        requestNewInterstitial();

        // polls every 20 seconds while the activity is in front, until onDestroy interrupts it; the
        // loaded ad is not shown
        adLoop = new Thread() {
            @Override
            public void run() {
                super.run();
                try {
                    // The loop has no exit condition; it ends only when sleep throws
                    // InterruptedException after onDestroy interrupts the thread.
                    while(true){
                        sleep(20000);
                        if (isInFront) {
                            // The isLoaded check is posted to the UI thread through runOnUiThread
                            // rather than made on this thread.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (mInterstitialAd.isLoaded()) {
                                    }

                                }
                            });
                        }
                    }

                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        };
        adLoop.start();


        // AdView ads...!

        adView = (AdView) findViewById(R.id.banner_AdView1);
        // The banner gets its own default request, independent of the interstitial.
        AdRequest adRequest = new AdRequest.Builder()
                .build();
        adView.loadAd(adRequest);

        Bundle b = getIntent().getExtras();
        // Bundle.getLong returns 0 when "id" is absent, so a missing extra requests business 0.
        id = b.getLong("id");

        getSupportActionBar().setTitle(b.getString("name"));

        TextView name = (TextView) findViewById(R.id.businessname);
        name.setText(b.getString("name"));

        // load data
        ConnectivityManager connMgr = (ConnectivityManager)
                getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo returns null with no active network, hence the null check before
        // isConnected.
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
        if (networkInfo != null && networkInfo.isConnected()) {
            load = new LoadData();
            // With api_url ".../api/" and id 42 this requests ".../api/get_all_details/42".
            load.execute(getResources().getString(R.string.api_url)+"get_all_details/"+id);
            // Hidden while loading; onPostExecute shows the page again if the load or parse fails.
            ErrroToggle(false);
        } else {
            ErrroToggle(true);
        }

        ImageButton im = (ImageButton) findViewById(R.id.clickRate);

        im.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The review screen is started by an implicit action string with the id as a long
                // extra.
                Intent i = new Intent("com.fenrerix.orangedice.AddReview");
                i.putExtra("id",id);
                startActivity(i);
            }

            });
        ImageButton in2 = (ImageButton) findViewById(R.id.clicksend);
        in2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent("com.fenrerix.orangedice.AddEnquirey");
                i.putExtra("id",id);
                startActivity(i);
            }
        });
        map = (ImageView) findViewById(R.id.IMmapview);
        // Kept in a field so onPostExecute can attach the dial handler once the phone number is
        // known.
        callButton = (ImageButton) findViewById(R.id.clickcall);

    }

    /**
     * Written by onResume, onPause and onDestroy on the UI thread and read by adLoop's background
     * thread.
     */
    boolean isInFront =true;
    Thread adLoop;
    /**
     * Stays null when no network was connected in onCreate, hence the null check in onDestroy.
     */
    LoadData load;

    @Override
    public void onResume(){
        super.onResume();
        isInFront = true;
    }
    @Override
    public void onPause(){
        super.onPause();
        isInFront = false;
    }
    @Override
    public void onDestroy(){
        super.onDestroy();
        isInFront = false;
        // Wakes adLoop from sleep, which ends its loop.
        adLoop.interrupt();
        // A load still on its way would dismiss its dialog from the closed window: it is called off.
        if (load != null)
            load.cancel(true);
    }


    /**
     * true shows the error page; false uses GONE, so the hidden page takes no layout space.
     */
    public void ErrroToggle(boolean status) {

        ScrollView errorpage = (ScrollView) findViewById(R.id.Errorpage1);
        if(status){
            errorpage.setVisibility(View.VISIBLE);
        } else {
            errorpage.setVisibility(View.GONE);
        }
    }

    /**
     * doInBackground collects the body into the field result and sets error instead of returning a
     * value, so onPostExecute ignores its argument and reads these fields.
     */
    public class LoadData extends AsyncTask<String, Void, String> {
        ProgressDialog progressDialog;
        /**
         * Starts empty; response lines are appended here without newlines.
         */
        String result = "";
        /**
         * Set to 1 by doInBackground on a malformed URL or any IO failure, including timeouts.
         */
        int error=0;

        LoadData() {
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            progressDialog = new ProgressDialog(BusinessDetail.this);
            progressDialog.setMessage("Loading..");
            progressDialog.setIndeterminate(true);
            // Not cancelable, so the screen stays blocked until onPostExecute dismisses it.
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        @Override
        protected void onPostExecute(String s) {


            progressDialog.dismiss();

            // Parsing still runs after this; an empty result makes the JSONObject constructor
            // throw, and the catch below routes that to the error page too.
            if(error==1){
                ErrroToggle(true);
            }

            String googleMAP;
            String text;
            final JSONObject object;
            TextView det , phone,email,website,descr,addr1,addr2,serv;
            RatingBar rating;


            try {

                // Any missing key makes getString throw, which stops filling at that point; views
                // already set keep their values.
                object = new JSONObject(result);
                det = (TextView) findViewById(R.id.TVbsdet);
                phone = (TextView) findViewById(R.id.TVbsphone);
                email = (TextView) findViewById(R.id.TVbsemail);
                website = (TextView) findViewById(R.id.TVbswebsite);
                descr = (TextView) findViewById(R.id.TVBSdescr);
                addr1 = (TextView) findViewById(R.id.address1);
                addr2 = (TextView) findViewById(R.id.addr2);
                serv = (TextView) findViewById(R.id.servvv);
                rating = (RatingBar) findViewById(R.id.TVbsratingBar);

                // With last_login as the all-zero timestamp and views "12" this gives "12 Views";
                // otherwise it gives "Last Login : <value> | 12 Views".
                text = object.getString("last_login").equals("0000-00-00 00:00:00") ? "" : "Last Login : " +object.getString("last_login") + " | ";
                 text += object.getString("views") + " Views";
                det.setText(text);

                text = object.getString("phone") ;
                // phone2 and phone3 are joined with ", " only when non-empty: phone "111", phone2
                // "", phone3 "333" gives "111, 333".
                text += object.getString("phone2").isEmpty() ? "" : ", " + object.getString("phone2") ;
                text += object.getString("phone3").isEmpty() ? "" : ", " +  object.getString("phone3");
                phone.setText(text);

                email.setText(object.getString("email"));

                callButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent;
                        try {
                            // Dials only the first number; ACTION_DIAL opens the dialer with the
                            // number filled in rather than placing the call.
                            intent = new Intent(Intent.ACTION_DIAL, Uri.fromParts("tel", object.getString("phone"), null));
                            startActivity(intent);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });


                // Static Maps URL centred on latitude,longitude at zoom 5 with one mid-size red
                // marker labelled 1, at 500x500; %7C is the URL-encoded "|" that separates marker
                // options.
                googleMAP = "https://maps.googleapis.com/maps/api/staticmap?center="+object.getString("latitude")+","+object.getString("longitude")+
                        "&zoom=5&markers=size:mid%7Ccolor:0xff0000%7Clabel:1%7C"+object.getString("latitude")+","+object.getString("longitude")+
                        "&size=500x500&key="+
                        getResources().getString(R.string.google_key);

                if(!object.getString("website").equals("")){
                    website.setText(object.getString("website"));
                    website.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent browserIntent = null;
                            try {
                                browserIntent = new Intent(Intent.ACTION_VIEW,Uri.parse("http://"+object.getString("website")));
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            startActivity(browserIntent);
                        }
                    });

                }

                text = "";
                String servc = object.getString("services");

                // One service per line: "a,b" becomes "a\nb\n"; spaces around entries are kept.
                String[] ar = servc.split(",");

                for (int i=0;i<ar.length;i++){
                    text = text + ar[i] +"\n";
                }

                serv.setText(text);

                descr.setText(object.getString("company_description"));
                addr1.setText(object.getString("address"));

                // pobox "123", area "X", emirate "Y" gives "PO Box 123,X,Y".
                text = "PO Box " + object.getString("pobox");
                text += "," + object.getString("area");
                text += "," + object.getString("emirate");
                addr2.setText(text);
                try{
                    // A rate that is missing or not numeric hides the bar instead of aborting the
                    // rest of the load.
                    rating.setRating(Float.parseFloat(object.getString("rate")));
                } catch (Exception e){
                    rating.setVisibility(View.GONE);
                }

                Glide.with(getBaseContext()).load(googleMAP).into(map);
                // The logo URL is base_url + "uploads/logo/" + the logo field.
                Glide.with(getBaseContext()).load(getResources().getString(R.string.base_url)+"uploads/logo/"+object.getString("logo")).into((ImageView) findViewById(R.id.BDlogo));

                WebView webView = (WebView) findViewById(R.id.webview);
                // A plain WebViewClient keeps page navigation inside this WebView instead of
                // handing it to a browser.
                webView.setWebViewClient(new WebViewClient());
                // JavaScript is enabled for the embedded map iframe.
                webView.getSettings().setJavaScriptEnabled(true);

                StringBuilder html = new StringBuilder();
                text   =object.getString("pobox");
                text +=  "," + object.getString("area");
                text += "," + object.getString("emirate");
                // URLEncoder turns spaces into "+" and commas into "%2C": "123,X Y,Z" becomes
                // "123%2CX+Y%2CZ" for the maps query.
                text = URLEncoder.encode(text , "utf-8");


                html.append(
                        "<html><head><title>Map for FenreRix</title></head><body><iframe src=\"https://www.google.com/maps?q="+text +"&output=embed\" width=\"100%\" height=\"400\" frameborder=\"0\" style=\"border:0\" allowfullscreen></iframe></body></html>")
                ;
                System.out.print(html.toString());
                String mimeType = "text/html";
                String encoding = "utf-8";
                webView.loadDataWithBaseURL(null, html.toString(),mimeType, encoding, null);


                map.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            // The geo URI is formatted with Locale.ENGLISH; it is limited to the
                            // Google Maps package and started only if resolveActivity finds a
                            // handler, so nothing happens when that app is absent.
                            Intent mapIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(String.format(Locale.ENGLISH, "geo:%s,%s", object.getString("latitude"), object.getString("longitude"))));
                            mapIntent.setPackage("com.google.android.apps.maps");
                            if (mapIntent.resolveActivity(getPackageManager()) != null) {
                                startActivity(mapIntent);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });


            } catch (Exception e) {
                e.printStackTrace();
                ErrroToggle(true);

            }

            super.onPostExecute(s);
        }

        @Override
        protected String doInBackground(String... params) {

            try {
                // params[0] is the details URL built in onCreate.
                URL dataUrl = new URL(params[0]);
                HttpURLConnection con = (HttpURLConnection) dataUrl.openConnection();

                con.setRequestMethod("GET");
                // Read timeout 10 s, connect timeout 15 s; a timeout surfaces as an IOException
                // and sets error.
                con.setReadTimeout(10000);
                con.setConnectTimeout(15000);

                con.connect();

                int resCode = con.getResponseCode();
                // A non-200 response leaves result empty without setting error, and onPostExecute
                // then fails to parse it and shows the error page.
                if (resCode == HttpURLConnection.HTTP_OK) {

                    InputStream is = new BufferedInputStream(con.getInputStream());
                    BufferedReader br = new BufferedReader(new InputStreamReader(is));

                    String inputLine = "";
                    // readLine drops line terminators, so the body is joined into one line, which
                    // is harmless for JSON.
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

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home arrow just finishes this activity, returning to whatever screen opened it.
        if (item.getItemId() == android.R.id.home) {
            finish();

            return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
