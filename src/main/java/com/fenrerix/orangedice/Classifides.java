/*
 * Shows one classified category under a toolbar with an up button. The int extra "type" indexes
 * both parallel arrays, picking the toolbar title and the category key handed to the
 * ClassifideProperty fragment.
 */
package com.fenrerix.orangedice;

import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

/**
 * One category's ads. The "type" extra picks it: 0 real-estate, 1 automobiles, 2 electronics,
 * 3 other (sell).
 */
public class Classifides extends AppCompatActivity implements ClassifideProperty.OnFragmentInteractionListener {
    /**
     * Index-aligned with titles, so a type outside 0 to 3 throws ArrayIndexOutOfBoundsException in
     * onCreate.
     */
    String[] categories = {"real-estate", "automobiles", "electronics", "sell"};
    String[] titles = {"Real estate", "Automobiles", "Electronics", "Other"};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_classifides);
        int type = getIntent().getIntExtra("type", 0);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(titles[type]);
        // Only on first creation: after a rotation the fragment manager restores the fragment
        // itself, and replacing it again would drop its state.
        if (savedInstanceState == null)
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.container, ClassifideProperty.newInstance(categories[type], "")).commit();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow just closes this screen rather than navigating to a declared
        // parent.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onFragmentInteraction(Uri uri) {
    }
}
