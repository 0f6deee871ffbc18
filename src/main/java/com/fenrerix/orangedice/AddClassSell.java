/*
 * Collects a "for sale" classified ad from a form and submits it to the server API. At startup it
 * fetches the list of countries. Picking a country fetches that country's emirates, and picking an
 * emirate fetches its locations, so the three spinners fill in a cascade through LoadData and the
 * JSON arrays it stores in fields. Each of the five image slots opens a picker, and upload sends
 * the chosen bitmap to the server at once and records the returned file name in image. Pressing
 * submit runs finish, which sends the text fields, the three selected ids and the image names in
 * one request.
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

public class AddClassSell extends AppCompatActivity {

    Button btnsubmit;

    EditText ctitle,cdescr,cbrand,cmodel,cprice,clocation,cphone,cname,cemail;
    /**
     * Slot k is shared across cimage, the picker request code and image: tapping cimage[k]
     * requests code k, the upload result is stored in image[k], and finish sends it as
     * ad_image(k+1).
     */
    ImageView[] cimage=new ImageView[5];
    Spinner emrites,countries,cloc,cat;
    LinearLayout cuploadingg;
    JSONArray emrite;
    /**
     * True while an image upload runs; image taps are ignored until it is cleared in upload's
     * onPostExecute.
     */
    boolean uploading=false;
    /**
     * A null entry means that slot has no uploaded image, and finish sends "no-photo.png" for it.
     */
    String[] image={null,null,null,null,null};
    /**
     * The ids of the selected country, emirate and location are parsed from the "id" of the chosen
     * JSON objects and stay 0 until a selection is made; array and locations hold the JSON lists
     * behind the countries and cloc spinners.
     */
    int country=0;
    int myemrite=  0;
    int location=  0;  JSONArray array,locations;
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_class_sell);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
       btnsubmit=(Button)findViewById(R.id.btnSubmit);




        cloc=(Spinner)findViewById(R.id.cloc);
        ctitle=(EditText)findViewById(R.id.ctitle);
        cdescr=(EditText)findViewById(R.id.cdescr);
        cbrand=(EditText)findViewById(R.id.cbrand);
        cmodel=(EditText)findViewById(R.id.cmodel);
        cprice=(EditText)findViewById(R.id.cprice);
        clocation=(EditText)findViewById(R.id.clocation);
        cphone=(EditText)findViewById(R.id.cphone);
        cname=(EditText)findViewById(R.id.cname);
        cemail=(EditText)findViewById(R.id.cemail);

        cimage[0]=(ImageView)findViewById(R.id.cimage1);
        cimage[1]=(ImageView)findViewById(R.id.cimage2);
        cimage[2]=(ImageView)findViewById(R.id.cimage3);
        cimage[3]=(ImageView)findViewById(R.id.cimage4);
        cimage[4]=(ImageView)findViewById(R.id.cimage5);

        cat=(Spinner)findViewById(R.id.ctype);
        countries=(Spinner)findViewById(R.id.countries);
        emrites=(Spinner)findViewById(R.id.emrite);

        // Spinner position i indexes the JSON array directly, because the adapter was built from
        // that array in the same order. The parsed id then drives the emirate request, whose
        // result refills emrites.
        countries.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
            try {
                JSONObject object = array.getJSONObject(i);
                country=   Integer.parseInt(object.getString("id"));
                new LoadData(6).execute(getResources().getString(R.string.api_url) + "emirate/" + country);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
        // Second step of the cascade: the chosen emirate's id is kept as myemrite and used to load
        // the locations for cloc.
        emrites.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                try {
                    JSONObject object = emrite.getJSONObject(i);
                    myemrite=   Integer.parseInt(object.getString("id"));
                    new LoadData(7).execute(getResources().getString(R.string.api_url) + "locations/"+myemrite);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
        // Last step of the cascade: this selection only records the location id and starts no
        // further request.
        cloc.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                try {
                    JSONObject object = locations.getJSONObject(i);
                    location=   Integer.parseInt(object.getString("id"));

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        // Starts the cascade. Once countries are shown and one is selected, its listener loads the
        // emirates.
        new LoadData(5).execute(getResources().getString(R.string.api_url)+"countries");
    for(int i=0;i<5;i++)
    {      final int ix=i;   cimage[i].setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if(!uploading) {
                Intent galleryIntent = new Intent(Intent.ACTION_GET_CONTENT).setType("image/*");
                startActivityForResult(galleryIntent, ix);
            }
        }
    });
    }
        cuploadingg=(LinearLayout)findViewById(R.id.cupolading);
        btnsubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only name, email, title and price are checked for emptiness; the other fields
                // may be sent blank.
                if(cname.getText().toString().isEmpty() || cemail.getText().toString().isEmpty()||ctitle.getText().toString().isEmpty()||cprice.getText().toString().isEmpty())
                {
                    Toast.makeText(AddClassSell.this,"Please fill the required details to continue",Toast.LENGTH_LONG).show();
                }else{
                    new finish().execute();
                }
            }
        });

    }

 /**
  * The toolbar's up arrow closes this screen; all other items go to the default handling.
  */
 public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret = true;

        switch (item.getItemId()) {

            case android.R.id.home:
                finish();

                break;

            default:
                ret = super.onOptionsItemSelected(item);
                break;
        }

        return ret;
    }

    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // requestCode is the image slot chosen in onCreate. The decoded bitmap is shown in that
        // slot and uploaded right away.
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
     * Writes the bitmap as a PNG into the app's cache directory, naming it by the current time to
     * the second. PNG is lossless, so the quality value 0 has no effect. Two images saved in the
     * same second share a name: createNewFile leaves the existing file, and FileOutputStream
     * overwrites its contents.
     */
    public File getImageFile(final Bitmap bmp) throws IOException {

        final File f = new File(getCacheDir(), "image" + new SimpleDateFormat("yyyyMMdd_HHmmss").format(Calendar.getInstance().getTime()) + ".png");
        f.createNewFile();
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        bmp.compress(Bitmap.CompressFormat.PNG, 0, bos);
        byte[] bitmapdata = bos.toByteArray();
        FileOutputStream fos = new FileOutputStream(f);
        fos.write(bitmapdata);
        fos.flush();
        fos.close();
        return f;

    }
    /**
     * Uploads one bitmap for slot i. Result is filled on the background thread and read in
     * onPostExecute.
     */
    public class upload extends AsyncTask<Bitmap,Long,String>
    {
       String Result;
        ProgressDialog loading;
        int ok=0,i=0;

        @Override
        protected String doInBackground(Bitmap... bitmaps ) {
            // Multipart POST with the PNG as part "userfile" and the field "location" set to
            // "classifieds". Result is set only when the response is ok; otherwise it stays null
            // and onPostExecute reports the failure.
            HttpRequest request=HttpRequest.post(getResources().getString(R.string.api_url)+"upload_imgs");
            try {
                File file1=  getImageFile(bitmaps[0] );
                request.part("userfile",file1.getName(),"image/png",file1);
                request.part("location","classifieds");
                if(request.ok())   Result=request.body();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }
        public upload(int i)
        {
            this.i=i;
        }
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
         // Setting the flag and disabling submit stop a new pick or a submit while this slot's
         // server file name is not yet known.
         uploading=true;
         cuploadingg.setVisibility(View.VISIBLE);
         btnsubmit.setEnabled(false);
        }


        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            uploading=false;

            cuploadingg.setVisibility(View.GONE);
            btnsubmit.setEnabled(true);
            // Expects JSON with "img_name" and stores it in the slot so finish can send it. A
            // failed upload leaves that slot's earlier value as it was.
            if(Result!=null) {
                try {
                    JSONObject jo = new JSONObject(Result);
                    image[i] = jo.getString("img_name");

                } catch (JSONException e) {
                    e.printStackTrace();
                    Toast.makeText(AddClassSell.this,"Unable to uplaod Image",Toast.LENGTH_SHORT).show();
                }
            }else
            {
                Toast.makeText(AddClassSell.this,"Unable to uplaod Image",Toast.LENGTH_SHORT).show();
            }





        }


    }
    /**
     * Sends the whole ad in one request and, on success, returns to MainActivity.
     */
    public class finish extends AsyncTask<String ,Void,String>
    {ProgressDialog loading=null;
        String Result=null;
        Map<String, String> mparms;
        @Override
        protected void onPreExecute() {
            loading = ProgressDialog.show(AddClassSell.this, "Sending.", "Please wait...", false, false);






            super.onPreExecute();
         // Form values are read here on the UI thread, because views must not be touched from
         // doInBackground. The same spinner text goes into cat_category, sub_category and type.
         mparms = new HashMap<>();
            mparms.put("email",cemail.getText().toString());  mparms.put("name",cname.getText().toString());
    mparms.put("cat_category",cat.getSelectedItem().toString());mparms.put("sub_category",cat.getSelectedItem().toString());mparms.put("type",cat.getSelectedItem().toString());
            mparms.put("title",ctitle.getText().toString());   mparms.put("description", cdescr.getText().toString());
            mparms.put("brands", cbrand.getText().toString());
            mparms.put("country", "" + country);mparms.put("district", "" + myemrite);mparms.put("location", "" + location);
            mparms.put("phone", cphone.getText().toString());  mparms.put("price", cprice.getText().toString());
            // Produces ad_image1 to ad_image5, shifting the zero-based slot index by one.
            for(int i=0;i<5;i++) {
                if (image[i] != null)
                    mparms.put("ad_image" + (i + 1), image[i]);
                else mparms.put("ad_image" + (i + 1), "no-photo.png");
            } mparms.put("models",cmodel.getText().toString());






        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            if(loading!=null) loading.dismiss();
            try {

                // A null Result from a failed request becomes "", which JSONObject rejects, so
                // control goes to the catch and the toast shows the error text with "null"
                // appended.
                JSONObject jsonObject=new JSONObject(Result == null ? "" : Result);
                // Status 1 means success: the toast shows msg, MainActivity opens, and this screen
                // closes. Otherwise the toast shows err, or "Unable to Update" when err is empty.
                // A missing key throws JSONException and ends in the catch.
                if(jsonObject.getInt("status")==1) {
                    Toast.makeText(AddClassSell.this,jsonObject.getString("msg"),Toast.LENGTH_SHORT).show();
                    Intent intent = new Intent(AddClassSell.this, MainActivity.class);
                    startActivity(intent);
                    finish();
                }else {
                    Toast.makeText(AddClassSell.this,(jsonObject.getString("err").isEmpty())?"Unable to Update":jsonObject.getString("err"),Toast.LENGTH_LONG).show();
                }

            } catch (JSONException e) {
                e.printStackTrace();   Toast.makeText(AddClassSell.this,"Some error Occured."+Result,Toast.LENGTH_LONG).show();
            }
        }

        @Override
        protected String doInBackground(String... strings) {
            // GET to add_sell with mparms as query parameters; true asks HttpRequest to URL-encode
            // them.
            try { HttpRequest request= HttpRequest.get(getResources().getString(R.string.api_url)+"add_sell",mparms,true);
                if(request.ok())  Result=request.body();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }
    }

    /**
     * One GET per instance. The response, a JSON array of objects with "name" and "id", fills the
     * spinner chosen by spin.
     */
    public class LoadData extends AsyncTask<String,Void,String> {
        ProgressDialog pd;
        // spin selects the spinner to fill: 5 = countries, 6 = emirates, 7 = locations
        String result="";int erron_req=0;int spin=1;

        public LoadData(int spinId)
        {
            spin=spinId;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // A modal, non-cancelable dialog blocks the screen until the response arrives.
            pd = new ProgressDialog(AddClassSell.this);
            pd.setIndeterminate(true);
            pd.setMessage("loading..");
            pd.setCancelable(false);
            pd.show();
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            pd.dismiss();
            // On a failed request nothing is parsed, so the spinner keeps its previous contents.
            if(erron_req==0) {
                try {
                    if (spin == 5) {
                        // The field keeps the parsed array so the selection listener can map a
                        // position to an id. The names for the adapter come from a second parse of
                        // the same text.
                        array = new JSONArray(result);
                        final JSONArray temparray = new JSONArray(result);

                        ArrayList<String> arrayList = new ArrayList<String>();
                        for (int j = 0; j < temparray.length(); j++) {
                            arrayList.add(temparray.getJSONObject(j).getString("name"));
                        }
                        ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(getBaseContext(), android.R.layout.simple_spinner_dropdown_item, arrayList);
                        countries.setAdapter(arrayAdapter);
                    } else if (spin == 6) {
                        emrite = new JSONArray(result);
                        final JSONArray temparray = new JSONArray(result);
                        ArrayList<String> arr = new ArrayList<String>();
                        for (int j = 0; j < temparray.length(); j++) {
                            arr.add(temparray.getJSONObject(j).getString("name"));
                        }
                        ArrayAdapter<String> arrayAdapters = new ArrayAdapter<String>(getBaseContext(), android.R.layout.simple_spinner_dropdown_item, arr);

                        emrites.setAdapter(arrayAdapters);
                    }else if (spin == 7) {
                        locations = new JSONArray(result);
                        final JSONArray temparray = new JSONArray(result);
                        ArrayList<String> arr = new ArrayList<String>();
                        for (int j = 0; j < temparray.length(); j++) {
                            arr.add(temparray.getJSONObject(j).getString("name"));
                        }
                        final ArrayAdapter<String> arrayAdapters = new ArrayAdapter<String>(getBaseContext(), android.R.layout.simple_spinner_dropdown_item, arr);
                        cloc.setAdapter(arrayAdapters);

                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        protected String doInBackground(String... strings) {
            erron_req=0;
            try{
                final URL url = new URL(strings[0]);
                final HttpURLConnection httpURLConnection =
                        (HttpURLConnection)url.openConnection();
                httpURLConnection.setRequestMethod("GET");
                // 10-second connect and read timeouts. A non-200 status, an IO error or a bad URL
                // sets erron_req to 1.
                httpURLConnection.setConnectTimeout(10000);
                httpURLConnection.setReadTimeout(10000);
                httpURLConnection.setDoOutput(false);
                httpURLConnection.connect();
                if(httpURLConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    final InputStream inputStream =
                            httpURLConnection.getInputStream();
                    BufferedReader br = new BufferedReader(new InputStreamReader(inputStream));

                    while (true) {
                        final String line = br.readLine();
                        if (line == null) {
                            break;
                        }
                        // Lines are appended without separators onto the initial "", so result
                        // holds the whole body with its line breaks dropped.
                        result += line;
                    }
                    inputStream.close();
                }else erron_req=1;
            } catch (MalformedURLException e) {
                e.printStackTrace();
                erron_req=1;
            } catch (IOException e) {
                e.printStackTrace();
                erron_req=1;
            }
            return null;
        }
    }
}
