/*
 * Builds a screen for posting a car-for-sale ad: it loads linked choice lists from a web API,
 * uploads up to five photos and submits the ad. Countries load at creation, a chosen country
 * fetches its emirates, and a chosen emirate fetches its locations. A chosen category fetches
 * brands, and a chosen brand fetches models, all through LoadData, whose numeric code picks which
 * spinner and JSON array the response fills. Each picked photo is uploaded at once by upload,
 * which stores the returned server file name in the image slot array, and the submit button runs
 * finish to send the form, ids, keys and image names as query parameters.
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
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds form state shared by the UI thread and the background tasks; each JSON array from LoadData
 * keeps the order of its spinner's items, so a spinner position is also an index into that array.
 */
public class AddClassAutomobile extends AppCompatActivity {

    Spinner countries, emrites,cloc;
    /**
     * Server file names of the uploaded photos, one per view in cimage; a slot stays null until
     * its upload returns a name, and finish sends "no-photo.png" for each null slot.
     */
    String[] image = new String[]{null, null, null, null, null};

    /**
     * Ids parsed from the "id" field of the chosen country, emirate and location; each stays 0
     * until its spinner reports a selection, and finish sends them unchanged.
     */
    int country = 0;
    int myemrite = 0;
    int location = 0;

    /**
     * Latest country, emirate and location responses; onPostExecute assigns each before giving its
     * spinner the new adapter, so a selection on the new items looks up the matching record.
     */
    JSONArray array;
    JSONArray emrite;
    JSONArray locations;
    Spinner cat;
    /**
     * Brand and model records read at submit for "brand_key" and "model_key"; each stays null
     * until its first response arrives.
     */
    JSONArray xbrand;
    JSONArray xmodel;
    Spinner cbrand;
    Spinner cmodel;
    EditText cname;
    EditText cemail;
    EditText cprice;
    EditText clocation;
    EditText cphone;
    EditText ckmderve;
    /**
     * The five photo slots; a slot's index is both its request code and its entry in image.
     */
    ImageView[] cimage = new ImageView[5];
    EditText ctitle;
    EditText cdescr;

    Spinner fuel;

