/*
 * Lets the user pick one picture and upload it to a fixed upload endpoint. The picker result is
 * decoded into the bitmap field and previewed. Pressing submit starts upload, which saves that
 * bitmap as a PNG in the cache and posts it as multipart, showing percent progress and finally a
 * toast with the server's reply or the error message.
 */
package com.fenrerix.orangedice;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import com.github.kevinsawicki.http.HttpRequest;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;

public class AddClassif extends AppCompatActivity {
    /**
     * Request code for the picker, checked again in onActivityResult.
     */
    private static final int SELECT_PICTURE = 0;
     ImageView iv;
    Bitmap bitmap;
    Uri imagepath;
 File file1;
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_classif);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        Button select=(Button)findViewById(R.id.btnSel);
        select.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent galleryIntent = new Intent(Intent.ACTION_GET_CONTENT).setType("image/*");
                startActivityForResult(galleryIntent, SELECT_PICTURE);
            }
        });
        Button sunbmit=(Button)findViewById(R.id.btnnSubmit);
        sunbmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                        // Uploads whatever bitmap holds at the moment of the tap; nothing here
                        // checks that a picture was chosen.
                        new upload().execute();
            }
        });
iv=(ImageView)  findViewById(R.id.imageView2);
    }
   /**
    * Saves the bitmap as a lossless PNG in the cache directory, named by the current time to the
    * second, and returns the file.
    */
   public File getImageFile(final Bitmap bmp) throws IOException {

       final File f = new File(getCacheDir(), "image"+ new SimpleDateFormat("yyyyMMdd_HHmmss").format(Calendar.getInstance().getTime()) + ".png");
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


    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Keeps the chosen image URI and decodes the full bitmap, which upload later reads.
        if (requestCode == SELECT_PICTURE && resultCode == RESULT_OK && data != null && data.getData() != null) {
               imagepath = data.getData();

            try {
             bitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), imagepath);
                iv.setImageBitmap(bitmap);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
    public class upload extends AsyncTask<String,Long,String>
    {
            String Result;
        ProgressDialog loading;int ok=0;

        @Override
        protected String doInBackground(String... strings ) {
            HttpRequest request=HttpRequest.post(getResources().getString(R.string.upload_host)+"School/upload/do_upload");
// chunk(0) streams the body in chunks of the platform's default size instead of buffering it to
// learn its length first.
request.chunk(0);
            try {
                file1=  getImageFile(bitmap);
                request.part("userfile",file1.getName(),file1);
                // Byte counts are forwarded to the UI thread through publishProgress.
                request.progress(new HttpRequest.UploadProgress() {
                    @Override
                    public void onUpload(long uploaded, long total) {
                      publishProgress(uploaded, total);
                    }
                });
              // Result keeps the body only for an ok response.
              if(request.ok())  Result=request.body();
            } catch (Exception e) {
                // On an error (no connection, no picture chosen), the exception message becomes the toast text.
                e.printStackTrace();Result=e.getMessage();
            }
        return null;
        }

        @Override
        protected void onProgressUpdate(Long... values) {
            super.onProgressUpdate(values);
            // Converts the byte counts to a percentage; for example, 512 of 2048 bytes gives 25.
            loading.setProgress((int)((values[0]*100)/values[1]));
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            loading = ProgressDialog.show(AddClassif.this, "Uploading...wwwxx", "Please wait...", false, false);
             loading.setMax(0);  loading.setProgress(0);
        }

        @Override
        protected void onPostExecute(String s) {
            // The toast shows whatever Result holds: the response body, the exception message, or
            // nothing if neither was set.
            super.onPostExecute(s);  Toast.makeText(AddClassif.this,Result,Toast.LENGTH_LONG).show();
            loading.dismiss();
        }
    }
}
