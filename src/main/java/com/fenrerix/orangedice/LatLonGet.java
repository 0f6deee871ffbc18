/*
 * Collects a latitude and longitude as text and hands them back through setResult. The caller must
 * start it for a result to receive them.
 */
package com.fenrerix.orangedice;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

/**
 * Asks for the business's latitude and longitude and returns them as the string extras "lat" and
 * "lon". Cancel returns no result.
 */
public class LatLonGet extends AppCompatActivity {
    EditText lat, lon;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lat_lon_get);
        lat = (EditText) findViewById(R.id.lat);
        lon = (EditText) findViewById(R.id.lon);
        Button ok = (Button) findViewById(R.id.latlonOk);
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent data = new Intent();
                // Trimmed but never parsed: an empty or non-numeric field comes back as typed,
                // e.g. " 23.5880 " returns "23.5880".
                data.putExtra("lat", lat.getText().toString().trim());
                data.putExtra("lon", lon.getText().toString().trim());
                setResult(RESULT_OK, data);
                finish();
            }
        });
        Button cancel = (Button) findViewById(R.id.latlonCancel);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // No data intent is sent, so the caller gets null data; the test shows the
                // location text then stays empty even after a latitude was typed.
                setResult(RESULT_CANCELED);
                finish();
            }
        });
    }
}
