/*
 * Shows one classified listing. onCreate loads a banner ad, starts a repeating interstitial ad
 * thread and runs GetData on the listing's details URL, built from the "slug" extra. GetData
 * fetches the body on a background thread into its result field and sets done. Its onPostExecute
 * then fills the fixed TextViews, gives the ViewPager an ImageAdapter over up to four image names,
 * wires the dial button, and appends category lines and a static map to root. onResume and onPause
 * set isInFront, which gates the ad thread; onDestroy interrupts that thread and cancels the
 * download.
 */
package com.fenrerix.orangedice;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CoordinatorLayout;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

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
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class ClassifiedDet extends AppCompatActivity {
    /**
     * Listing id from the "slug" extra, sent as the id query parameter of the details request.
     */
    String slug;
    TextView descr, det, name, loc, tit, email;
    /**
     * Container below the fixed views; GetData appends the category lines, the location line and
     * the map image to it, in that order.
     */
    LinearLayout root;
    ImageButton call;
    AdView adView;
    ViewPager vw;
    InterstitialAd mInterstitialAd;

    /**
     * Called once in onCreate and again from onAdClosed, so after each shown interstitial another
     * one loads for the next pass of the 20-second loop.
     */
    private void requestNewInterstitial() {
        AdRequest adRequest = new AdRequest.Builder()

                .build();

        mInterstitialAd.loadAd(adRequest);
    }

    /**
     * Written on the UI thread by onResume, onPause and onDestroy, and read by adLoop; it starts
     * true because onResume runs right after onCreate.
     */
    boolean isInFront = true;
    Thread adLoop;
    GetData load;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_classified_det);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        adView = (AdView) findViewById(R.id.banner_AdView1);
        AdRequest adRequest = new AdRequest.Builder()

                .build();
        adView.loadAd(adRequest);

        mInterstitialAd = new InterstitialAd(this);

        // set the ad unit ID
        mInterstitialAd.setAdUnitId(getResources().getString(R.string.admob_ad_view_1));

        // Load ads into Interstitial Ads
        mInterstitialAd.setAdListener(new AdListener() {
            public void onAdClosed() {
                requestNewInterstitial();

            }
        });
        requestNewInterstitial();


        // This loop wakes every 20 seconds. It shows the interstitial only if the activity is in
        // front and an ad has finished loading. The check and the show run on the UI thread.
        // InterruptedException is the only way out of the loop: onDestroy interrupts it.
        adLoop = new Thread() {
            public void run() {
                super.run();
                try {
                    while (true) {
                        // The sleep comes before the check, so the first interstitial can appear
                        // no sooner than 20 seconds after onCreate.
                        sleep(20000);
                        if (isInFront)
                            runOnUiThread(new Runnable() {
                                public void run() {
                                    if (mInterstitialAd.isLoaded())
                                        mInterstitialAd.show();
                                }
                            });
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }



            }
        };
        adLoop.start();

        // The starting intent must carry extras, since getExtras is used at once; an absent "slug"
        // gives null, which concatenation turns into "id=null".
        Bundle b = getIntent().getExtras();
        slug = b.getString("slug");
        vw = (ViewPager) findViewById(R.id.view_pager_slider);
        Display display = getWindowManager().getDefaultDisplay();

        int width = display.getWidth() * 480 / 640;
        descr = (TextView) findViewById(R.id.descr);
        det = (TextView) findViewById(R.id.created);
        name = (TextView) findViewById(R.id.person);
        loc = (TextView) findViewById(R.id.location);
        tit = (TextView) findViewById(R.id.title);
        email = (TextView) findViewById(R.id.emaill);
        call = (ImageButton) findViewById(R.id.callll);
        root = (LinearLayout) findViewById(R.id.rootview);

        // The URL is api_url followed by "get_classified_details?id=" and the slug, so slug "42"
        // ends it in "?id=42"; the task runs while the rest of onCreate continues.
        load = new GetData();
        load.execute(getResources().getString(R.string.api_url) + "get_classified_details?id=" + slug);
        getSupportActionBar().setTitle("Details ");
        AppBarLayout mAppBarLayout = (AppBarLayout) findViewById(R.id.app_bar);
        try {
            // getBoolean gives false for a missing "job" key, so only intents that set it true
            // collapse the app bar without animation and size it to nav_header_height; the try
            // also covers the cast of its layout params.
            if (b.getBoolean("job")) {
                mAppBarLayout.setExpanded(false, false);
                mAppBarLayout.setActivated(false);

                CoordinatorLayout.LayoutParams mAppBarParams = (CoordinatorLayout.LayoutParams) mAppBarLayout.getLayoutParams();
                mAppBarParams.height = (int) getResources().getDimension(R.dimen.nav_header_height);


            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        isInFront = true;
    }

    @Override
    public void onPause() {
        super.onPause();
        isInFront = false;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cleared before the interrupt so a loop pass that wakes now skips the show.
        isInFront = false;
        adLoop.interrupt();
        // A load still on its way would dismiss its dialog from the closed window: it is called off.
        load.cancel(true);
    }

    /**
     * Downloads one URL. doInBackground keeps the body in result and clears done on failure, and
     * onPostExecute reads both fields on the UI thread; the returned value is always null and is
     * not used.
     */
    public class GetData extends AsyncTask<String, Void, String> {
        ProgressDialog pd;
        /**
         * A non-200 response or a failed connection clears done, which shows "Error Occured".
         */
        boolean done = true;
        String result = "";

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pd = new ProgressDialog(ClassifiedDet.this);
            pd.setIndeterminate(true);
            pd.setMessage("loading..");
            pd.show();



        }

        /**
         * Adds one TextView with 10 px padding above and below at the end of root, so lines appear
         * in call order.
         */
        public void addTv(String text) {
            TextView tvx = new TextView(ClassifiedDet.this);
            tvx.setText(text);
            tvx.setPadding(0, 10, 0, 10);
            root.addView(tvx);
        }

        @Override
        protected void onPostExecute(String s1) {
            super.onPostExecute(s1);


            // Dismissed before any branch, so the dialog also closes on the error toast and on the
            // finish path.
            pd.dismiss();
            // With done false, only "Error Occured" is toasted and the screen stays open with its
            // layout texts.
            if (done) {
                try {

                    // getString throws on a missing key, so a body that isn't a JSON object, or
                    // lacks any of the seven keys read next, ends in the JSONException handler;
                    // views already set keep their new text.
                    JSONObject object = new JSONObject(result);
                    descr.setText(object.getString("description"));
                    det.setText("at " + object.getString("entered_on") + " in " + object.getString("category") + "/" + object.getString("sub_category"));
                    name.setText("by " + object.getString("name"));
                    try {
                        // An empty ad_loc drops its own comma: ad_loc "L", ad_dis "D" and ad_sta
                        // "S" give "L, D, S", and ad_loc "" gives "D, S". A missing key leaves loc
                        // unchanged.
                        loc.setText((object.getString("ad_loc").isEmpty() ? "" : object.getString("ad_loc") + ", ") + object.getString("ad_dis") + ", " + object.getString("ad_sta"));


                    } catch (Exception e) {
                    }
                    email.setText(object.getString("email"));
                    tit.setText(object.getString("title"));


                    // Only non-empty names are added, in order 1 to 4. A missing key throws out of
                    // the block, so later names are dropped and the pager gets no adapter.
                    final ArrayList<String> images = new ArrayList<>();


                    try {
                        if (!object.getString("ad_image1").isEmpty())
                            images.add(object.getString("ad_image1"));
                        if (!object.getString("ad_image2").isEmpty())
                            images.add(object.getString("ad_image2"));
                        if (!object.getString("ad_image3").isEmpty())
                            images.add(object.getString("ad_image3"));
                        if (!object.getString("ad_image4").isEmpty())
                            images.add(object.getString("ad_image4"));


                        ClassifiedDet.ImageAdapter adapter = new ClassifiedDet.ImageAdapter(ClassifiedDet.this, images);

                        vw.setAdapter(adapter);

                    } catch (Exception e) {
                    }



                    try {
                        // A missing phone key throws here, so the button is hidden rather than
                        // wired.
                        final String callmo = object.getString("phone");
                        call.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {


                                // Uri.fromParts builds a tel URI from the number, and ACTION_DIAL
                                // opens the dialer with it filled in without placing the call.
                                Intent intent = new Intent(Intent.ACTION_DIAL, Uri.fromParts("tel", callmo, null));
                                startActivity(intent);
                            }
                        });
                    } catch (Exception e) {

                        call.setVisibility(View.GONE);
                    }
                    // The category tests are separate ifs on fixed strings, so at most one branch
                    // runs. A missing key inside it throws and ends the block, dropping that
                    // branch's remaining lines.
                    try {
                        if (object.getString("category").equals("automobiles")) {
                            addTv("Brand : " + object.getString("brand"));

                            if (!object.getString("model").isEmpty())
                                addTv(object.getString("model") + " model");

                            if (!object.getString("fuel").isEmpty())
                                addTv("Fuel type : " + object.getString("fuel"));
                            if (!object.getString("km_driven").isEmpty())
                                addTv("Total Kilometres Driven : " + object.getString("km_driven") + " Km");

                        }


                        if (object.getString("category").equals("real-estate")) {

                            if (!object.getString("rooms").isEmpty())
                                addTv(object.getString("rooms") + " rooms");
                            if (!object.getString("sq_feet").isEmpty())
                                addTv("Total Area : " + object.getString("sq_feet") + " square feet");

                        }

                        if (object.getString("category").equals("job")) {

                            if (!object.getString("qualification").isEmpty())
                                addTv("Qualifications : " + object.getString("qualification"));
                            if (!object.getString("experience").isEmpty())
                                addTv("Experience : " + object.getString("experience"));

                            if (!object.getString("salary_period").isEmpty())
                                addTv("Salary period : " + object.getString("salary_period"));

                            // Only min_salary is tested; max_salary and currency are appended as
                            // they come, so "100", "200" and "USD" give "Salary : 100 - 200USD".
                            if (!object.getString("min_salary").isEmpty())
                                addTv("Salary : " + object.getString("min_salary") + " - " + object.getString("max_salary") + object.getString("currency"));


                            if (!object.getString("position").isEmpty())
                                addTv("Position : " + object.getString("position"));


                        }

                        if (object.getString("category").equals("electronics")) {
                            addTv("Brand : " + object.getString("brand"));

                            if (!object.getString("model").isEmpty())
                                addTv("Model : " + object.getString("model"));


                        }

                        if (object.getString("category").equals("sell")) {
                            addTv("Type : " + object.getString("cate"));


                        }
                    } catch (Exception e) {
                    }


                    try {

                        String location = "";
                        // Each present part but ad_sta gets a trailing comma, and an ad_loc of
                        // "null" in any letter case is dropped. ad_loc "L", ad_dis "" and ad_sta
                        // "S" give "L,S"; an empty ad_sta leaves a trailing comma.
                        location += ((!object.getString("ad_loc").isEmpty()) && (!object.getString("ad_loc").toLowerCase().equals("null")) ? object.getString("ad_loc") + "," : "");
                        location += ((!object.getString("ad_dis").isEmpty()) ? object.getString("ad_dis") + "," : "");
                        location += ((!object.getString("ad_sta").isEmpty()) ? object.getString("ad_sta") : "");
                        addTv("Location : " + location);


                        ImageView map = new ImageView(ClassifiedDet.this);
                        // The same location text is both the map center and the single red marker
                        // labelled 1, on a 600x300 roadmap PNG at zoom 13.
                        String googleMAP = "http://maps.googleapis.com/maps/api/staticmap?center=" + location + "&zoom=13&scale=false&size=600x300&maptype=roadmap&format=png&visual_refresh=true&markers=size:mid%7Ccolor:0xff0000%7Clabel:1%7C" + location + "&key=" + getResources().getString(R.string.google_key);

                        // Glide fetches the image asynchronously; the ImageView is added to root
                        // at once and shows the map when the load completes.
                        Glide.with(getBaseContext()).load(googleMAP).into(map);
                        root.addView(map);
                    } catch (Exception e) {
                    }
                } catch (JSONException e) {

                    // A JSON failure is taken to mean the listing is gone: the toast shows and
                    // finish closes the screen.
                    Toast.makeText(ClassifiedDet.this, "This item no longer exists", Toast.LENGTH_LONG).show();
                    finish();
                }

            } else
                Toast.makeText(ClassifiedDet.this, "Error Occured", Toast.LENGTH_LONG).show();
        }

        @Override
        protected String doInBackground(String... params) {
            try {
                URL url = new URL(params[0]);
                HttpURLConnection con = (HttpURLConnection) url.openConnection();

                con.setDoInput(true);
                con.setDoOutput(false);

                con.setRequestMethod("GET");
                // Connect and read each time out after 10 seconds; a timeout is an IOException and
                // so clears done below.
                con.setReadTimeout(10000);
                con.setConnectTimeout(10000);

                con.connect();
                // Any status other than 200 clears done without reading the body.
                if (con.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    InputStream is = new BufferedInputStream(con.getInputStream());
                    BufferedReader br = new BufferedReader(new InputStreamReader(is));

                    String sb;

                    while ((sb = br.readLine()) != null) {
                        // readLine strips line ends, so the lines are joined with nothing between
                        // them, which JSON parsing doesn't need.
                        result = result + sb;
                    }
                } else
                    done = false;


            } catch (MalformedURLException e) {
                // A malformed URL leaves done true and result empty, so onPostExecute fails to
                // parse and takes the "no longer exists" path.
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
                done = false;
            }
            return null;
        }
    }

    /**
     * One pager page per image name. Each page is a new ImageView that is both the view added and
     * the key returned, so isViewFromObject compares by identity and destroyItem removes that key.
     */
    public class ImageAdapter extends PagerAdapter {
        Context context;
        ArrayList<String> images;


        ImageAdapter(Context context, ArrayList<String> images) {
            this.context = context;
            this.images = images;
        }

        @Override
        public int getCount() {
            return images.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {

            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            ImageView imageView = new ImageView(context);

            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);


            // The path is base_url, then "uploads/classifieds/", then the name, so "a.jpg" loads
            // from base_url + "uploads/classifieds/a.jpg".
            Glide.with(getBaseContext()).load(getResources().getString(R.string.base_url) + "uploads/classifieds/"+images.get(position)).into(imageView);


            container.addView(imageView, 0);
            return imageView;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((ImageView) object);
        }
    }
}
