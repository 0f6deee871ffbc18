/*
 * Robolectric tests that drive account and business setup end to end against the local API server,
 * starting from Intro or the MainActivity menu. Each test begins with a reset server and a saved
 * country, so the menu path never detours through InitSetup. Helpers chain registration, place
 * selection and business creation so later tests start as a member with a business. Assertions
 * check both what the screens show and what the server stored, read back through get_all_details.
 */
package com.fenrerix.orangedice;

import static com.fenrerix.orangedice.AppRun.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Base64;
import android.support.v7.widget.CardView;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.github.kevinsawicki.http.HttpRequest;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {

    @Before
    public void setUp() {
        // A Spinner's setSelection then tells its listener once, after layout, as on a device (not also at once).
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
        // The reset makes ids predictable: the first account registered gets usrid "1".
        freshServer();
        // Country 1 and emirate 1 let MainActivity show its home instead of forwarding to
        // InitSetup.
        saveCountry(1, 1);
    }

    @After
    public void tearDown() {
        // Cleared so the property does not carry into other test classes run in the same JVM.
        System.clearProperty("robolectric.useRealSpinnerSelection");
    }

    private static SharedPreferences user() {
        return app().getSharedPreferences("user", Context.MODE_PRIVATE);
    }

    /**
     * Goes through Intro's register button, so opened also proves the manifest resolves Register.
     */
    private static Register fromIntro() {
        Intro intro = open(new Intent(app(), Intro.class), Intro.class);
        click(intro, R.id.introRegister);
        return opened(intro, Register.class);
    }

    /** Fills the form in, accepts and submits it; returns once the server's reply is toasted. */
    private static Register submit(Register reg, String username) {
        type(reg, R.id.REGusername, username);
        type(reg, R.id.REGfname, "Sara");
        type(reg, R.id.REGlname, "Haddad");
        type(reg, R.id.REGphone, "+971501234567");
        type(reg, R.id.REGEmail, username + "@example.com");
        type(reg, R.id.REGpass, "secret1");
        ((CheckBox) reg.findViewById(R.id.REGaccept)).setChecked(true);
        // Reset before clicking so the wait below matches this submission's toast, not one left
        // from an earlier submit.
        ShadowToast.reset();
        click(reg, R.id.REGbutton);
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        return reg;
    }

    /** AddBusiness with the place chain loaded, country Oman -> Muscat -> Al Khuwair chosen. */
    private static AddBusiness placeChosen(AddBusiness ab) {
        Spinner countries = (Spinner) ab.findViewById(R.id.countries);
        Spinner emirates = (Spinner) ab.findViewById(R.id.emrite);
        Spinner locs = (Spinner) ab.findViewById(R.id.cloc);
        // The spinners load in a chain: the saved country's locations (Deira first) must appear
        // before Oman at index 1 is chosen, which reloads emirates (Muscat) and then locations
        // (Ruwi); index 1 of that list is Al Khuwair, which the screen keeps as location 9.
        waitFor(() -> locs.getAdapter() != null && "Deira".equals(locs.getItemAtPosition(0)));
        assertEquals("Oman", countries.getItemAtPosition(1));
        countries.setSelection(1);
        waitFor(() -> emirates.getAdapter() != null && "Muscat".equals(emirates.getItemAtPosition(0)));
        waitFor(() -> locs.getAdapter() != null && "Ruwi".equals(locs.getItemAtPosition(0)));
        locs.setSelection(1);
        waitFor(() -> ab.location == 9);
        return ab;
    }

    /** A registered member with a business, back on MainActivity as AddBusiness leaves it. */
    private static MainActivity memberWithBusiness() {
        // Registration hands straight over to AddBusiness, so opened takes the screen Register
        // started.
        AddBusiness ab = placeChosen(opened(submit(fromIntro(), "sara"), AddBusiness.class));
        type(ab, R.id.iname, "Sara's Bakery");
        ShadowToast.reset();
        click(ab, R.id.isubmit);
        waitForToast("Business profile created");
        return opened(ab, MainActivity.class);
    }

    private static JSONObject details(String id) throws Exception {
        // Reads the business back as the server stores it, without any screen in between.
        return new JSONObject(HttpRequest.get(app().getString(R.string.api_url) + "get_all_details/" + id).body());
    }

    @Test
    public void registerFromIntroCreatesAccountAndOpensAddBusiness() throws Exception {
        Register reg = submit(fromIntro(), "sara");
        assertEquals("Registered. Welcome, Sara!", ShadowToast.getTextOfLatestToast());
        assertEquals("1", user().getString("usrid", ""));
        assertEquals("Sara Haddad", user().getString("name", ""));
        assertTrue(reg.isFinishing());
        opened(reg, AddBusiness.class);
        // The password must not appear in plain form in any request line; the message argument
        // prints the lines on failure.
        assertFalse(requestLines(), requestLines().contains("secret1"));
        // The saved password is AES-encrypted with the app's key resource and Base64-encoded
        // without line wraps; decrypting must give back the typed value.
        Cipher aes = Cipher.getInstance("AES");
        aes.init(Cipher.DECRYPT_MODE, new SecretKeySpec(app().getString(R.string.key).getBytes(), "AES"));
        assertEquals("secret1", new String(aes.doFinal(Base64.decode(user().getString("password", ""), Base64.NO_WRAP))));
    }

    @Test
    public void registerFromTheMenuNeedsTheAcceptBoxAndRefusesATakenUsername() {
        // Pops the AddBusiness start the first registration queued, so the next opened call finds
        // the Register start instead.
        shadowOf(submit(fromIntro(), "sara")).getNextStartedActivity();
        // Clearing the user preferences makes the device look logged out while the server still
        // holds the first account.
        user().edit().clear().commit();
        MainActivity main = open(new Intent(app(), MainActivity.class), MainActivity.class);
        shadowOf(main).clickMenuItem(R.id.action_register);
        Register reg = opened(main, Register.class);
        CheckBox accept = (CheckBox) reg.findViewById(R.id.REGaccept);
        // The submit button follows the accept box both ways.
        assertFalse(reg.findViewById(R.id.REGbutton).isEnabled());
        accept.setChecked(true);
        assertTrue(reg.findViewById(R.id.REGbutton).isEnabled());
        accept.setChecked(false);
        assertFalse(reg.findViewById(R.id.REGbutton).isEnabled());

        // submit ticks the box again; the server refuses the repeated username, the screen stays
        // open and nothing is saved.
        submit(reg, "sara");
        assertEquals("The username sara is taken", ShadowToast.getTextOfLatestToast());
        assertFalse(reg.isFinishing());
        assertNull(shadowOf(reg).getNextStartedActivity());
        assertFalse(user().contains("usrid"));

        // With no connection the form also stays open, so the user can retry.
        offline(() -> submit(reg, "layla"));
        assertEquals("Some error Occured.null", ShadowToast.getTextOfLatestToast());
        assertFalse(reg.isFinishing());
    }

    @Test
    public void addBusinessSavesPlaceLogoAndMapPointThenOpensMain() throws Exception {
        AddBusiness ab = placeChosen(opened(submit(fromIntro(), "sara"), AddBusiness.class));
        type(ab, R.id.iname, "Sara's Bakery");
        type(ab, R.id.iphone, "+96824000000");

        // Picking a logo sends an ACTION_GET_CONTENT intent; the test feeds back a small PNG file
        // as the chosen result.
        click(ab, R.id.ilogo);
        Intent pick = shadowOf(ab).getNextStartedActivity();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        shadowOf(ab).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picture()));
        // The upload ends either with the server's file name in ab.image or with the iexclm view
        // shown; the name must start with img_ and the progress view must be hidden again.
        waitFor(() -> ab.image != null || shown(ab.findViewById(R.id.iexclm)));
        assertTrue(ab.image.startsWith("img_"));
        assertFalse(shown(ab.findViewById(R.id.iprogress)));

        TextView where = (TextView) ab.findViewById(R.id.ilocation);
        click(ab, R.id.ilocation);
        // peek leaves the start queued so opened can still take it, and the same intent is needed
        // to route LatLonGet's result back.
        Intent ask = shadowOf(ab).peekNextStartedActivity();
        LatLonGet ll = opened(ab, LatLonGet.class);
        type(ll, R.id.lat, "23.5880");
        click(ll, R.id.latlonCancel);
        assertTrue(ll.isFinishing());
        // Robolectric does not pass results between activities, so LatLonGet's result is handed to
        // AddBusiness by hand.
        shadowOf(ab).receiveResult(ask, shadowOf(ll).getResultCode(), shadowOf(ll).getResultIntent());
        assertEquals("", where.getText().toString());

        click(ab, R.id.ilocation);
        ask = shadowOf(ab).peekNextStartedActivity();
        ll = opened(ab, LatLonGet.class);
        type(ll, R.id.lat, "23.5880");
        type(ll, R.id.lon, "58.3829");
        click(ll, R.id.latlonOk);
        shadowOf(ab).receiveResult(ask, shadowOf(ll).getResultCode(), shadowOf(ll).getResultIntent());
        // An OK result joins both values with a comma and no space.
        assertEquals("23.5880,58.3829", where.getText().toString());

        click(ab, R.id.isubmit);
        waitForToast("Business profile created");
        MainActivity main = opened(ab, MainActivity.class);
        shadowOf(main).clickMenuItem(R.id.action_my_business);
        BusinessDetail mine = opened(main, BusinessDetail.class);
        assertEquals("Sara's Bakery", mine.getSupportActionBar().getTitle().toString());
        assertEquals("Sara's Bakery", ((TextView) mine.findViewById(R.id.businessname)).getText().toString());
        String id = user().getString("id", "");
        // On the reset server the new business gets id "2", and the my-business menu item read it
        // from user "id".
        assertEquals("2", id);
        JSONObject d = details(id);
        assertEquals("Sara's Bakery", d.getString("name"));
        assertEquals(ab.image, d.getString("logo"));
        assertEquals("23.5880", d.getString("latitude"));
        assertEquals("58.3829", d.getString("longitude"));
        assertEquals("Oman", d.getString("country"));
        assertEquals("Muscat", d.getString("emirate"));
        assertEquals("Al Khuwair", d.getString("area"));
        // The logo is served under uploads/logo on the base URL, not the API URL.
        assertEquals(200, HttpRequest.get(app().getString(R.string.base_url) + "uploads/logo/" + ab.image).code());
    }

    private static ChangePass changePass(MainActivity main, String oldp, String newp, String cp) {
        shadowOf(main).clickMenuItem(R.id.action_change_password);
        ChangePass c = opened(main, ChangePass.class);
        // ChangePass gets the account id (usrid), not the business id.
        assertEquals(user().getString("usrid", "-"), c.getIntent().getStringExtra("uid"));
        type(c, R.id.oldp, oldp);
        type(c, R.id.newp, newp);
        type(c, R.id.cp, cp);
        ShadowToast.reset();
        click(c, R.id.commit);
        return c;
    }

    @Test
    public void changePasswordFromTheMenu() {
        ChangePass c = changePass(memberWithBusiness(), "secret1", "secret2", "secret2");
        waitForToast("Success");
        assertTrue(c.isFinishing());
        // The new password must not travel in plain form either.
        assertFalse(requestLines(), requestLines().contains("secret2"));
    }

    @Test
    public void changePasswordCatchesMismatchOnScreenAndAWrongOldPassword() {
        MainActivity main = memberWithBusiness();
        ChangePass c = changePass(main, "secret1", "secret2", "secret3");
        // A mismatch between new and confirm is caught on the screen: an AlertDialog with that
        // title shows and no toast follows.
        Dialog shown = ShadowDialog.getLatestDialog();
        assertTrue(shown.isShowing());
        assertTrue(shown instanceof android.support.v7.app.AlertDialog);
        assertEquals("Passwords does not match", ((TextView) shown.findViewById(R.id.alertTitle)).getText().toString());
        assertNull(ShadowToast.getTextOfLatestToast());

        // The server checks the old password, and on refusal the screen stays open.
        c = changePass(main, "wrong", "secret2", "secret2");
        waitForToast("The old password is wrong");
        assertFalse(c.isFinishing());
    }

    private static AddServProd addServProd(MainActivity main, int menuItem) {
        shadowOf(main).clickMenuItem(menuItem);
        AddServProd a = opened(main, AddServProd.class);
        // Both service and category modes get the business id from user "id".
        assertEquals(user().getString("id", "-"), a.getIntent().getStringExtra("uid"));
        return a;
    }

    private static void add(AddServProd a, Spinner sp, int position, String toast) {
        // The selection made before the click decides which item is added.
        sp.setSelection(position);
        ShadowToast.reset();
        click(a, R.id.button2);
        waitForToast(toast);
    }

    private static String card(AddServProd a, int i) {
        // Each added item is a row in tvhere whose first child is a CardView holding the name
        // TextView first.
        ViewGroup row = (ViewGroup) ((LinearLayout) a.findViewById(R.id.tvhere)).getChildAt(i);
        return ((TextView) ((CardView) row.getChildAt(0)).getChildAt(0)).getText().toString();
    }

    @Test
    public void addServiceFromTheMenu() throws Exception {
        MainActivity main = memberWithBusiness();
        AddServProd a = addServProd(main, R.id.action_add_service);
        Spinner sp = (Spinner) a.findViewById(R.id.servicespinner);
        waitForSpinner(sp);
        // The service list comes from the server with Plumbing first; position 2 is Cleaning.
        assertEquals("Plumbing", sp.getItemAtPosition(0));
        add(a, sp, 2, "Added Successfully");
        assertEquals("Cleaning", card(a, 0));
        assertEquals("Cleaning", details(user().getString("id", "")).getString("services"));
        // Offline, a freshly opened screen toasts an error, hides its progress view and leaves the
        // add button disabled.
        offline(() -> {
            AddServProd down = addServProd(main, R.id.action_add_service);
            waitForToast("Some error Occured.");
            assertFalse(shown(down.findViewById(R.id.mprogress)));
            assertFalse(down.findViewById(R.id.button2).isEnabled());
        });
    }

    @Test
    public void addCategoryModeListsCategoriesAndRefusesADuplicate() throws Exception {
        MainActivity main = memberWithBusiness();
        AddServProd a = addServProd(main, R.id.action_add_category);
        Spinner sp = (Spinner) a.findViewById(R.id.categoryspinner);
        waitForSpinner(sp);
        // The cat extra switches the screen to categories and hides the service spinner.
        assertFalse(shown(a.findViewById(R.id.servicespinner)));
        assertEquals("Restaurants", sp.getItemAtPosition(0));
        add(a, sp, 1, "Added Successfully");
        // Adding the same category again is refused, and no second row appears.
        add(a, sp, 1, "Unable to add");
        assertEquals(1, ((LinearLayout) a.findViewById(R.id.tvhere)).getChildCount());
        assertEquals("Hotels", card(a, 0));
        assertEquals("Hotels", details(user().getString("id", "")).getString("services"));
    }
}
