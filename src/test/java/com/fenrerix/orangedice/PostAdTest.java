package com.fenrerix.orangedice;

import static com.fenrerix.orangedice.AppRun.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.github.kevinsawicki.http.HttpRequest;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PostAdTest {
    private static final String API = "http://127.0.0.1:8088/api/";

    @Before
    public void setUp() {
        freshServer();
        saveCountry(1, 1);
    }

    /** Opens the form the way MainClassifieds' FAB and AddClassified's button do. */
    private static <T extends Activity> T form(int button, Class<T> type) {
        AddClassified menu = open(new Intent(app(), AddClassified.class), AddClassified.class);
        click(menu, button);
        return opened(menu, type);
    }

    /** A list is loaded once the form shows no "loading.." dialog: its lists reload on each selection, sometimes twice. */
    private static void pick(Spinner spinner, int position, String first) {
        waitFor(() -> {
            for (android.app.Dialog d : ShadowDialog.getShownDialogs())
                if (d.isShowing())
                    return false;
            return spinner.getAdapter() != null && first.equals(spinner.getItemAtPosition(0));
        });
        spinner.setSelection(position);
    }

    /** Lets the country, emirate, location chain load (UAE, Dubai) and picks Jumeirah. */
    private static void place(Activity form, Callable<Integer> location) {
        pick((Spinner) form.findViewById(R.id.cloc), 1, "Deira");
        assertEquals("UAE", ((Spinner) form.findViewById(R.id.countries)).getSelectedItem());
        assertEquals("Dubai", ((Spinner) form.findViewById(R.id.emrite)).getSelectedItem());
        waitFor(() -> location.call() == 2);
    }

    /** Taps image slot N, answers the gallery with a picture and waits for the upload to finish. */
    private static void image(Activity form, int slot) throws Exception {
        click(form, slot);
        Intent gallery = shadowOf(form).getNextStartedActivity();
        assertEquals(Intent.ACTION_GET_CONTENT, gallery.getAction());
        shadowOf(form).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(picture()));
        View uploading = form.findViewById(R.id.cupolading), submit = form.findViewById(R.id.btnSubmit);
        assertTrue(shown(uploading));
        waitFor(() -> !shown(uploading) && submit.isEnabled());
    }

    private static void contact(Activity form, String title, String price) {
        type(form, R.id.ctitle, title);
        type(form, R.id.cdescr, "Well kept, one owner.");
        if (price != null)
            type(form, R.id.cprice, price);
        type(form, R.id.cphone, "0501234567");
        type(form, R.id.cname, "Omar");
        type(form, R.id.cemail, "omar@example.com");
    }

    /** Submits, sees the server's message and MainActivity, then finds the ad in its category list for the saved place. */
    private static JSONObject submit(Activity form, String category, String title) throws Exception {
        ShadowToast.reset();
        click(form, R.id.btnSubmit);
        waitForToast("Your ad has been posted");
        assertEquals(MainActivity.class.getName(), shadowOf(form).getNextStartedActivity().getComponent().getClassName());
        assertTrue(form.isFinishing());
        JSONArray list = new JSONArray(HttpRequest.get(API + "get_classifides", true, "category", category,
                "country", 1, "district", 1).body());
        for (int i = 0; i < list.length(); i++)
            if (list.getJSONObject(i).getString("title").equals(title))
                return list.getJSONObject(i);
        throw new AssertionError(title + " is not in the " + category + " list: " + list);
    }

    private static JSONObject stored(JSONObject listed) throws Exception {
        return new JSONObject(HttpRequest.get(API + "get_classified_details", true, "id", listed.getString("title_slug")).body());
    }

    /** Opens the listed ad as the lists do and checks what it shows; with images, the two uploads come first. */
    private static void shows(JSONObject listed, String where, boolean images, String... lines) throws Exception {
        String title = listed.getString("title");
        ClassifiedDet det = open(new Intent("com.fenrerix.orangedice.ClassifiedDet").putExtra("slug", listed.getString("title_slug")), ClassifiedDet.class);
        waitForText((TextView) det.findViewById(R.id.title), title);
        assertTrue(((TextView) det.findViewById(R.id.created)).getText().toString().endsWith(" in " + where));
        assertEquals("by Omar", ((TextView) det.findViewById(R.id.person)).getText().toString());
        assertEquals("omar@example.com", ((TextView) det.findViewById(R.id.emaill)).getText().toString());
        assertEquals("Jumeirah, Dubai, UAE", ((TextView) det.findViewById(R.id.location)).getText().toString());
        List<String> shown = new ArrayList<String>();
        LinearLayout root = (LinearLayout) det.findViewById(R.id.rootview);
        for (int i = 0; i < root.getChildCount(); i++)
            if (root.getChildAt(i) instanceof TextView)
                shown.add(((TextView) root.getChildAt(i)).getText().toString());
        List<String> expected = new ArrayList<String>(Arrays.asList(lines));
        expected.add("Location : Jumeirah,Dubai,UAE");
        assertEquals(expected, shown);
        List<String> pages = ((ClassifiedDet.ImageAdapter) det.vw.getAdapter()).images;
        assertEquals(listed.getString("ad_image1"), pages.get(0));
        for (int i = 0; i < 2; i++)
            if (images) {
                assertTrue(pages.get(i).startsWith("img_"));
                assertTrue(HttpRequest.get("http://127.0.0.1:8088/uploads/classifieds/" + pages.get(i)).ok());
            } else
                assertEquals("no-photo.png", pages.get(i));
        assertNotEquals(images, pages.get(0).equals(pages.get(1)));
    }

    @Test
    public void postsAutomobile() throws Exception {
        AddClassAutomobile f = form(R.id.autoClk, AddClassAutomobile.class);
        place(f, () -> f.location);
        pick(f.cat, 1, "cars");
        pick(f.cbrand, 1, "Honda");
        pick(f.cmodel, 1, "YZF-R1");
        f.fuel.setSelection(1);
        type(f, R.id.ckmderve, "42000");
        contact(f, "Yamaha MT-07 2017", "21000");
        image(f, R.id.cimage1);
        image(f, R.id.cimage2);
        JSONObject ad = submit(f, "automobiles", "Yamaha MT-07 2017");
        assertEquals("21000", ad.getString("price"));
        shows(ad, "automobiles/motorcycles", true, "Brand : Yamaha", "MT-07 model", "Fuel type : Diesel",
                "Total Kilometres Driven : 42000 Km");
    }

    @Test
    public void aBrandWithoutModelsIsKept() throws Exception {
        AddClassAutomobile a = form(R.id.autoClk, AddClassAutomobile.class);
        place(a, () -> a.location);
        pick(a.cat, 2, "cars");
        pick(a.cbrand, 3, "Volvo");
        waitFor(() -> !shown(a.cmodel));
        contact(a, "MAN truck", "90000");
        assertEquals("man", stored(submit(a, "automobiles", "MAN truck")).getString("brand_key"));
        AddClassElectro e = form(R.id.electroClk, AddClassElectro.class);
        place(e, () -> e.location);
        pick(e.cat, 2, "mobiles");
        pick(e.cbrand, 3, "Sony");
        waitFor(() -> !shown(e.cmodel));
        contact(e, "TCL television", "900");
        assertEquals("tcl", stored(submit(e, "electronics", "TCL television")).getString("brand_key"));
    }

    @Test
    public void postsElectronics() throws Exception {
        AddClassElectro f = form(R.id.electroClk, AddClassElectro.class);
        place(f, () -> f.location);
        pick(f.cat, 1, "mobiles");
        pick(f.cbrand, 2, "Dell");
        pick(f.cmodel, 1, "ThinkPad X1");
        contact(f, "Lenovo IdeaPad laptop", "1800");
        image(f, R.id.cimage1);
        image(f, R.id.cimage2);
        JSONObject ad = submit(f, "electronics", "Lenovo IdeaPad laptop");
        assertEquals("1800", ad.getString("price"));
        shows(ad, "electronics/computers", true, "Brand : Lenovo", "Model : IdeaPad 330");
    }

    @Test
    public void postsRealEstate() throws Exception {
        AddClassRealest f = form(R.id.realClk, AddClassRealest.class);
        place(f, () -> f.location);
        f.cat.setSelection(1);
        type(f, R.id.cbrand, "4");
        type(f, R.id.cmodel, "2500");
        click(f, R.id.cfurnished);
        contact(f, "Villa with garden", "3500000");
        image(f, R.id.cimage1);
        image(f, R.id.cimage2);
        JSONObject ad = submit(f, "real-estate", "Villa with garden");
        assertEquals("3500000", ad.getString("price"));
        assertEquals("1", stored(ad).getString("furnished"));
        shows(ad, "real-estate/villa", true, "4 rooms", "Total Area : 2500 square feet");
    }

    @Test
    public void postsSell() throws Exception {
        AddClassSell f = form(R.id.sellClk, AddClassSell.class);
        place(f, () -> f.location);
        f.cat.setSelection(2);
        type(f, R.id.cbrand, "Penguin");
        type(f, R.id.cmodel, "Classics");
        contact(f, "Box of novels", "150");
        image(f, R.id.cimage1);
        image(f, R.id.cimage2);
        JSONObject ad = submit(f, "sell", "Box of novels");
        assertEquals("150", ad.getString("price"));
        JSONObject stored = stored(ad);
        assertEquals("Penguin Classics", stored.getString("brand") + " " + stored.getString("model"));
        shows(ad, "sell/books", true, "Type : books");
    }

    @Test
    public void postsJob() throws Exception {
        AddClassJob f = form(R.id.jobClk, AddClassJob.class);
        place(f, () -> f.location);
        f.cat.setSelection(2);
        f.ctype.setSelection(2);
        f.cpos.setSelection(1);
        f.cexp.setSelection(2);
        f.cper.setSelection(1);
        type(f, R.id.cqual, "BSc Civil");
        type(f, R.id.csmin, "9000");
        type(f, R.id.csmax, "12000");
        contact(f, "Site engineer", null);
        JSONObject ad = submit(f, "job", "Site engineer");
        assertEquals("9000 - 12000 AED", ad.getString("price"));
        assertEquals("contract", stored(ad).getString("type"));
        shows(ad, "job/Engineering", false, "Qualifications : BSc Civil", "Experience : 3-5 years",
                "Salary period : Weekly", "Salary : 9000 - 12000AED", "Position : Senior");
    }

    /** Fills the form but leaves one required field empty: the form refuses before sending anything. */
    private static void refused(Activity form, int empty, String price) {
        contact(form, "Anything", price);
        type(form, empty, "");
        ShadowToast.reset();
        click(form, R.id.btnSubmit);
        assertEquals("Please fill the required details to continue", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(form).getNextStartedActivity());
        assertFalse(form.isFinishing());
    }

    /** Submits while the server cannot be reached: the form says so and stays. */
    private static void unsent(Activity form) {
        contact(form, "Anything", "10");
        ShadowToast.reset();
        offline(() -> {
            click(form, R.id.btnSubmit);
            waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        });
        assertEquals("Some error Occured.null", ShadowToast.getTextOfLatestToast());
        assertFalse(form.isFinishing());
    }

    /** Opens a form while the server cannot be reached, so none of its lists, brands included, loads. */
    private static <T extends Activity> T unloaded(int button, Class<T> type) {
        List<T> opened = new ArrayList<T>();
        offline(() -> {
            opened.add(form(button, type));
            waitFor(() -> ShadowDialog.getShownDialogs().stream().noneMatch(android.app.Dialog::isShowing));
        });
        return opened.get(0);
    }

    @Test
    public void aSubmitThatFailsOrFindsNoBrandsIsSaidAndTheFormStays() throws Exception {
        AddClassAutomobile a = form(R.id.autoClk, AddClassAutomobile.class);
        place(a, () -> a.location);
        unsent(a);
        AddClassElectro e = form(R.id.electroClk, AddClassElectro.class);
        place(e, () -> e.location);
        unsent(e);
        AddClassSell s = form(R.id.sellClk, AddClassSell.class);
        place(s, () -> s.location);
        unsent(s);

        for (Activity f : new Activity[]{unloaded(R.id.autoClk, AddClassAutomobile.class), unloaded(R.id.electroClk, AddClassElectro.class)}) {
            contact(f, "Anything", "10");
            ShadowToast.reset();
            click(f, R.id.btnSubmit);
            waitForToast("Choose a country and a district");
            assertFalse(f.isFinishing());
        }
    }

    @Test
    public void eachFormRefusesWithoutItsRequiredFields() throws Exception {
        refused(form(R.id.autoClk, AddClassAutomobile.class), R.id.cprice, "10");
        refused(form(R.id.electroClk, AddClassElectro.class), R.id.cemail, "10");
        refused(form(R.id.realClk, AddClassRealest.class), R.id.ctitle, "10");
        refused(form(R.id.sellClk, AddClassSell.class), R.id.cname, "10");
        refused(form(R.id.jobClk, AddClassJob.class), R.id.ctitle, null);
        assertEquals("[]", HttpRequest.get(API + "get_classifides").body());
    }
}
