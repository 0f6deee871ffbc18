/*
 * Drives the classified-ad screens under Robolectric: each test begins with freshServer and
 * saveCountry(1, 1), posts ads through postAd, then opens the category list from a home-screen
 * row, the filter screen, the details screen or the picture upload screen and checks what they
 * show. The list helpers share state through two fields: browse sets screen and openFilter records
 * asked, so browse must run before openFilter, and openFilter before apply hands the filter's
 * result back. Asynchronous loads are awaited with waitFor conditions on loading flags, toasts and
 * pending layout.
 */
package com.fenrerix.orangedice;

import static com.fenrerix.orangedice.AppRun.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SearchView;
import android.widget.TextView;

import com.github.kevinsawicki.http.HttpRequest;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.*;
import java.nio.file.Files;
import java.util.*;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ClassifiedBrowseTest {
    /**
     * Set only by browse and read by openFilter and apply; in tests that never call browse it
     * stays null, so the filter helpers work only after browse.
     */
    private Classifides screen;
    /**
     * The intent the list screen started for the filter, recorded by openFilter so apply can
     * deliver the filter's result against that same request.
     */
    private Intent asked;

    @Before
    public void setUp() {
        freshServer();
        // The home rows these tests tap need a saved place; MainActivityTest shows that a launch
        // without one finishes into InitSetup instead.
        saveCountry(1, 1);
    }

    /**
     * Posts an automobile ad with fixed make, model, fuel and mileage, so only title and price
     * vary; the returned string is what the details tests pass as the ad's slug.
     */
    private static String car(String title, String price) throws Exception {
        return postAd("add_automobile", "title", title, "price", price, "sub_category", "cars", "brands", "toyota",
                "models", "corolla", "fuel_type", "Diesel", "km_driven", "12000", "year", "");
    }

    /** Taps a "more" row of the home screen and waits for the category's first page. */
    private ClassifideProperty browse(int more) {
        MainActivity main = launch();
        click(main, more);
        // Kept in the field so openFilter and apply act on this list screen.
        screen = opened(main, Classifides.class);
        ClassifideProperty list = (ClassifideProperty) screen.getSupportFragmentManager().findFragmentById(R.id.container);
        // Requires a parsed page, no load in flight and no pending layout, so titles reads the
        // laid-out first page rather than an empty or half-built list.
        waitFor(() -> list.parsedPages > 0 && !list.loading && !list.rv.isLayoutRequested());
        return list;
    }

    /** The titles of the rows laid out on screen. */
    private static List<String> titles(ClassifideProperty list) {
        List<String> out = new ArrayList<>();
        // Reads only the rows currently attached, so after a scroll this is the visible window,
        // not the adapter's whole data; item totals are checked through the adapter instead.
        for (int i = 0; i < list.rv.getChildCount(); i++)
            out.add(text(list.rv.getChildAt(i), R.id.line1));
        return out;
    }

    private FilterClassif openFilter() {
        click(screen, R.id.fabx);
        // Peeked, not consumed, so the started intent is still queued when opened runs next; apply
        // later answers this same request.
        asked = shadowOf(screen).peekNextStartedActivity();
        return opened(screen, FilterClassif.class);
    }

    private void apply(FilterClassif filter, ClassifideProperty list, String min, String max, String words) {
        type(filter, R.id.pricemin, min);
        type(filter, R.id.pricemax, max);
        ((SearchView) filter.findViewById(R.id.searchtext)).setQuery(words, false);
        click(filter, R.id.buttonok);
        // Valid input closes the filter; the lone-dot case in the filter test shows invalid input
        // keeps it open.
        assertTrue(filter.isFinishing());
        // Robolectric does not route the result itself, so the filter's result code and intent are
        // handed back to the list screen by hand.
        shadowOf(screen).receiveResult(asked, shadowOf(filter).getResultCode(), shadowOf(filter).getResultIntent());
        waitFor(() -> !list.loading && !list.rv.isLayoutRequested());
    }

    private static ClassifiedDet details(String slug) {
        // Opens details by action string with the slug as its only extra, the extra the home
        // list's row click is checked to set.
        return details(new Intent("com.fenrerix.orangedice.ClassifiedDet").putExtra("slug", slug));
    }

    private static ClassifiedDet details(Intent intent) {
        ClassifiedDet det = open(intent, ClassifiedDet.class);
        // Stops on whichever way a load ends first: the screen closes, a toast appears, or the
        // title fills; callers then assert which one happened.
        waitFor(() -> det.isFinishing() || ShadowToast.getTextOfLatestToast() != null || text(det, R.id.title).length() > 0);
        return det;
    }

    private static String text(Activity a, int id) {
        return text(a.getWindow().getDecorView(), id);
    }

    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }


    @Test
    public void categoryShowsNewestTwentyThenNextPageOnScroll() throws Exception {
        // Twenty-five ads with prices 1000 * i, so newest first puts Car 25 at 25000 on top; the
        // electronics ad checks that other categories are left out.
        for (int i = 1; i <= 25; i++) car("Car " + i, "" + 1000 * i);
        postAd("add_electronics", "title", "Phone");
        ClassifideProperty list = browse(R.id.moreauto);
        assertEquals("Automobiles", screen.getSupportActionBar().getTitle());
        assertEquals(20, list.rv.getAdapter().getItemCount());
        assertEquals(Arrays.asList("Car 25", "Car 24", "Car 23"), titles(list).subList(0, 3));
        View row = list.rv.getChildAt(0);
        // The row shows the category in list_2 next to the raw price, here 1000 * 25 = 25000.
        assertEquals("automobiles 25000", text(row, R.id.list_2) + " " + text(row, R.id.price));
        ImageView thumb = (ImageView) row.findViewById(R.id.classifideimage);
        waitFor(() -> thumb.getDrawable() != null);   // Glide got base_url/uploads/classifieds/no-photo.png
        // A scroll far past the end requests the next page; 25 ads leave 5 for the second page
        // after the first 20.
        list.rv.scrollBy(0, 100000);
        waitFor(() -> list.rv.getAdapter().getItemCount() == 25 && !list.loading);
        // A second scroll brings the oldest ad, Car 1, into the attached rows, and the count
        // staying at 25 shows nothing more was appended.
        list.rv.scrollBy(0, 100000);
        waitFor(() -> titles(list).contains("Car 1") && !list.loading);
        assertEquals(25, list.rv.getAdapter().getItemCount());
    }

    @Test
    public void reloadingWhileTheNextPageLoadsStartsAfresh() throws Exception {
        for (int i = 1; i <= 25; i++) car("Car " + i, "" + 1000 * i);
        ClassifideProperty list = browse(R.id.moreauto);
        list.rv.scrollBy(0, 100000);
        // The scroll must start the next-page load at once so that the reload below races with it.
        assertTrue(list.loading);
        list.reloadAdapter();   // as a pull or a new filter does
        waitFor(() -> !list.loading && !list.rv.isLayoutRequested());
        // Only the reloaded first page of 20 remains, headed by Car 25, so the interrupted second
        // page was not stacked on top of it.
        assertEquals(20, list.rv.getAdapter().getItemCount());
        assertEquals("Car 25", titles(list).get(0));
        list.rv.scrollBy(0, 100000);
        // Paging still reaches 25 after the reset.
        waitFor(() -> list.rv.getAdapter().getItemCount() == 25 && !list.loading);
    }

    @Test
    public void pullToRefreshReloadsFromTheFirstPage() throws Exception {
        car("Old car", "500");
        ClassifideProperty list = browse(R.id.moreauto);
        // Posted after the list loaded, so it can only appear if the refresh fetches the first
        // page again.
        car("New car", "700");
        SwipeRefreshLayout pull = (SwipeRefreshLayout) screen.findViewById(R.id.swipeContainer);
        // The refresh listener is a private field of SwipeRefreshLayout, so reflection reads it to
        // fire a refresh without a touch gesture.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        pull.setRefreshing(true);   // as the pull gesture does before calling the listener
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(pull)).onRefresh();
        // Refreshing turning off shows the screen stopped the spinner once the reload finished.
        waitFor(() -> !pull.isRefreshing() && !list.rv.isLayoutRequested());
        assertEquals(Arrays.asList("New car", "Old car"), titles(list));
    }

    @Test
    public void filterKeepsOnlyMatchingAdsAndZeroOrEmptyClearsIt() throws Exception {
        // Prices sit around the filter bounds: 80000 is under the minimum, 1250000 over the
        // maximum, 1234567.89 equals it, and Desert villa is in range but lacks the words.
        for (String[] a : new String[][]{{"Sea view villa", "1234567.89"}, {"Sea view flat", "80000"},
                {"Desert villa", "900000"}, {"Sea view office", "1250000"}})
            postAd("add_real_estate", "title", a[0], "price", a[1]);
        ClassifideProperty list = browse(R.id.moreestate);
        assertEquals("Real estate", screen.getSupportActionBar().getTitle());
        // Only the villa survives, so the maximum is inclusive and the words match regardless of
        // case.
        apply(openFilter(), list, "100000", "1234567.89", "sea view");
        assertEquals(Arrays.asList("Sea view villa"), titles(list));
        FilterClassif again = openFilter();
        // Reopening shows the kept filter: the minimum returns as 100000.0, printed as a
        // floating-point number, while 1234567.89 prints unchanged.
        assertEquals("100000.0|1234567.89|sea view", text(again, R.id.pricemin) + "|" + text(again, R.id.pricemax)
                + "|" + ((SearchView) again.findViewById(R.id.searchtext)).getQuery());
        // A zero minimum with empty maximum and words clears the filter, bringing back all four
        // ads with the last posted, Sea view office, first.
        apply(again, list, "0", "", "");
        assertEquals("4 Sea view office", list.rv.getAdapter().getItemCount() + " " + titles(list).get(0));
        FilterClassif odd = openFilter();
        // A lone dot is not a valid number, so OK shows a toast and the filter stays open.
        type(odd, R.id.pricemax, ".");
        click(odd, R.id.buttonok);
        assertEquals("Please enter a valid price", ShadowToast.getTextOfLatestToast());
        assertFalse(odd.isFinishing());
    }

    @Test
    public void emptyCategoryShowsNothingFoundPanel() throws Exception {
        car("Only car", "500");
        // The only ad is an automobile, so the other category starts empty.
        ClassifideProperty list = browse(R.id.moreother);
        assertEquals("Other", screen.getSupportActionBar().getTitle());
        // An empty result shows the nothing-found panel and hides both the list container and the
        // loading indicator.
        assertTrue(shown(list.nothingFound));
        assertFalse(shown(screen.findViewById(R.id.swipeContainer)));
        assertFalse(shown(list.loadingg));
        postAd("add_sell", "title", "Oak table");
        // An empty filter reloads the category, picks up the table posted after the screen opened,
        // and swaps the panel back for the list.
        apply(openFilter(), list, "", "", "");
        assertTrue(shown(screen.findViewById(R.id.swipeContainer)));
        assertFalse(shown(list.nothingFound));
        assertEquals(Arrays.asList("Oak table"), titles(list));
    }

    @Test
    public void tappingAnAdShowsItsDetailsPicturesAndCallsTheSeller() throws Exception {
        car("Blue Corolla", "30000");
        ClassifideProperty list = browse(R.id.moreauto);
        // The thumbnail is the click target that opens details.
        list.rv.getChildAt(0).findViewById(R.id.classifideimage).performClick();
        // Consumed here so details can open that exact intent.
        ClassifiedDet det = details(shadowOf(screen).getNextStartedActivity());
        assertEquals("Blue Corolla|Good|by Sam|sam@mail.ae", text(det, R.id.title) + "|" + text(det, R.id.descr) + "|"
                + text(det, R.id.person) + "|" + text(det, R.id.emaill));
        String at = text(det, R.id.created);
        // The created line is "at" a date-time followed by the category and subcategory path.
        assertTrue(at, at.matches("at \\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d in automobiles/cars"));
        assertEquals(4, ((ViewPager) det.findViewById(R.id.view_pager_slider)).getAdapter().getCount());
        // Calling the seller starts a dial intent with a tel URI rather than placing the call.
        click(det, R.id.callll);
        Intent dial = shadowOf(det).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL + " tel:0501234567", dial.getAction() + " " + dial.getData());
    }

    /** The location, then the lines the details screen added for the ad. */
    private static String[] lines(String slug) {
        // The location comes first, then each TextView child directly under rootview in order;
        // other children are skipped.
        ClassifiedDet det = details(slug);
        ViewGroup root = (ViewGroup) det.findViewById(R.id.rootview);
        List<String> out = new ArrayList<>(Arrays.asList(text(det, R.id.location)));
        for (int i = 0; i < root.getChildCount(); i++)
            if (root.getChildAt(i) instanceof TextView) out.add(((TextView) root.getChildAt(i)).getText().toString());
        return out.toArray(new String[0]);
    }

    @Test
    public void detailsAddEachCategorysOwnLines() throws Exception {
        // Each category adds its own labelled lines, and every list ends with a Location line
        // joined by commas without spaces, while the location field itself uses comma and space.
        assertArrayEquals(new String[]{"Jumeirah, Dubai, UAE", "Brand : Toyota", "Corolla model", "Fuel type : Diesel",
                "Total Kilometres Driven : 12000 Km", "Location : Jumeirah,Dubai,UAE"}, lines(car("Car", "100")));
        assertArrayEquals(new String[]{"Dubai, UAE", "4 rooms", "Total Area : 2500 square feet", "Location : Dubai,UAE"},
                lines(postAd("add_real_estate", "title", "Villa", "location", "0", "rooms", "4", "sq_feet", "2500")));
        assertArrayEquals(new String[]{"Al Barsha, Dubai, UAE", "Qualifications : BSc", "Experience : 1-3 years",
                "Salary period : Monthly", "Salary : 1000 - 2000AED", "Position : Senior", "Location : Al Barsha,Dubai,UAE"},
                lines(postAd("add_job", "title", "Developer", "location", "3", "sub_category", "IT",
                        "type", "full-time", "min_salary", "1000", "max_salary", "2000", "position", "Senior",
                        "salary_period", "Monthly", "qualification", "BSc", "experience", "1-3 years")));
        assertArrayEquals(new String[]{"Deira, Dubai, UAE", "Brand : Apple", "Model : iPhone X", "Location : Deira,Dubai,UAE"},
                lines(postAd("add_electronics", "title", "Phone", "location", "1", "sub_category", "mobiles",
                        "brands", "apple", "models", "iphone-x")));
        assertArrayEquals(new String[]{"Jumeirah, Dubai, UAE", "Type : books", "Location : Jumeirah,Dubai,UAE"},
                lines(postAd("add_sell", "title", "Book", "cat_category", "books", "sub_category", "books", "type", "books")));
    }

    @Test
    public void goneAdOrUnreachableServerIsSaidSo() throws Exception {
        // An unknown slug toasts that the item is gone and closes details.
        ClassifiedDet gone = details("no-such-ad");
        assertEquals("This item no longer exists", ShadowToast.getTextOfLatestToast());
        assertTrue(gone.isFinishing());
        String slug = car("Car", "100");
        // Cleared so the offline check sees only the toast raised inside it.
        ShadowToast.reset();
        // With the server unreachable the screen toasts an error but stays open, unlike the
        // missing-ad case.
        offline(() -> {
            ClassifiedDet det = details(slug);
            assertEquals("Error Occured", ShadowToast.getTextOfLatestToast());
            assertFalse(det.isFinishing());
        });
    }

    private static AddClassif uploadScreen() {
        MainActivity main = launch();
        // The upload screen is reached through the home screen's menu.
        shadowOf(main).clickMenuItem(R.id.action_upload_image);
        return opened(main, AddClassif.class);
    }

    private static void pick(AddClassif up) throws Exception {
        click(up, R.id.btnSel);
        Intent gallery = shadowOf(up).getNextStartedActivity();
        // The picker asks for any image type through GET_CONTENT.
        assertEquals(Intent.ACTION_GET_CONTENT + " image/*", gallery.getAction() + " " + gallery.getType());
        // No real gallery runs, so the pick is answered by hand with the test picture's URI.
        shadowOf(up).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(picture()));
    }

    @Test
    public void uploadSendsThePickedPictureAndShowsTheReply() throws Exception {
        AddClassif up = uploadScreen();
        pick(up);
        click(up, R.id.btnnSubmit);
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        String reply = ShadowToast.getTextOfLatestToast().trim();
        // The reply names the stored file, img_ plus 14 digits and _1.png; its second word is that
        // name, which builds the download path below.
        assertTrue(reply, reply.matches("Stored img_\\d{14}_1\\.png \\(\\d+ bytes\\) in classifieds\\."));
        String kept = app().getString(R.string.base_url) + "uploads/classifieds/" + reply.split(" ")[1];
        // Downloading the stored file back must give the picked file byte for byte.
        assertArrayEquals(Files.readAllBytes(up.file1.toPath()), HttpRequest.get(kept).bytes());
        // The dialog shown for the upload is closed again once the reply arrives.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void uploadWithoutPictureOrServerShowsTheErrorInsteadOfCrashing() throws Exception {
        AddClassif up = uploadScreen();
        // Submitting with no picture picked must toast an error and close the dialog instead of
        // crashing.
        click(up, R.id.btnnSubmit);
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        ShadowToast.reset();
        pick(up);
        // Only the submit runs offline; the toast then carries the connection failure's message.
        offline(() -> {
            click(up, R.id.btnnSubmit);
            waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        });
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().contains("Connection refused"));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }
}
