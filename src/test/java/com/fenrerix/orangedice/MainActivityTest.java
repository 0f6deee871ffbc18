package com.fenrerix.orangedice;

import static com.fenrerix.orangedice.AppRun.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.Spinner;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Before
    public void setUp() {
        freshServer();
    }

    private MainActivity launch() {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app().getPackageName());
        return open(launcher, MainActivity.class);
    }

    @Test
    public void firstRunSetsCountryAndEmirateThenOpensIntro() {
        MainActivity main = launch();
        assertTrue(main.isFinishing());
        InitSetup setup = opened(main, InitSetup.class);
        Spinner countries = (Spinner) setup.findViewById(R.id.countries);
        Spinner emirates = (Spinner) setup.findViewById(R.id.emrite);
        waitForSpinner(countries);
        assertEquals("UAE", countries.getItemAtPosition(0));
        countries.setSelection(1);
        waitFor(() -> emirates.getAdapter() != null && "Muscat".equals(emirates.getItemAtPosition(0)));
        waitFor(() -> setup.myemrite == 4);
        click(setup, R.id.buttonFinish);
        SharedPreferences sp = app().getSharedPreferences("country", Context.MODE_PRIVATE);
        assertEquals(2, sp.getInt("country", 0));
        assertEquals(4, sp.getInt("emrite", 0));
        assertEquals("Muscat", sp.getString("emrite_name", ""));
        opened(setup, Intro.class);
    }
}