    /**
     * Progress panel shown while a photo upload runs.
     */
    LinearLayout cuploadingg;
    Button btnsubmit;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_class_automobile);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        btnsubmit = (Button) findViewById(R.id.btnSubmit);

        ctitle = (EditText) findViewById(R.id.ctitle);
        cdescr = (EditText) findViewById(R.id.cdescr);
        cbrand = (Spinner) findViewById(R.id.cbrand);
        cmodel = (Spinner) findViewById(R.id.cmodel);
        cloc = (Spinner) findViewById(R.id.cloc);
        cprice = (EditText) findViewById(R.id.cprice);
        clocation = (EditText) findViewById(R.id.clocation);
        cphone = (EditText) findViewById(R.id.cphone);
        ckmderve = (EditText) findViewById(R.id.ckmderve);

        cname = (EditText) findViewById(R.id.cname);
        cemail = (EditText) findViewById(R.id.cemail);

        countries = (Spinner) findViewById(R.id.countries);
        emrites = (Spinner) findViewById(R.id.emrite);
        // Choosing a country stores its id and requests that country's emirates; a selection in
        // the new emirate list then requests locations in turn.
        countries.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                try{
                    JSONObject object = array.getJSONObject(position);
                    country = Integer.parseInt(object.getString("id"));
                    new LoadData(6).execute(getResources().getString(R.string.api_url) + "emirate/" + country);
                }catch(JSONException ex){
                    ex.printStackTrace();
                }
            }
            @Override public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // Choosing an emirate stores its id and requests the locations under it.
        emrites.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                try{
                    JSONObject object = emrite.getJSONObject(position);
                    myemrite = Integer.parseInt(object.getString("id"));
                    new LoadData(7).execute(getResources().getString(R.string.api_url) + "locations/" + myemrite);
                }catch(JSONException ex){
                    ex.printStackTrace();
                }
            }
            @Override public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        // Choosing a location only records its id; nothing further is loaded.
        cloc.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                try{
                    JSONObject object = locations.getJSONObject(position);
                    location = Integer.parseInt(object.getString("id"));
                }catch(JSONException ex){
                    ex.printStackTrace();
                }
            }
            @Override public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        // The country list is the only list requested at startup; emirates and locations wait for
        // a selection above them.
        new LoadData(5).execute(getResources().getString(R.string.api_url) + "countries");


        cimage[0] = (ImageView) findViewById(R.id.cimage1);
        cimage[1] = (ImageView) findViewById(R.id.cimage2);
        cimage[2] = (ImageView) findViewById(R.id.cimage3);
        cimage[3] = (ImageView) findViewById(R.id.cimage4);
        cimage[4] = (ImageView) findViewById(R.id.cimage5);

        fuel = (Spinner) findViewById(R.id.cfuel);



        /*----CAteogies --- Start----*/
        cat = (Spinner) findViewById(R.id.ctype);
        // The selected category text goes straight into the URL path, so a category "Cars"
        // requests ".../brand/Cars"; the broad catch means a missing selection is only logged.
        cat.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                try{
                   new LoadData(1).execute(getResources().getString(R.string.api_url) + "brand/" + cat.getSelectedItem().toString());
                }catch(Exception ex){
                    ex.printStackTrace();
                }
            }
            @Override public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // A brand choice requests models for the current category and the "brand_key" at the same
        // position in xbrand, as ".../model/<category>/<brand_key>".
        cbrand.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                try{
                    new LoadData(2).execute(getResources().getString(R.string.api_url) + "model/" + cat.getSelectedItem().toString() + "/" + xbrand.getJSONObject(position).getString("brand_key"));
                }catch(Exception ex){
                    ex.printStackTrace();
                }
            }
            @Override public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // the request code is the index of the image slot being picked
        for(int i = 0; i < 5; i++) {
            // A final copy, so each listener keeps its own slot number rather than the loop
            // variable.
            final int ix = i;
            cimage[ix].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // uploading is shared by all five slots, so no slot can be picked while any
                    // upload is running.
                    if (!uploading) {
                        Intent galleryIntent = new Intent(Intent.ACTION_GET_CONTENT).setType("image/*");
                        startActivityForResult(galleryIntent, ix);
                    }
                }
            });
        }

        cuploadingg = (LinearLayout)findViewById(R.id.cupolading);
        btnsubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only name, email, title and price are required; phone, description, kilometres
                // and the lists may be left as they are.
                if (cname.getText().toString().isEmpty() || cemail.getText().toString().isEmpty() || ctitle.getText().toString().isEmpty() || cname.getText().toString().isEmpty() || cprice.getText().toString().isEmpty()) {
                    Toast.makeText(AddClassAutomobile.this, "Please fill the required details to continue", Toast.LENGTH_LONG).show();
                } else {
                    new finish().execute();
                }
            }
        });
    }


    /**
     * The toolbar's up arrow closes this screen; any other item gets the default handling.
     */
    @Override public boolean onOptionsItemSelected(MenuItem item) {
        boolean retVal = true;
        switch (item.getItemId()) {
            case android.R.id.home: {
                finish();
                break;
            }
            default: {
                retVal = super.onOptionsItemSelected(item);
                break;
            }
        }
        return retVal;
    }

    /**
     * Writes the bitmap as a PNG into the app cache directory and returns the file that upload
     * sends. Names carry the time only to the second, so two images saved in the same second share
     * a name; createNewFile then returns false and the stream overwrites the earlier file.
     */
    public File getImageFile(Bitmap bmp) throws IOException {

        File f = new File(getCacheDir(), "image" + new SimpleDateFormat("yyyyMMdd_HHmmss").format(Calendar.getInstance().getTime()) + ".png");
        f.createNewFile();
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        // PNG is lossless, so the quality argument 0 is ignored and the full image is kept.
        bmp.compress(Bitmap.CompressFormat.PNG , 0, bos);
        byte[] bitmapdata = bos.toByteArray();
        FileOutputStream fos = new FileOutputStream(f);
        fos.write(bitmapdata);
        fos.flush();
        fos.close();
        return f;
    }

    @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A cancelled picker or a result without data leaves the slot unchanged.
        if(requestCode >= 0 && requestCode <= 5 && resultCode == RESULT_OK) {
            if (data != null && data.getData() != null) {
                try {
                    // Decodes the picked image, shows it in its slot and starts its upload at
                    // once; a later pick for the same slot replaces the shown image and, once that
                    // upload succeeds, the stored name.
                    Bitmap bitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), data.getData());
                    cimage[requestCode].setImageBitmap(bitmap);
                    new upload(requestCode).execute(bitmap);
                } catch (IOException e) {
                    // A decode failure is only logged; the slot keeps its earlier image and name.
                    e.printStackTrace();
                }
            }
        }
    }



    /**
     * Fetches one JSON list by GET and, back on the UI thread, turns it into a spinner's items.
     * The body is gathered in the result field and doInBackground returns null, so onPostExecute
     * reads the field, not its parameter.
     */
    public class LoadData extends AsyncTask<String, Void, String> {

        ProgressDialog pd;
        /**
         * Starts empty for each request, since every request uses a new instance; lines are
         * appended with no separator, which JSON parsing does not need.
         */
        String result = "";
        /**
         * Set to 1 when the connection fails or the status is anything but 200; onPostExecute then
         * only closes the dialog and leaves every spinner as it was.
         */
        int erron_req = 0;
        int spin = 1;

        /**
         * spinId selects which spinner the response fills; see onPostExecute for the codes.
         */
        public LoadData(int spinId){
            spin = spinId;
        }

        @Override
        protected void onPreExecute(){
            super.onPreExecute();

            // A non-cancelable dialog blocks the screen during each list request; each task closes
            // its own dialog.
            pd = new ProgressDialog(AddClassAutomobile.this);
            pd.setIndeterminate(true);
            pd.setMessage("loading..");
            pd.setCancelable(false);
            pd.show();
        }



        @Override
        protected void onPostExecute(String s){
            super.onPostExecute(s);
            pd.dismiss();
            if(erron_req == 0 ){
                try {
                    // Codes: 5 countries, 6 emirates, 7 locations, 1 brands, and any other code, 2
                    // in this class, models.
                    if (spin == 5) {
                        array = new JSONArray(result);
                        JSONArray temparray = new JSONArray(result);
                        List<String> list = new ArrayList<String>();
                        for (int i = 0; i < temparray.length(); i++) {
                            list.add(temparray.getJSONObject(i).getString("name"));
                        }
                        ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(getBaseContext(), android.R.layout.simple_spinner_dropdown_item, list);
                        countries.setAdapter(dataAdapter);
                    } else if (spin == 6) {

                        emrite = new JSONArray(result);
                        JSONArray temparray = new JSONArray(result);
                        List<String> list = new ArrayList<String>();
                        for (int i = 0; i < temparray.length(); i++) {
                            list.add(temparray.getJSONObject(i).getString("name"));
                        }
                        ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(getBaseContext(), android.R.layout.simple_spinner_dropdown_item, list);
                        emrites.setAdapter(dataAdapter);

                    } else if (spin == 7) {
                        locations = new JSONArray(result);
                        JSONArray temparray = new JSONArray(result);
                        List<String> list = new ArrayList<String>();
                        for (int i = 0; i < temparray.length(); i++) {
                            list.add(temparray.getJSONObject(i).getString("name"));
                        }
                        ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(getBaseContext(), android.R.layout.simple_spinner_dropdown_item, list);
                        cloc.setAdapter(dataAdapter);

                    } else {

                        JSONArray temparray = new JSONArray(result);
                        List<String> list = new ArrayList<String>();
                        for (int i = 0; i < temparray.length(); i++) {
                            JSONObject object = temparray.getJSONObject(i);
                            // Brand lists show "brand" and model lists show "model"; the keys sent
                            // at submit come from the same records at the chosen position.
                            list.add(spin == 1 ? object.getString("brand") : object.getString("model"));
                        }

                        if(spin == 1){
                            xbrand = new JSONArray(result);
                        }else{
                            xmodel = new JSONArray(result);
                        }

                        ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(AddClassAutomobile.this, android.R.layout.simple_spinner_dropdown_item, list);
                        if (spin == 1){
                            cbrand.setAdapter(dataAdapter);
                            // An empty brand list hides both the brand and model spinners, since
                            // no model list can follow it; a non-empty one shows both again.
                            if(dataAdapter.getCount() < 1){
                                cbrand.setVisibility(View.GONE);
                                cmodel.setVisibility(View.GONE);
                            }else{
                                cbrand.setVisibility(View.VISIBLE);
                                cmodel.setVisibility(View.VISIBLE);
                            }
                        }else{
                            cmodel.setAdapter(dataAdapter);
                            // An empty model list hides only the model spinner and leaves the
                            // brand choice visible.
                            if(dataAdapter.getCount() < 1){
                                cmodel.setVisibility(View.GONE);
                            }else{
                                cmodel.setVisibility(View.VISIBLE);
                            }
                        }
                    }
                }catch(Exception ex){
                    ex.printStackTrace();
                }
            }
        }


        @Override
        protected String doInBackground(String... params) {

            erron_req = 0;
            try{
                // params[0] is the full URL built by the caller.
                URL url = new URL(params[0]);
                HttpURLConnection httpURLConnection = (HttpURLConnection)url.openConnection();
                httpURLConnection.setRequestMethod("GET");
                // Connecting and reading each give up after 10 seconds; a timeout arrives as an
                // IOException and marks the request as failed.
                httpURLConnection.setConnectTimeout(10000);
                httpURLConnection.setReadTimeout(10000);
                httpURLConnection.setDoOutput(false);
                httpURLConnection.connect();
                if(httpURLConnection.getResponseCode() == HttpURLConnection.HTTP_OK){
                    InputStream inputStream = httpURLConnection.getInputStream();
                    BufferedReader br = new BufferedReader(new InputStreamReader(inputStream));
                    String inputLine;
                    while((inputLine = br.readLine()) != null){
                        result += inputLine;
                    }
                    inputStream.close();
                }else{
                    erron_req = 1;
                }
            }catch(MalformedURLException e){
                e.printStackTrace();
                erron_req = 1;
            }catch(IOException e){
                e.printStackTrace();
                erron_req = 1;
            }
            return null;
        }
    }

