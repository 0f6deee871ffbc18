/*
 * Lets a user compose an electronics classified ad and send it to a web API. Opening the screen
 * loads countries; picking a country loads emirates, picking an emirate loads locations, and
 * picking a category loads brands and then models, each through LoadData with a code naming the
 * spinner to fill. The JSON arrays behind these spinners are kept in fields so that a selected
 * position maps back to an id or key. Tapping one of five image slots picks a gallery image, which
 * upload posts; the returned name fills the matching slot of image. Submit runs finish, which
 * sends every field, id, key and image name as query parameters.
 */
package com.fenrerix.orangedice;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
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
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AddClassElectro extends AppCompatActivity {
    /**
     * Country objects from the last successful countries load, in the same order as the countries
     * adapter, so a spinner position indexes straight into it.
     */
    JSONArray array;
    EditText ctitle;
    EditText cdescr;
    Spinner cloc;
    Spinner cbrand;
    Spinner cmodel;
    EditText cprice;
    EditText clocation;
    EditText cphone;
    EditText cname;
    EditText cemail;
    Button btnsubmit;
    Spinner cat;
    Spinner countries;
    Spinner emrites;
    /**
     * Five image slots; slot i here pairs with image[i] and with request code i of the gallery
     * pick.
     */
    ImageView cimage[] = new ImageView[5];
    LinearLayout cuploadingg;
    /**
     * uploading is true while an image upload is in progress.
     */
    boolean uploading = false;
    /**
     * Server-side names of uploaded images, one per slot; null until that slot's upload succeeds,
     * and sent as an empty string if still null at submit.
     */
    String image[] = {null, null, null, null, null};
    /**
     * Ids read from the "id" field of the chosen country, emirate and location objects; they stay
     * 0 until a selection arrives and are sent as text at submit.
     */
    int country = 0;
    int myemrite = 0;
    int location = 0;
    /**
     * Emirate and location objects backing the emrites and cloc spinners, replaced on each
     * successful load in adapter order.
     */
    JSONArray emrite;
    JSONArray locations;
    /**
     * Brand and model objects backing cbrand and cmodel; null until their first successful load.
     */
    JSONArray xbrand;
    JSONArray xmodel;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_class_electro);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);


        btnsubmit = (Button) findViewById(R.id.btnSubmit);
        ctitle = (EditText) findViewById(R.id.ctitle);
        cdescr = (EditText) findViewById(R.id.cdescr);
        cloc = (Spinner) findViewById(R.id.cloc);
        cbrand = (Spinner) findViewById(R.id.cbrand);
        cmodel = (Spinner) findViewById(R.id.cmodel);
        cprice = (EditText) findViewById(R.id.cprice);
        clocation = (EditText) findViewById(R.id.clocation);
        cphone = (EditText) findViewById(R.id.cphone);
        cname = (EditText) findViewById(R.id.cname);
        cemail = (EditText) findViewById(R.id.cemail);

        cimage[0] = (ImageView) findViewById(R.id.cimage1);
        cimage[1] = (ImageView) findViewById(R.id.cimage2);
        cimage[2] = (ImageView) findViewById(R.id.cimage3);
        cimage[3] = (ImageView) findViewById(R.id.cimage4);
        cimage[4] = (ImageView) findViewById(R.id.cimage5);

        countries = (Spinner) findViewById(R.id.countries);
        emrites = (Spinner) findViewById(R.id.emrite);

        countries.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                try {
                    // position indexes array, which LoadData(5) filled in adapter order; a
                    // non-numeric "id" throws NumberFormatException, which this catch does not
                    // handle.
                    JSONObject object = array.getJSONObject(position);
                    country = Integer.parseInt(object.getString("id"));
                    // Each new country reloads the emirate list; when it arrives, a non-empty
                    // adapter normally selects position 0 and in turn loads that emirate's
                    // locations.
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
                    // Same pattern one level down: the chosen emirate's id selects which locations
                    // list is fetched.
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

        // Starts the cascade; until this load returns, array is null and no country listener can
        // run.
        new LoadData(5).execute(getResources().getString(R.string.api_url) + "countries");
        cat = (Spinner) findViewById(R.id.ctype);
        for (int i = 0; i < 5; i++) {
            final int ix = i;
            cimage[i].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Only one upload can run at a time. While uploading is set, taps on the image
                    // slots are ignored.
                    if (!uploading) {
                        Intent galleryIntent = new Intent(Intent.ACTION_GET_CONTENT).setType("image/*");
                        startActivityForResult(galleryIntent, ix);

                    }
                }
            });
        }
        cuploadingg = (LinearLayout) findViewById(R.id.cupolading);
        btnsubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only name, email, title and price are required; description, phone and every
                // spinner may be left as they are.
                if(cname.getText().toString().isEmpty() || cemail.getText().toString().isEmpty() || ctitle.getText().toString().isEmpty() || cprice.getText().toString().isEmpty()){
                    Toast.makeText(AddClassElectro.this, "Please fill the required details to continue", Toast.LENGTH_LONG).show();
                } else {
                    new finish().execute();
                }
            }
        });
        cat.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                try {
                    // The category's display text, not a key, is appended as the path segment; for
                    // example a selected "Phones" requests api_url + "brand/Phones".
                    new LoadData(1).execute(getResources().getString(R.string.api_url) + "brand/" + cat.getSelectedItem().toString());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        cbrand.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                try {
                    // Models are fetched by category text and the brand's "brand_key"; if xbrand
                    // is still null, the NullPointerException lands in this catch and no request
                    // is sent.
                    new LoadData(2).execute(getResources().getString(R.string.api_url) + "model/" + cat.getSelectedItem().toString() +  "/" + xbrand.getJSONObject(position).getString("brand_key"));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The picked image is shown at once, before its upload finishes, so a failed upload still
        // leaves the preview in the slot.
        if (requestCode >= 0 && requestCode <= 5 && resultCode == RESULT_OK && data != null && data.getData() != null) {
            try {
                Bitmap bitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), data.getData());
                cimage[requestCode].setImageBitmap(bitmap);
                new upload(requestCode).execute(bitmap);
            } catch (IOException e) {
                e.printStackTrace();
            }

        }
    }

    /**
     * Posts one bitmap as a multipart form to "upload_imgs" and stores the returned name in
     * image[i]; while it runs, further picks and submission are blocked.
     */
    public class upload extends AsyncTask<Bitmap, Long, String> {
        ProgressDialog loading;
        String Result;
        int ok = 0;
        int i = 0;

        public upload(int i) {
            this.i = i;
        }

        @Override
        protected String doInBackground(Bitmap... params) {
            HttpRequest request = HttpRequest.post(getResources().getString(R.string.api_url) + "upload_imgs");

            try {
                File f = getImageFile(params[0]);
                // The file is always sent as PNG, matching how getImageFile encodes it, with
                // "location" set to "classifieds".
                request.part("userfile", f.getName(), "image/png", f);
                request.part("location", "classifieds");
                if (request.ok()) {
                    Result = request.body();
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            uploading = true;
            cuploadingg.setVisibility(View.VISIBLE);
            btnsubmit.setEnabled(false);
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            uploading = false;
            cuploadingg.setVisibility(View.GONE);
            btnsubmit.setEnabled(true);
            if (Result != null) {
                try {
                    JSONObject jo = new JSONObject(Result);
                    // If the reply does not parse, the slot keeps its earlier value and the upload
                    // is said to have failed.
                    image[i] = jo.getString("img_name");

                } catch (JSONException e) {
                    e.printStackTrace();
                    Toast.makeText(AddClassElectro.this, "Unable to uplaod Image", Toast.LENGTH_SHORT).show();

                }
            } else {
                Toast.makeText(AddClassElectro.this, "Unable to uplaod Image", Toast.LENGTH_SHORT).show();
            }
        }
    }


    /**
     * Writes the bitmap as a PNG into the cache directory and returns that file. The name carries
     * the time to the second, so two calls within one second share a name; createNewFile's result
     * is ignored and FileOutputStream overwrites the earlier file.
     */
    public File getImageFile(Bitmap bmp) throws IOException {
        File f = new File(getCacheDir(), "image" + new SimpleDateFormat("yyyyMMdd_HHmmss").format(Calendar.getInstance().getTime()) + ".png");
        f.createNewFile();
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        // PNG is lossless, so the quality argument 0 has no effect on the output.
        bmp.compress(Bitmap.CompressFormat.PNG, 0, bos);

        byte[] bitmapdata = bos.toByteArray();

        //write the bytes in file
        FileOutputStream fos = new FileOutputStream(f);
        fos.write(bitmapdata);
        fos.flush();
        fos.close();
        return f;
    }

    /**
     * Sends the ad and handles the reply. The parameters are collected in onPreExecute because
     * views may only be read on the UI thread, then sent from the background by doInBackground.
     */
    public class finish extends AsyncTask<String, Void, String> {
        ProgressDialog loading = null;
        Map<String, String> mparms;
        String Result = null;

        @Override
        protected void onPreExecute() {
            loading = ProgressDialog.show(AddClassElectro.this, "Sending.", "Please wait...", false, false);
            super.onPreExecute();
            mparms = new HashMap<String, String>();

            mparms.put("email", cemail.getText().toString());
            mparms.put("name", cname.getText().toString());
            // The category is sent as the spinner's display text, the same text used in the brand
            // and model URLs.
            mparms.put("sub_category", cat.getSelectedItem().toString());
            mparms.put("type", "selling");
            mparms.put("title", ctitle.getText().toString());
            mparms.put("description", cdescr.getText().toString());
            mparms.put("country", country + "");
            mparms.put("district", myemrite + "");
            mparms.put("location", location + "");
            mparms.put("phone", cphone.getText().toString());
            mparms.put("price", cprice.getText().toString());
            try {
                // Brand and model keys are looked up by spinner position, so xbrand and xmodel
                // must keep the order of their adapters. A missing brand or model list becomes an
                // empty array, whose lookup throws JSONException. A failed brand lookup sends both
                // "brands" and "models" as "0"; a failed model lookup keeps the brand.
                mparms.put("brands", (xbrand != null ? xbrand : new JSONArray()).getJSONObject(cbrand.getSelectedItemPosition()).getString("brand_key"));
                mparms.put("models", (xmodel != null ? xmodel : new JSONArray()).getJSONObject(cmodel.getSelectedItemPosition()).getString("model_key"));
            } catch (JSONException e) {
                e.printStackTrace();
                if (!mparms.containsKey("brands"))
                    mparms.put("brands", "0");
                mparms.put("models", "0");
            }
            // Always sends all five keys ad_image1 to ad_image5, mapping slot index i to key
            // number i + 1.
            for (int i = 0; i < 5; i++) {
                if (image[i] != null) {
                    mparms.put("ad_image" + (i + 1), image[i]);
                } else {
                    mparms.put("ad_image" + (i + 1), "");
                }
            }

            // These keys are always sent empty for this ad type.
            mparms.put("year", "");
            mparms.put("fuel_type", "");
            mparms.put("km_driven", "");

        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            if(loading!=null) {
                loading.dismiss();
            }
            try {
                // A null Result becomes the empty string, which JSONObject rejects, so a failed
                // request ends in the catch with a message ending in "null".
                JSONObject jsonObject = new JSONObject(Result == null ? "" : Result);
                // A reply without "status" or "msg" also throws JSONException and shows the
                // generic error.
                if (jsonObject.getInt("status") == 1) {
                    Toast.makeText(AddClassElectro.this, jsonObject.getString("msg"), Toast.LENGTH_SHORT).show();
                    startActivity(new Intent(AddClassElectro.this, MainActivity.class));
                    // This call resolves to the activity's finish, since AsyncTask has no such
                    // method, so the form closes after MainActivity opens.
                    finish();
                } else {
                    // An "err" value that is empty falls back to a fixed message; a missing "err"
                    // key throws and reaches the catch.
                    Toast.makeText(AddClassElectro.this, jsonObject.getString("err").isEmpty() ? "Unable to Update" : jsonObject.getString("err"), Toast.LENGTH_LONG).show();
                }
            } catch (JSONException e) {
                e.printStackTrace();
                Toast.makeText(AddClassElectro.this, "Some error Occured." + Result, Toast.LENGTH_LONG).show();
            }
        }

        @Override
        protected String doInBackground(String... params) {
            try {
                // HttpRequest.get with encode set to true URL-encodes mparms and appends them to
                // the query string, so the whole ad, image names included, travels in the URL of a
                // GET.
                HttpRequest request = HttpRequest.get(getResources().getString(R.string.api_url) + "add_electronics", mparms, true);
                if (request.ok()) {
                    Result = request.body();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

    }

    // spin: 1 = brands, 2 = models, 5 = countries, 6 = emirates, 7 = locations
    public class LoadData extends AsyncTask<String, Void, String> {
        /**
         * Fetches one JSON array by GET and, on the UI thread, fills the spinner chosen by spin.
         * The body builds up in result, and erron_req marks a failed request.
         */
        ProgressDialog pd;
        String result = "";
        int erron_req = 0;
        int spin = 1;

        public LoadData(int i) {
            spin = i;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pd = new ProgressDialog(AddClassElectro.this);
            pd.setCancelable(false);
            pd.setIndeterminate(true);
            pd.setMessage("loading..");
            pd.show();
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            pd.dismiss();
            // On a failed request nothing changes: the spinner keeps its old list and the backing
            // array keeps its old objects.
            if (erron_req == 0) {
                try {
                    if (spin == 5) {
                        // The backing field and the list used to build names are parsed separately
                        // from the same text, so both hold the same order.
                        array = new JSONArray(result);
                        JSONArray temparray = new JSONArray(result);

                        ArrayList<String> list = new ArrayList<String>();
                        for (int i = 0; i < temparray.length(); i++) {
                            list.add(temparray.getJSONObject(i).getString("name"));

                        }
                        ArrayAdapter<String> adapter = new ArrayAdapter<String>(getBaseContext(), android.R.layout.simple_spinner_dropdown_item, list);
                        countries.setAdapter(adapter);
                    } else if (spin == 6) {
                        emrite = new JSONArray(result);
                        JSONArray temparray = new JSONArray(result);

                        ArrayList<String> list = new ArrayList<String>();
                        for (int i = 0; i < temparray.length(); i++) {
                            list.add(temparray.getJSONObject(i).getString("name"));

                        }
                        ArrayAdapter<String> adapter = new ArrayAdapter<String>(getBaseContext(), android.R.layout.simple_spinner_dropdown_item, list);
                        emrites.setAdapter(adapter);
                    } else if (spin == 7) {
                        locations = new JSONArray(result);
                        JSONArray temparray = new JSONArray(result);

                        ArrayList<String> list = new ArrayList<String>();
                        for (int i = 0; i < temparray.length(); i++) {
                            list.add(temparray.getJSONObject(i).getString("name"));

                        }
                        ArrayAdapter<String> adapter = new ArrayAdapter<String>(getBaseContext(), android.R.layout.simple_spinner_dropdown_item, list);
                        cloc.setAdapter(adapter);
                    } else {
                        JSONArray temparray = new JSONArray(result);
                        ArrayList<String> list = new ArrayList<String>();
                        for (int i = 0; i < temparray.length(); i++) {
                            JSONObject object = temparray.getJSONObject(i);
                            // Brands show their "brand" field and models their "model" field; an
                            // object missing it throws and stops the update before the backing
                            // array is replaced.
                            list.add(spin == 1 ? object.getString("brand") : object.getString("model"));
                        }
                        if (spin == 1) {
                            xbrand = new JSONArray(result);

                        } else {
                            xmodel = new JSONArray(result);
                        }
                        ArrayAdapter<String> adapter = new ArrayAdapter<String>(AddClassElectro.this, android.R.layout.simple_spinner_dropdown_item, list);
                        if(spin==1) {
                            cbrand.setAdapter(adapter);
                            // An empty brand list hides both brand and model spinners; xbrand is
                            // then empty, so submit sends "0" for both.
                            if (adapter.getCount() < 1) {
                                cbrand.setVisibility(View.GONE);
                                cmodel.setVisibility(View.GONE);
                            } else {

                                cbrand.setVisibility(View.VISIBLE);
                                cmodel.setVisibility(View.VISIBLE);
                            }
                        } else {
                            cmodel.setAdapter(adapter);

                            if (adapter.getCount() < 1) {

                                cmodel.setVisibility(View.GONE);

                            } else {

                                cmodel.setVisibility(View.VISIBLE);
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

        }

        @Override
        protected String doInBackground(String... params) {
            // Each task instance is run once, so result starts from its initial empty string.
            erron_req = 0;
            try {
                URL url = new URL(params[0]);
                HttpURLConnection httpURLConnection = (HttpURLConnection) url.openConnection();
                httpURLConnection.setRequestMethod("GET");
                // Connect and read each give up after ten seconds; the resulting IOException sets
                // erron_req.
                httpURLConnection.setConnectTimeout(10000);
                httpURLConnection.setReadTimeout(10000);
                httpURLConnection.setDoOutput(false);
                httpURLConnection.connect();
                if (httpURLConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    InputStream ins = httpURLConnection.getInputStream();
                    BufferedReader br = new BufferedReader(new InputStreamReader(ins));
                    String in = "";
                    while ((in = br.readLine()) != null) {
                        // Lines are joined without their line breaks, which JSON parsing tolerates
                        // since breaks only separate tokens.
                        result += in;
                    }
                    ins.close();
                } else {
                    // Any status other than 200 counts as a failure, even one with a body.
                    erron_req = 1;
                }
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
