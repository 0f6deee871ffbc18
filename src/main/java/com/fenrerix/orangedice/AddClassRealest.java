/*
 * Runs a form screen that collects a real-estate listing, uploads up to five photos and submits
 * the listing to a web API. On start it loads countries. Choosing a country loads its emirates,
 * and choosing an emirate loads its locations; LoadData fills the matching JSON array and spinner
 * for each step. Tapping a photo slot opens the image picker with the slot index as request code.
 * The result is shown in that slot and sent by upload, which stores the returned file name in
 * image at the same index. Submit checks four fields, then finish sends every field plus the image
 * names and returns to MainActivity when the server reports status 1.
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
import android.widget.CheckBox;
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

public class AddClassRealest extends AppCompatActivity {

    Button btnsubmit;
    /**
     * Photo slots; a slot's index is also its picker request code and its index in image.
     */
    ImageView[] cimage = new ImageView[5];
    EditText cname,cemail,ctitle,cdescr,cbrand,cmodel,cprice,clocation,cphone;
    LinearLayout cuploadingg;
    /**
     * Set for the duration of an upload task; while true, taps on photo slots are ignored and
     * submit is disabled.
     */
    boolean uploading = false;

    Spinner cat,cloc;
    /**
     * Server-side file names of uploaded photos by slot; a null slot is sent as "no-photo.png" on
     * submit.
     */
    String[] image = new String[]{null, null, null, null, null};

    /**
     * Ids of the chosen country, emirate and location, parsed from the chosen item's "id" string;
     * each stays 0 until its spinner reports a selection.
     */
    int country = 0,myemrite = 0,location = 0;

    /**
     * Raw JSON arrays behind the three spinners; a spinner position indexes the same entry because
     * the adapter names are added in array order.
     */
    JSONArray array,emrite,locations;
    Spinner countries,emrites;
    CheckBox cfurnished;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_class_realest);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        btnsubmit = findViewById(R.id.btnSubmit);
        cloc = findViewById(R.id.cloc);
        ctitle = findViewById(R.id.ctitle);
        cdescr = findViewById(R.id.cdescr);
        cbrand = findViewById(R.id.cbrand);
        cmodel = findViewById(R.id.cmodel);
        cprice = findViewById(R.id.cprice);
        clocation = findViewById(R.id.clocation);
        cphone = findViewById(R.id.cphone);
        cname = findViewById(R.id.cname);
        cemail = findViewById(R.id.cemail);
        cfurnished = findViewById(R.id.cfurnished);

        countries = findViewById(R.id.countries);
        emrites = findViewById(R.id.emrite);

        // Setting the country adapter selects its first item, so this cascade can load emirates
        // and then locations without a tap.
        countries.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                try {
                    JSONObject object = array.getJSONObject(position);
                    // The "id" string is parsed as an int; only JSONException is caught here.
                    country = Integer.parseInt(object.getString("id"));
                    // Example: country id 3 requests api_url + "emirate/3", and the result
                    // replaces the emirate spinner's adapter.
                    new LoadData(6).execute(getResources().getString(R.string.api_url)+"emirate/"+country);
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
                    JSONObject object = emrite.getJSONObject(position);
                    myemrite = Integer.parseInt(object.getString("id"));
                    // Same pattern one level down: emirate id 7 requests api_url + "locations/7"
                    // and refills cloc.
                    new LoadData(7).execute(getResources().getString(R.string.api_url)+"locations/"+myemrite);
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
                    // Leaf of the cascade: it only records the id and starts no further request.
                    location = Integer.parseInt(object.getString("id"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // Starts the cascade; the country spinner stays empty until this request succeeds.
        new LoadData(5).execute(getResources().getString(R.string.api_url)+"countries" );

        cimage[0] = findViewById(R.id.cimage1);
        cimage[1] = findViewById(R.id.cimage2);
        cimage[2] = findViewById(R.id.cimage3);
        cimage[3] = findViewById(R.id.cimage4);
        cimage[4] = findViewById(R.id.cimage5);
        cat = findViewById(R.id.ctype);
        for (int i=0;i<5;i++) {
            // A final copy of the loop index, so each listener passes its own slot as the request
            // code.
            final int ix = i;
            cimage[i].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A pick started during an upload is blocked because the shared image array is
                    // being filled by the running task.
                    if (!uploading) {
                        Intent gallery = new Intent(Intent.ACTION_GET_CONTENT).setType("image/*");
                        startActivityForResult(gallery, ix);
                    }
                }
            });
        }
        cuploadingg = findViewById(R.id.cupolading);
        btnsubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only name, email, title and price are required; every other field may be sent
                // empty.
                if (cname.getText().toString().isEmpty() || cemail.getText().toString().isEmpty() || ctitle.getText().toString().isEmpty() || cprice.getText().toString().isEmpty()) {
                    Toast.makeText(AddClassRealest.this,"Please fill the required details to continue",Toast.LENGTH_LONG).show();
                } else {
                    new AddClassRealest.finish().execute();
                }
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
        // Picker request codes come from the photo slots 0 to 4.
        if (requestCode >= 0 && requestCode <= 5) {
            if (resultCode == RESULT_OK) {
                if (data != null) {
                    try {
                        if (data.getData() != null) {
                            // Decodes the full image from the returned content URI.
                            Bitmap bitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), data.getData());
                            // The thumbnail updates at once, but image[requestCode] changes only
                            // when the upload reply arrives.
                            cimage[requestCode].setImageBitmap(bitmap);
                            new AddClassRealest.upload(requestCode).execute(bitmap);
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Writes the bitmap as a PNG in the app cache, named by a timestamp to the second. Two calls
     * in the same second share one name; createNewFile then returns false and the stream
     * overwrites the file.
     */
    public File getImageFile(Bitmap bmp) throws IOException {
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(Calendar.getInstance().getTime());
        File pictureFile = new File(getCacheDir(), "image"+timeStamp+".png");
        pictureFile.createNewFile();
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        // PNG is lossless, so the quality argument 0 has no effect on the output.
        bmp.compress(Bitmap.CompressFormat.PNG, 0,bos);
        byte[] bitmapdata = bos.toByteArray();
        FileOutputStream fos = new FileOutputStream(pictureFile);
        fos.write(bitmapdata);
        fos.flush();
        fos.close();
        return pictureFile;
    }

    /**
     * Uploads one bitmap and records its server name in image at the slot index passed to the
     * constructor.
     */
    public class upload extends AsyncTask<Bitmap, Long, String> {
        ProgressDialog loading;
        String Result;
        int ok = 0,index=0;

        public upload(int select){
            index = select;
        }

        @Override
        protected String doInBackground(Bitmap... params) {
            // Multipart POST carrying the PNG as "userfile" and the fixed field location
            // "classifieds".
            HttpRequest request = HttpRequest.post(getResources().getString(R.string.api_url)+"upload_imgs");
            try {
                File file = getImageFile(params[0]);
                request.part("userfile", file.getName(), "image/png", file);
                request.part("location", "classifieds");
                // ok() performs the request and checks for HTTP 200; on any other code or an
                // exception Result stays null.
                if (request.ok()) {
                    Result = request.body();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // The reply is passed through the Result field, not the return value, which
            // onPostExecute ignores.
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
            // A null reply, bad JSON or a missing "img_name" key all show the same toast and leave
            // the slot's earlier name unchanged.
            if (Result!=null) {
                try {
                    JSONObject jo = new JSONObject(Result);
                    image[index] = jo.getString("img_name");
                } catch (JSONException e) {
                    e.printStackTrace();
                    Toast.makeText(AddClassRealest.this,"Unable to uplaod Image",Toast.LENGTH_SHORT).show();
                }
            } else {
                Toast.makeText(AddClassRealest.this,"Unable to uplaod Image",Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Gathers the form into a parameter map on the UI thread, sends it in the background and
     * handles the JSON reply.
     */
    public class finish extends AsyncTask<String, Void, String> {

        ProgressDialog loading = null;
        Map<String, String> mparms;
        String Result = null;

        @Override
        protected void onPreExecute() {
            // A blocking dialog that cannot be cancelled, so the form cannot be edited while the
            // request runs.
            loading = ProgressDialog.show(AddClassRealest.this, "Sending.", "Please wait...", false, false);
            super.onPreExecute();
            // Views are read here rather than in doInBackground because view access must happen on
            // the UI thread.
            mparms = new HashMap<String, String>();
            mparms.put("email",cemail.getText().toString());
            mparms.put("name",cname.getText().toString());
            // The category spinner's visible text is sent as sub_category.
            mparms.put("sub_category",cat.getSelectedItem().toString());
            mparms.put("type","selling");
            mparms.put("title",ctitle.getText().toString());
            mparms.put("description",cdescr.getText().toString());
            // The cmodel field feeds "sq_feet", and cbrand below feeds "rooms".
            mparms.put("sq_feet",cmodel.getText().toString());
            // Checkbox state becomes "1" or "0".
            mparms.put("furnished",String.valueOf(cfurnished.isChecked()?"1":"0"));
            // Ids go out as decimal strings; an unselected level sends "0".
            mparms.put("country",country+"");
            mparms.put("district",myemrite+"");
            mparms.put("location",location+"");
            mparms.put("phone",cphone.getText().toString());
            mparms.put("price",cprice.getText().toString());

            // Slots 0 to 4 map to ad_image1 to ad_image5; for example, with only slot 2 uploaded,
            // ad_image3 carries its name and the other four carry "no-photo.png".
            for (int i = 0;i<5;i++) {
                if (image[i]!=null) {
                    mparms.put("ad_image" + (i + 1), image[i]);
                } else {
                    mparms.put("ad_image" + (i + 1), "no-photo.png");
                }
            }
            mparms.put("rooms",  cbrand.getText().toString());
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            if (loading!=null) {
                loading.dismiss();
            }
            try {
                // A null Result becomes "", which fails to parse and lands in the catch, whose
                // toast then ends in "null".
                JSONObject jsonObject = new JSONObject(Result == null ? "" : Result);
                // Status 1 means success. Otherwise "err" is shown, or "Unable to Update" when it
                // is empty; a missing "err" key throws into the catch.
                if (jsonObject.getInt("status")==1) {
                    Toast.makeText(AddClassRealest.this,jsonObject.getString("msg"),Toast.LENGTH_SHORT).show();
                    startActivity(new Intent(AddClassRealest.this,MainActivity.class));
                    // Resolves to the activity's finish(), closing this form after MainActivity is
                    // started.
                    finish();
                } else {
                    Toast.makeText(AddClassRealest.this, jsonObject.getString("err").isEmpty()?"Unable to Update":jsonObject.getString("err") , Toast.LENGTH_LONG).show();
                }
            } catch (JSONException e) {
                e.printStackTrace();
                Toast.makeText(AddClassRealest.this,"Some error Occured."+ Result,Toast.LENGTH_LONG).show();
            }
        }

        @Override
        protected String doInBackground(String... params) {
            try {
                // GET with encode set to true, so every map entry is URL-encoded into the query
                // string.
                HttpRequest request = HttpRequest.get(getResources().getString(R.string.api_url)+"add_real_estate",mparms,true);
                if (request.ok()) {
                    Result = request.body();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }
    }

    /**
     * Fetches one JSON array by GET and fills the spinner chosen by the code given: 5 for
     * countries, 6 for emirates and 7 for locations.
     */
    public class LoadData extends AsyncTask<String, Void, String> {

        ProgressDialog pd;
        /**
         * Response lines are appended here, so each instance serves a single request.
         */
        String result = "";
        int erron_req = 0,spin = 1;

        public LoadData(int which) {
            spin = which;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pd= new ProgressDialog(AddClassRealest.this);
            pd.setIndeterminate(true);
            pd.setMessage("loading..");
            pd.setCancelable(false);
            pd.show();
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            // The dialog is dismissed before parsing, so a parse failure still frees the screen.
            pd.dismiss();
            JSONArray temparray;
            // After a failed request the spinner keeps its old adapter and stored array.
            if (erron_req == 0) {
                try {
                    if (spin == 5) {
                        // The field copy serves the selection listener's id lookup; the second
                        // parse is used only to build display names.
                        array = new JSONArray(result);
                        temparray = new JSONArray(result);
                        ArrayList<String> arrayList = new ArrayList<>();
                        for (int i=0;i<temparray.length();i++) {
                            // Only "name" is shown; position i in the spinner maps back to index i
                            // of the stored array.
                            arrayList.add(temparray.getJSONObject(i).getString("name"));
                        }
                        ArrayAdapter<String> adapter = new ArrayAdapter<String>(getBaseContext(),android.R.layout.simple_spinner_dropdown_item,arrayList);
                        countries.setAdapter(adapter);
                    } else if (spin == 6) {
                        emrite = new JSONArray(result);
                        temparray = new JSONArray(result);
                        ArrayList<String> arrayList = new ArrayList<>();
                        for (int i=0;i<temparray.length();i++) {
                            arrayList.add(temparray.getJSONObject(i).getString("name"));
                        }
                        ArrayAdapter<String> adapter = new ArrayAdapter<String>(getBaseContext(),android.R.layout.simple_spinner_dropdown_item,arrayList);
                        emrites.setAdapter(adapter);
                    } else if (spin == 7) {
                        locations = new JSONArray(result);
                        temparray = new JSONArray(result);
                        ArrayList<String> arrayList = new ArrayList<>();
                        for (int i=0;i<temparray.length();i++) {
                            arrayList.add(temparray.getJSONObject(i).getString("name"));
                        }
                        ArrayAdapter<String> adapter = new ArrayAdapter<String>(getBaseContext(),android.R.layout.simple_spinner_dropdown_item,arrayList);
                        cloc.setAdapter(adapter);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        protected String doInBackground(String... params) {
            // Reset before each attempt; onPostExecute reads it to decide whether result can be
            // parsed.
            erron_req = 0;
            try {
                URL url = new URL(params[0]);
                HttpURLConnection httpURLConnection = (HttpURLConnection)url.openConnection();
                httpURLConnection.setRequestMethod("GET");
                // Connect and read each give up after 10 seconds, which sets the error flag
                // through the IOException branch.
                httpURLConnection.setConnectTimeout(10000);
                httpURLConnection.setReadTimeout(10000);
                httpURLConnection.setDoOutput(false);
                httpURLConnection.connect();

                if (httpURLConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    InputStream inputStream = httpURLConnection.getInputStream();
                    BufferedReader br = new BufferedReader(new InputStreamReader(inputStream));
                    String inputLine;
                    // readLine drops line breaks, so the lines are joined with no separator; JSON
                    // still parses because breaks between tokens are optional.
                    while((inputLine = br.readLine()) != null) {
                        result+=inputLine;
                    }
                    inputStream.close();
                } else {
                    // Any status other than 200 counts as failure, and the body is not read.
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
