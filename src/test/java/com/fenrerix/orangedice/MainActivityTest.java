/*
 * Checks the home activity's first run and its links: without a saved place, launch finishes into
 * InitSetup, where picking a country and emirate stores both in the country preferences and goes
 * on to Intro, or to MainActivity when a user id is saved. With a place saved through saveCountry,
 * the home screen fills its category lists from posted ads, and its rows, more buttons, add button
 * and menu items start the matching screens with ids read from the user preferences.
 */
package com.fenrerix.orangedice;

import static com.fenrerix.orangedice.AppRun.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.widget.Spinner;
import android.widget.TextView;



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

    /**
     * Waits for the country spinner to fill, selects a position, and presses Finish only once
     * myemrite holds the expected emirate, so the saved emirate is the one asserted afterwards.
     */
    private InitSetup setupWithEmirate(MainActivity main, int countryPosition, final int emirate) {
        assertTrue(main.isFinishing());
        final InitSetup setup = opened(main, InitSetup.class);
        final Spinner countries = (Spinner) setup.findViewById(R.id.countries);
        waitForSpinner(countries);
        countries.setSelection(countryPosition);
        waitFor(() -> setup.myemrite == emirate);
        click(setup, R.id.buttonFinish);
        return setup;
    }

    @Test
    public void firstRunSetsCountryAndEmirateThenOpensIntro() {
        InitSetup setup = setupWithEmirate(launch(), 1, 4);
        assertEquals("Muscat", ((Spinner) setup.findViewById(R.id.emrite)).getSelectedItem());
        // Spinner position 1 is saved as country id 2, so positions and stored ids differ.
        SharedPreferences sp = app().getSharedPreferences("country", Context.MODE_PRIVATE);
        assertEquals(2, sp.getInt("country", 0));
        assertEquals(4, sp.getInt("emrite", 0));
        assertEquals("Oman", sp.getString("country_name", ""));
        assertEquals("Muscat", sp.getString("emrite_name", ""));
        opened(setup, Intro.class);
    }

    @Test
    public void aCountryWithoutEmiratesLeavesNoEmirateToFinishWith() {
        MainActivity main = launch();
        InitSetup setup = opened(main, InitSetup.class);
        Spinner countries = (Spinner) setup.findViewById(R.id.countries);
        Spinner emirates = (Spinner) setup.findViewById(R.id.emrite);
        // The first selection already yields emirate 1 before the country is changed.
        waitFor(() -> setup.myemrite == 1);
        assertEquals("Qatar", countries.getItemAtPosition(2));
        countries.setSelection(2);
        // Qatar leaves the emirate list empty, and Finish then neither closes setup nor starts
        // another screen.
        waitFor(() -> emirates.getAdapter().getCount() == 0);
        click(setup, R.id.buttonFinish);
        assertFalse(setup.isFinishing());
        assertNull(shadowOf(setup).getNextStartedActivity());
    }

    @Test
    public void setupWithASavedUserGoesToTheClassifiedsHome() {
        // A saved user id sends setup to the classifieds home instead of Intro.
        app().getSharedPreferences("user", Context.MODE_PRIVATE).edit().putString("id", "3").commit();
        InitSetup setup = setupWithEmirate(launch(), 0, 1);
        MainActivity main = opened(setup, MainActivity.class);
        assertFalse(main.isFinishing());
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.container) instanceof MainClassifieds);
        // The home screen also starts the notification service.
        assertEquals(NotifService.class.getName(), shadowOf(main).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void homeViewMadeAnewWhileItsListsLoadGetsThemToo() throws Exception {
        postAd("add_automobile", "title", "Corolla 2015", "price", "30000");
        saveCountry(1, 1);
        MainActivity main = launch();
        waitFor(() -> ((RecyclerView) main.findViewById(R.id.claslist1)).getAdapter() != null);   // the first list is in
        Fragment home = main.getSupportFragmentManager().findFragmentById(R.id.container);
        // Detaching and reattaching rebuilds the home view while other lists may still be loading;
        // the new automobile list must still receive its one ad.
        main.getSupportFragmentManager().beginTransaction().detach(home).commitNow();
        main.getSupportFragmentManager().beginTransaction().attach(home).commitNow();
        RecyclerView autos = (RecyclerView) main.findViewById(R.id.claslist1);
        waitFor(() -> autos.getAdapter() != null && autos.getAdapter().getItemCount() == 1);
    }

    @Test
    public void homeListsEachCategoryOfTheSavedPlaceAndLinksOn() throws Exception {
        postAd("add_automobile", "title", "Corolla 2015", "price", "30000", "sub_category", "cars", "brands", "toyota", "models", "corolla");
        postAd("add_sell", "title", "Oak table", "price", "200");
        saveCountry(1, 1);
        final MainActivity main = launch();
        final RecyclerView autos = (RecyclerView) main.findViewById(R.id.claslist1);
        final RecyclerView others = (RecyclerView) main.findViewById(R.id.claslist4);
        waitFor(() -> others.getAdapter() != null && autos.getChildCount() == 1);
        // No posted ad belongs to the second list, so it is empty, while the add_sell table fills
        // the fourth.
        assertEquals(0, ((RecyclerView) main.findViewById(R.id.claslist2)).getAdapter().getItemCount());
        assertEquals(1, others.getAdapter().getItemCount());
        TextView title = (TextView) autos.getChildAt(0).findViewById(R.id.line1);
        assertEquals("Corolla 2015", title.getText().toString());
        assertEquals("30000", ((TextView) autos.getChildAt(0).findViewById(R.id.price)).getText().toString());

        // The row's container opens details with the slug corolla-2015 for the title Corolla 2015.
        autos.getChildAt(0).findViewById(R.id.conatiner).performClick();
        assertEquals("corolla-2015", opened(main, ClassifiedDet.class).getIntent().getStringExtra("slug"));
        // The more buttons pass the category as an int extra: 1 for automobiles, 3 for other.
        click(main, R.id.moreauto);
        assertEquals(1, opened(main, Classifides.class).getIntent().getIntExtra("type", -1));
        click(main, R.id.moreother);
        assertEquals(3, opened(main, Classifides.class).getIntent().getIntExtra("type", -1));
        click(main, R.id.fab_add);
        opened(main, AddClassified.class);
    }

    @Test
    public void menuOpensEachScreenWithTheSavedIds() {
        saveCountry(1, 1);
        // usrid feeds change password, while id feeds the add-service, add-category and business
        // screens.
        app().getSharedPreferences("user", Context.MODE_PRIVATE).edit()
                .putString("usrid", "5").putString("id", "6").putString("name", "Sam Lee").putString("businame", "Sam's Garage").commit();
        MainActivity main = launch();
        shadowOf(main).clickMenuItem(R.id.action_notifications);
        assertNextScreen(main, Notifications.class);
        shadowOf(main).clickMenuItem(R.id.action_change_password);
        assertEquals("5", assertNextScreen(main, ChangePass.class).getStringExtra("uid"));
        shadowOf(main).clickMenuItem(R.id.action_add_service);
        Intent service = assertNextScreen(main, AddServProd.class);
        assertEquals("6", service.getStringExtra("uid"));
        assertFalse(service.hasExtra("cat"));
        shadowOf(main).clickMenuItem(R.id.action_add_category);
        Intent category = assertNextScreen(main, AddServProd.class);
        assertEquals("6", category.getStringExtra("uid"));
        assertTrue(category.hasExtra("cat"));
        shadowOf(main).clickMenuItem(R.id.action_my_business);
        Intent business = assertNextScreen(main, BusinessDetail.class);
        // The business id arrives as a long, 6 from the stored string, with businame as its name.
        assertEquals(6L, business.getLongExtra("id", -1));
        assertEquals("Sam's Garage", business.getStringExtra("name"));
        shadowOf(main).clickMenuItem(R.id.action_upload_image);
        assertNextScreen(main, AddClassif.class);
        shadowOf(main).clickMenuItem(R.id.action_register);
        assertNextScreen(main, Register.class);
    }

    /**
     * Consumes the next started intent, so each menu click must be checked before the next one.
     */
    private static Intent assertNextScreen(MainActivity main, Class<?> screen) {
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertNotNull(intent);
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return intent;
    }
}
