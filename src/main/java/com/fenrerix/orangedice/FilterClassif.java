/*
 * Edits a price range and search text and returns them to the caller as an activity result.
 * Starting values come from the intent extras, with -1 meaning no bound. OK parses both price
 * fields, turns empty or zero into -1 and returns max, min and search with RESULT_OK; Cancel
 * finishes without setting a result.
 */
package com.fenrerix.orangedice;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;
import android.widget.SearchView;
import android.widget.TextView;
import android.widget.Toast;

public class FilterClassif extends AppCompatActivity {
    SearchView sv;
    TextView maxm, minim;
    Button ok, cancel;
    /**
     * -1 means no bound, both in the extras read here and in the result sent back.
     */
    double min = -1, max = -1;
    String search = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_filter_classif);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        if (getIntent().getExtras() != null) {
            Bundle extras = getIntent().getExtras();
            // Bundle.getDouble gives 0.0 for a missing key, so extras without "min" or "max" show
            // "0.0" rather than an empty field.
            min = extras.getDouble("min");
            max = extras.getDouble("max");
            search = extras.getString("search");
        }
        sv = (SearchView) findViewById(R.id.searchtext);
        minim = (TextView) findViewById(R.id.pricemin);
        maxm = (TextView) findViewById(R.id.pricemax);
        ok = (Button) findViewById(R.id.buttonok);
        cancel = (Button) findViewById(R.id.cancell);
        // Concatenation prints the double, so 150 shows as "150.0".
        if (max != -1)
            maxm.setText("" + max);
        if (min != -1)
            minim.setText("" + min);
        // getString gives null for a missing "search" key, which skips setting the query.
        if (search != null)
            sv.setQuery("" + search, false);
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Empty or zero becomes -1. Text that isn't numeric is refused and the screen stays.
                try {
                    if (!maxm.getText().toString().equals("") && Double.parseDouble(maxm.getText().toString()) != 0)
                        max = Double.parseDouble(maxm.getText().toString());
                    else
                        max = -1;
                    if (!minim.getText().toString().equals("") && Double.parseDouble(minim.getText().toString()) != 0)
                        min = Double.parseDouble(minim.getText().toString());
                    else min = -1;
                } catch (NumberFormatException e) {
                    Toast.makeText(FilterClassif.this, "Please enter a valid price", Toast.LENGTH_LONG).show();
                    return;
                }
                // A blank query returns "" rather than null, so the caller always gets a string.
                if (!sv.getQuery().toString().equals(""))
                    search = sv.getQuery().toString();
                else
                    search = "";
                Intent returnIntent = new Intent();
                returnIntent.putExtra("max", max);
                returnIntent.putExtra("min", min);
                returnIntent.putExtra("search", search);
                setResult(Activity.RESULT_OK, returnIntent);
                finish();
            }
        });
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Finishing without setResult gives the caller RESULT_CANCELED.
                finish();
            }
        });


    }
}