/**
 * Shared by all upload tasks; true from an upload's onPreExecute until its onPostExecute.
 */
boolean uploading = false;
        /**
         * Uploads one photo as a multipart POST to "upload_imgs", with the PNG in "userfile" and
         * "location" set to "classifieds", then records the returned "img_name" for its slot.
         */
        public class upload extends AsyncTask<Bitmap, Long, String> {
        String Result;
        ProgressDialog loading;
        int ok = 0;
        /**
         * Slot index taken from the request code; picks the entry of image that the result fills.
         */
        int i = 0;

        public upload(int x) {
            i = x;
        }

            @Override
            protected String doInBackground(Bitmap... params) {

                HttpRequest request = HttpRequest.post(getResources().getString(R.string.api_url) + "upload_imgs");
                try {
                    File file1 = getImageFile(params[0]);
                    request.part("userfile", file1.getName(), "image/png", file1);
                    request.part("location", "classifieds");
                    // In this library ok() means status 200; any other status or an exception
                    // leaves Result null, which onPostExecute reports as a failed upload.
                    if (request.ok()) {
                        Result = request.body();
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                return null;
            }

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                // Setting uploading and disabling submit keeps a new pick or a submit from
                // starting while this upload runs.
                uploading = true;
                cuploadingg.setVisibility(View.VISIBLE);
                btnsubmit.setEnabled(false);
            }

            @Override
            protected void onPostExecute(String s) {
                super.onPostExecute(s);
                // Cleared before the reply is parsed, so a failed or unreadable reply still lets
                // the user pick again and submit.
                uploading = false;
                cuploadingg.setVisibility(View.GONE);
                btnsubmit.setEnabled(true);
                if (Result != null) {
                    try {
                        JSONObject jo = new JSONObject(Result);
                        // For slot 2, a reply {"img_name":"a.png"} sets image[2], which finish
                        // later sends as ad_image3.
                        image[i] = jo.getString("img_name");
                    } catch (JSONException e) {
                        e.printStackTrace();
                        Toast.makeText(AddClassAutomobile.this, "Unable to uplaod Image", Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Toast.makeText(AddClassAutomobile.this, "Unable to uplaod Image", Toast.LENGTH_SHORT).show();
                }
            }
        }

        /**
         * Sends the whole ad to "add_automobile" and acts on the JSON reply: status 1 shows its
         * "msg" and opens MainActivity, any other status shows "err".
         */
        public class finish extends AsyncTask<String, Void, String> {
        ProgressDialog loading = null;
        String Result = null;
            Map<String, String> mparms;

            @Override
            protected void onPreExecute() {
                // The parameters are built here, on the UI thread, because they read views and
                // spinners; doInBackground only sends them.
                loading = ProgressDialog.show(AddClassAutomobile.this, "Sending.", "Please wait...", false, false);
                super.onPreExecute();
                mparms = new HashMap<String, String>();
                mparms.put("email", cemail.getText().toString());
                mparms.put("name", cname.getText().toString());
                mparms.put("sub_category", cat.getSelectedItem().toString());
                mparms.put("type", "selling");
                mparms.put("title", ctitle.getText().toString());
                mparms.put("description", cdescr.getText().toString());

                try {
                    // A failed brand lookup sends both keys as "0"; a failed model lookup keeps the
                    // brand and sends only the model as "0". A null xbrand or xmodel is swapped for
                    // an empty array so its lookup fails into that fallback.
                    mparms.put("brands", (xbrand != null ? xbrand : new JSONArray()).getJSONObject(cbrand.getSelectedItemPosition()).getString("brand_key"));
                    JSONArray models = xmodel != null ? xmodel : new JSONArray();
                    mparms.put("models", models.getJSONObject(cmodel.getSelectedItemPosition()).getString("model_key"));
                } catch (JSONException e) {
                    e.printStackTrace();
                    if (!mparms.containsKey("brands"))
                        mparms.put("brands", "0");
                    mparms.put("models", "0");
                }

                // Ids go as decimal strings, so a list never chosen sends "0".
                mparms.put("country", country + "");
                mparms.put("district",myemrite + "");
                mparms.put("location", location + "");
                mparms.put("phone", cphone.getText().toString());
                mparms.put("price", cprice.getText().toString());

                // Slots map to the keys ad_image1 to ad_image5, so image[0] is sent as ad_image1.
                for (int i = 0; i < 5; i++) {
                    if (image[i] != null) {
                        mparms.put("ad_image" + (i + 1), image[i]);
                    } else {
                        mparms.put("ad_image" + (i + 1), "no-photo.png");
                    }
                }

                // "year" is always sent empty.
                mparms.put("year", "");
                mparms.put("fuel_type", fuel.getSelectedItem().toString());
                mparms.put("km_driven", ckmderve.getText().toString());
            }

            @Override
            protected void onPostExecute(String s) {
                super.onPostExecute(s);
                if (loading != null) {
                    loading.dismiss();
                }
                try {
                    // A missing reply becomes "", which the JSONObject constructor rejects, so a
                    // failed request lands in the catch and its toast text ends in "null".
                    JSONObject jsonObject = new JSONObject(Result == null ? "" : Result);
                    if (jsonObject.getInt("status") == 1) {
                        Toast.makeText(AddClassAutomobile.this, jsonObject.getString("msg"), Toast.LENGTH_SHORT).show();
                        startActivity(new Intent(AddClassAutomobile.this, MainActivity.class));
                        finish();
                    } else {
                        // A reply without an "err" key throws and leads to the generic error
                        // toast; an empty "err" shows "Unable to Update".
                        Toast.makeText(AddClassAutomobile.this, jsonObject.getString("err").isEmpty() ? "Unable to Update" : jsonObject.getString("err"), Toast.LENGTH_LONG).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Toast.makeText(AddClassAutomobile.this, "Some error Occured." + Result, Toast.LENGTH_LONG).show();
                }
            }

            @Override
            protected String doInBackground(String... params) {
                try{
                    // With encode set to true, HttpRequest.get appends mparms to the URL as an
                    // encoded query string, so the whole ad travels in the URL of a GET; Result
                    // stays null on any reply other than 200 and on any exception.
                    HttpRequest request = HttpRequest.get(getResources().getString(R.string.api_url) + "add_automobile", mparms, true);
                    if(request.ok()){
                        Result = request.body();
                    }
                }catch(Exception ex){
                    ex.printStackTrace();
                }
                return null;
            }
        }
}
