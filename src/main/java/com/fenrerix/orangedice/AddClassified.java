/*
 * Shows a chooser screen where each of five buttons opens the form for one kind of classified ad,
 * and the toolbar's up arrow closes it.
 */
package com.fenrerix.orangedice;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;

public class AddClassified extends AppCompatActivity implements View.OnClickListener {



    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_classified);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        Button auto=(Button)findViewById(R.id.autoClk);
        // The activity itself is the click listener for all five buttons, and onClick tells them
        // apart by view id.
        auto.setOnClickListener(this);
        Button electro=(Button)findViewById(R.id.electroClk);
        electro.setOnClickListener(this);
        Button  cla=(Button)findViewById(R.id.realClk);
        cla.setOnClickListener(this);
        Button  sel=(Button)findViewById(R.id.sellClk);
        sel.setOnClickListener(this);
        Button  job=(Button)findViewById(R.id.jobClk);
        job.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        // Each case maps a button id to its form activity; for example, sellClk opens
        // AddClassSell. An id not listed does nothing.
        switch(view.getId())
        {case R.id.autoClk:startActivity(new Intent(this,AddClassAutomobile.class)); break;
            case R.id.electroClk:startActivity(new Intent(this,AddClassElectro.class)); break;
            case R.id.realClk:startActivity(new Intent(this,AddClassRealest.class)); break;
            case R.id.sellClk:startActivity(new Intent(this,AddClassSell.class)); break;
            case R.id.jobClk:startActivity(new Intent(this,AddClassJob.class)); break;


        }
    }

    /**
     * The up arrow closes this screen; every other item falls through to the default handling.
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
}
