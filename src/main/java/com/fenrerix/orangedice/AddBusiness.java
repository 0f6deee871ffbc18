/*
 * Collects a new business's details in a form and submits them to the server. Three spinners
 * cascade: the country list loads at start, choosing a country loads its emirates, and choosing an
 * emirate loads its locations. Each list's JSON array is kept in a field so that a spinner
 * position maps back to a record id. Picking a logo decodes the image, uploads it and keeps the
 * name the server returns, and the location field opens LatLonGet for coordinates. Submit sends
 * the form, the stored ids, the coordinates and the saved user id, and on success records the
 * result in the "user" preferences and returns to MainActivity.
 */
package com.fenrerix.orangedice;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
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

public class AddBusiness extends AppCompatActivity {
    /**
     * Request codes passed to startActivityForResult; onActivityResult compares against them to
     * tell a coordinate result from an image result.
     */
    public int LAT_LON_GET = 900;
    public int GET_IMG = 1000;
    EditText iname,iaddress,iphone,iemail,iwebsite,idesc,ilocation,ipobox;
    ImageView ilogo,iexclm;
    Button isubmit;
    ProgressBar iprogress;
    Spinner countries,emrites,cloc;
    /**
     * Country records in the same order as the country spinner's items, so a spinner position
     * indexes this array directly; emrite and locations do the same for the other two spinners.
     */
    JSONArray array;
    JSONArray emrite;
    JSONArray locations;
    /**
     * Set only from a LatLonGet result and sent as-is on submit; null until a location is picked.
     */
    String lat,lon;
    /**
     * Server-side file name of the uploaded logo; stays null until an upload returns an
     * "img_name", and finish then sends "no-photo.png" instead.
     */
    String image=null;
    /**
     * Ids parsed from the "id" of the selected record of each spinner; 0 until that spinner
     * reports a selection.
     */
    int country=0;
    int myemrite=0;
    int location=0;
    /**
     * Last picked image, kept so the upload task can read it from its background thread.
     */
    Bitmap bitmap;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_business);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        iname = (EditText)findViewById(R.id.iname);
        iaddress = (EditText)findViewById(R.id.iaddress);
        iphone = (EditText)findViewById(R.id.iphone);
        iemail = (EditText)findViewById(R.id.iemail);
        iwebsite = (EditText)findViewById(R.id.iwebsite);
        idesc = (EditText)findViewById(R.id.idesc);
        ilocation = (EditText)findViewById(R.id.ilocation);
        ipobox = (EditText)findViewById(R.id.ipobox);
        ilogo= (ImageView)findViewById(R.id.ilogo);
        iexclm = (ImageView)findViewById(R.id.iexclm);
        isubmit = (Button)findViewById(R.id.isubmit);
        iprogress = (ProgressBar)findViewById(R.id.iprogress);
        cloc = (Spinner)findViewById(R.id.cloc);
        countries=(Spinner)findViewById(R.id.countries);
        emrites=(Spinner)findViewById(R.id.emrite);
        //country selection listener
        countries.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long l) {
                try {
                    // The adapter was built from this array in the same order, so position 2 gives
                    // the third record and its id.
                    JSONObject obj = array.getJSONObject(position);
                    // The id arrives as a string; a non-numeric value throws
                    // NumberFormatException, which this catch does not handle.
                    country= Integer.parseInt(obj.getString("id"));
                    //get sub spinner of district
                    new LoadData(6).execute(getResources().getString(R.string.api_url)+"emirate/"+country);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
        //emrite selection listener
        emrites.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long l) {
                try {
                    JSONObject obj = emrite.getJSONObject(position);
                    // Kept for the "district" parameter sent on submit.
                    myemrite= Integer.parseInt(obj.getString("id"));
                    //get location of selected sub spinner
                    new LoadData(7).execute(getResources().getString(R.string.api_url)+"locations/"+myemrite);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
        //location selected listener
        cloc.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long l) {
                try {
                    JSONObject obj = locations.getJSONObject(position);
                    // Last step of the cascade: the id is only stored for the "locationid"
                    // parameter.
                    location= Integer.parseInt(obj.getString("id"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
        //set country list
        new LoadData(5).execute(getResources().getString(R.string.api_url)+"countries");
        //click action on location to get the lat,lon
        ilocation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The coordinates come back through onActivityResult under LAT_LON_GET.
                startActivityForResult(new Intent(AddBusiness.this,LatLonGet.class),LAT_LON_GET);
            }
        });
        //focus action on location to get lat lon
        ilocation.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                // Only gaining focus opens the picker, so focusing the field by keyboard behaves
                // like a tap.
                if(b) {
                    startActivityForResult(new Intent(AddBusiness.this, LatLonGet.class), LAT_LON_GET);
                }
            }
        });
        //pick image action
        ilogo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // ACTION_GET_CONTENT with an image MIME type lets the user choose from any image
                // provider; the returned Uri is read in onActivityResult.
                Intent intent = new Intent(Intent.ACTION_GET_CONTENT).setType("image/*");
                startActivityForResult(intent,GET_IMG);
            }
        });
        //final save action
        isubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A new task per click, since an AsyncTask instance can run only once.
                new finish().execute();
            }
        });
    }
    //convert bitmap to file to upload
    public File getImageFile(Bitmap bmp) throws IOException {

        // The name carries a timestamp to the second inside the app cache; if two saves fall in
        // the same second, createNewFile leaves the existing file and the stream below overwrites
        // it.
        File file=new File(getCacheDir(),"image"+new SimpleDateFormat("yyyyMMdd_HHmmss").format(Calendar.getInstance().getTime())+".png");
        file.createNewFile();
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        // PNG is lossless, so the quality argument of 0 has no effect on the output.
        bmp.compress(Bitmap.CompressFormat.PNG, 0, byteArrayOutputStream);
        byte[] byteArray = byteArrayOutputStream .toByteArray();
        FileOutputStream fileOutputStream = new FileOutputStream(file);
        fileOutputStream.write(byteArray);
        fileOutputStream.flush();
        fileOutputStream.close();
       return file;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        //on result from lat lon map get lat lon values
        if(requestCode==LAT_LON_GET && resultCode==RESULT_OK){
            // LatLonGet returns both values as string extras, and the field shows them as
            // "lat,lon".
            lat=data.getStringExtra("lat");
            lon=data.getStringExtra("lon");
            ilocation.setText(lat+","+lon);
        }else if(requestCode==GET_IMG && resultCode==RESULT_OK){
            //on selecting image , upload to get the new image name
            try {
                // Decodes the whole image from the returned Uri; on IOException the previous
                // bitmap stays and no upload starts.
                bitmap = MediaStore.Images.Media.getBitmap(this.getContentResolver(), data.getData());
                ilogo.setImageBitmap(bitmap);
                // Upload starts as soon as an image is picked, so the server name is ready before
                // submit.
                new upload().execute();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
//upload image to get file by name
    public  class upload extends AsyncTask<String,Void,String>{

        /**
         * Holds the raw response body only when the server answered with success; stays null on
         * any failure.
         */
        String Result=null;
        ProgressDialog loading;
        int ok = 0;
        @Override
        protected String doInBackground(String... strings) {
            //my API call
            HttpRequest request =
                    HttpRequest.post(getResources().getString(R.string.api_url)+"upload_imgs");
            try {
                // The bitmap is written to a cache file and sent as a multipart "userfile" part
                // with a "location" part set to "logo".
                File file=getImageFile(bitmap);
                request.part("userfile", file.getName(), "image/png", file);
                request.part("location","logo");
                // ok() completes the request and checks for status 200; any exception on the way
                // leaves Result null.
                if (request.ok()) {
                    Result=request.body();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            iprogress.setVisibility(View.VISIBLE);
            // Submit stays disabled until onPostExecute, so a submission cannot pick up a stale or
            // missing image name mid-upload.
            isubmit.setEnabled(false);
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            iprogress.setVisibility(View.GONE);
            isubmit.setEnabled(true);
            // A reply must be JSON with "img_name"; a failed request, bad JSON or a missing key
            // shows the iexclm warning and leaves image at its previous value.
            if(Result!=null){
                try {
                    JSONObject jo = new JSONObject(Result);
                    image = jo.getString("img_name");
                    iexclm.setVisibility(View.GONE);
                } catch (JSONException e) {
                    e.printStackTrace();
                    iexclm.setVisibility(View.VISIBLE);
                }
            }else{
                iexclm.setVisibility(View.VISIBLE);
            }
        }
    }
    //final update call
    public  class finish extends AsyncTask<String,Void,String>{

        /**
         * Built in onPreExecute on the UI thread because it reads the views; doInBackground only
         * sends it.
         */
        Map<String, String> mparms = null;
        String Result=null;
        ProgressDialog loading=null;
        @Override
        protected void onPreExecute() {
            // Non-cancelable, so the form cannot be touched until onPostExecute dismisses it.
            loading = ProgressDialog.show(AddBusiness.this,"Sending.","Please wait...",false,false);
            SharedPreferences p = getSharedPreferences("user",MODE_PRIVATE);
            super.onPreExecute();
            mparms = new HashMap<>();
            //add all the parms
            mparms.put("businame",iname.getText().toString());
            mparms.put("phone1",iphone.getText().toString());
            mparms.put("pobox",ipobox.getText().toString());
            // Fields the form does not collect are sent as empty strings.
            mparms.put("phone2","");
            mparms.put("phone3","");
            mparms.put("cto","");
            mparms.put("fax","");
            mparms.put("noe","");
            mparms.put("location1","");
            mparms.put("email",iemail.getText().toString());
            mparms.put("adrs",iaddress.getText().toString());
            mparms.put("ayc",idesc.getText().toString());
            mparms.put("website",iwebsite.getText().toString());
            mparms.put("country",country+"");
            mparms.put("district",myemrite+"");
            // User id saved under "usrid" in the "user" preferences, or "-1" if it was never
            // saved.
            mparms.put("user_id",p.getString("usrid","-1"));
            mparms.put("locationid",location+"");
            if(image!=null)
            {
                mparms.put("logo",image);
            }else{
                mparms.put("logo","no-photo.png");
            }
            // Both are null when no location was picked.
            mparms.put("lat",lat);
            mparms.put("long",lon);
            mparms.put("businame",iname.getText().toString());
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            if(loading!=null)
                loading.dismiss();
            //request failed, nothing to parse
            if(Result==null){
                // Result is null when the server did not answer with success or the request threw.
                Toast.makeText(AddBusiness.this,"Some error Occured.",Toast.LENGTH_LONG).show();
                return;
            }
            try {
                JSONObject obj = new JSONObject(Result);
                //if response is success then save the data to shared preferences
                if(obj.getInt("status")==1){
                    // On status 1 the returned id, a completed flag and the submitted name are
                    // saved, and commit writes them before MainActivity opens.
                    SharedPreferences sp = getSharedPreferences("user",MODE_PRIVATE);
                    SharedPreferences.Editor et = sp.edit();
                    et.putString("id",obj.getInt("id")+"");
                    et.putBoolean("completed",true);
                    et.putString("businame",mparms.get("businame"));
                    et.commit();

                    Toast.makeText(AddBusiness.this,obj.getString("msg"),Toast.LENGTH_SHORT).show();
                    Intent i = new Intent(AddBusiness.this,MainActivity.class);
                    // CLEAR_TOP brings back an existing MainActivity in this task and finishes the
                    // activities above it, this form included.
                    i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(i);

                }else{
                    // Any status other than 1 shows "err", or a default text when it is empty; a
                    // missing "err" key throws and falls to the generic message.
                    Toast.makeText(AddBusiness.this,obj.getString("err").isEmpty()?"Unable to Update":obj.getString("err"),Toast.LENGTH_LONG).show();
                }
            } catch (JSONException e) {
                e.printStackTrace();
                Toast.makeText(AddBusiness.this,"Some error Occured.",Toast.LENGTH_LONG).show();
            }
        }

        @Override
        protected String doInBackground(String... strings) {
            try {
                HttpRequest request =
                        HttpRequest.get(getResources().getString(R.string.api_url)+"complete_profile",mparms,true);
                if (request.ok()) {
                    Result=request.body();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            return null;
        }
    }
    //my single function to load multiple list , based on a value
    public class LoadData extends AsyncTask<String,Void,String> {
        /**
         * The response body is appended here line by line; each instance serves one request.
         */
        String result = "";
        ProgressDialog pd;
        int erron_req = 0;
        /**
         * Selects the target list: 5 for countries, 6 for emirates, 7 for locations; any other
         * value fills no spinner.
         */
        int spin=1;
        public LoadData(int spinId) {
            spin=spinId;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pd = new ProgressDialog(AddBusiness.this);
            pd.setIndeterminate(true);
            pd.setMessage("loading..");
            pd.show();

        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            pd.dismiss();
            // On a network error nothing changes, and the spinner keeps its previous list.
            if (erron_req == 0) {
                try {
                    if (spin == 5) {
                        //get countries
                        array = new JSONArray(result);
                        JSONArray arr = new JSONArray(result);
                        ArrayList<String> clist = new ArrayList<>();
                        for (int i = 0; i < arr.length(); i++) {
                            JSONObject obj = arr.getJSONObject(i);
                            clist.add(obj.getString("name"));
                        }
                        // Item labels come from each record's "name", in array order, keeping
                        // positions in step with the stored array.
                        ArrayAdapter<String> adapter = new ArrayAdapter<String>(getBaseContext(),
                                android.R.layout.simple_spinner_dropdown_item, clist);
                        //bind country to layout
                        countries.setAdapter(adapter);

                    }else if (spin == 6){
                        emrite = new JSONArray(result);
                        JSONArray arr = new JSONArray(result);
                        ArrayList<String> clist = new ArrayList<>();
                        for (int i = 0; i < arr.length(); i++) {
                            JSONObject obj = arr.getJSONObject(i);
                            clist.add(obj.getString("name"));
                        }
                        ArrayAdapter<String> adapter = new ArrayAdapter<String>(getBaseContext(),
                                android.R.layout.simple_spinner_dropdown_item, clist);
                        emrites.setAdapter(adapter);
                    }else if(spin==7){
                        locations = new JSONArray(result);
                        JSONArray arr = new JSONArray(result);
                        ArrayList<String> clist = new ArrayList<>();
                        for (int i = 0; i < arr.length(); i++) {
                            JSONObject obj = arr.getJSONObject(i);
                            clist.add(obj.getString("name"));
                        }
                        ArrayAdapter<String> adapter = new ArrayAdapter<String>(getBaseContext(),
                                android.R.layout.simple_spinner_dropdown_item, clist);
                        cloc.setAdapter(adapter);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        protected String doInBackground(String... strings) {
            // Cleared before each request so onPostExecute sees only this request's outcome.
            erron_req = 0;
            try {
                //call request of URLConnection
                URL url = new URL(strings[0]);
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("GET");
                // Ten-second connect and read limits; a timeout surfaces as an IOException and
                // sets the error flag.
                conn.setConnectTimeout(10000);
                conn.setReadTimeout(10000);
                conn.setDoOutput(false);
                //the request
                conn.connect();
                //if success
                if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    InputStream io = conn.getInputStream();
                    BufferedReader br = new BufferedReader(new InputStreamReader(io));
                    String line;
                    while ((line = br.readLine()) != null) {
                        // readLine drops line breaks, so the lines are joined without separators,
                        // which still parses as JSON.
                        result += line;
                    }
                    io.close();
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
            // The body reaches onPostExecute through the result field, not through this return
            // value.
            return null;
        }
    }
}
