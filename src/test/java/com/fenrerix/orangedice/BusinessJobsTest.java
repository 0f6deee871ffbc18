/*
 * Robolectric tests for what a business owner sees once set up: the detail screen, reviews and
 * enquiries sent from it, the Notifications list with follow-ups and clearing, the ad-loop threads
 * of detail screens, and the NotifService poll. business() creates the account and company
 * straight over HTTP and saves the preferences the app would save, so tests reach the screens
 * through MainActivity's menu. setUp resets the server and NotifService's static count so every
 * test starts with nothing announced.
 */
package com.fenrerix.orangedice;

import static com.fenrerix.orangedice.AppRun.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.RatingBar;
import android.widget.TextView;

import com.github.kevinsawicki.http.HttpRequest;

import java.time.LocalDate;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubApiServer;

@RunWith(RobolectricTestRunner.class)
public class BusinessJobsTest {
    /**
     * business() and enquiry() post here directly, bypassing the app's screens.
     */
    private static final String API = "http://127.0.0.1:8088/api/";
    /**
     * The business id complete_profile returned, kept as a string for URLs and preferences.
     */
    private String company;

    @Before
    public void setUp() throws Exception {
        freshServer();
        // The static count outlives a test in the same process, so an earlier test's count could
        // otherwise silence the notification.
        NotifService.notified = 0;
    }

    /** Registers Sara and lists her business on the server as Register and AddBusiness do, and saves what they save. */
    private void business() throws Exception {
        Map<String, String> u = new HashMap<>();
        u.put("username", "sara"); u.put("firstname", "Sara"); u.put("lastname", "Haddad"); u.put("phone", "0501234567");
        u.put("email", "sara@example.com"); u.put("password", "pw12345"); u.put("confirm_password", "pw12345"); u.put("agreement", "true");
        // Registration returns the new account's id, which complete_profile needs as user_id.
        String usrid = new JSONObject(HttpRequest.get(API + "register", u, true).body()).getString("id");
        Map<String, String> c = new HashMap<>();
        c.put("businame", "Orange Cafe"); c.put("phone1", "042345678"); c.put("phone2", ""); c.put("phone3", ""); c.put("pobox", "1234");
        c.put("email", "cafe@example.com"); c.put("adrs", "Shop 5, Al Rigga Road"); c.put("ayc", "Coffee and cakes"); c.put("website", "orangecafe.ae");
        c.put("country", "1"); c.put("district", "1"); c.put("locationid", "1"); c.put("user_id", usrid); c.put("logo", "no-photo.png");
        c.put("lat", "25.26"); c.put("long", "55.31");
        company = new JSONObject(HttpRequest.get(API + "complete_profile", c, true).body()).getInt("id") + "";
        // body() is read so each request is actually sent and answered before the test goes on;
        // these two additions are what the detail screen later lists in servvv.
        HttpRequest.get(API + "add_service?company_id=" + company + "&service_id=4").body();
        HttpRequest.get(API + "add_category?company_id=" + company + "&category_id=1").body();
        // Saves usrid and id as Register and AddBusiness would, plus the names the menu and
        // BusinessDetail read.
        app().getSharedPreferences("user", Context.MODE_PRIVATE).edit().putString("usrid", usrid).putString("id", company)
                .putString("name", "Sara Haddad").putString("businame", "Orange Cafe").commit();
    }

    private MainActivity main() {
        // Without a saved country MainActivity would forward to InitSetup.
        saveCountry(1, 1);
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app().getPackageName());
        return open(launcher, MainActivity.class);
    }

    private BusinessDetail myBusiness() {
        MainActivity main = main();
        shadowOf(main).clickMenuItem(R.id.action_my_business);
        BusinessDetail d = opened(main, BusinessDetail.class);
        TextView det = (TextView) d.findViewById(R.id.TVbsdet);
        // The screen is ready once the details line ends in its view count, or once the error
        // panel shows instead.
        waitFor(() -> det.getText().toString().endsWith("Views") || shown(d.findViewById(R.id.Errorpage1)));
        return d;
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private void enquiry(String name) throws Exception {
        // Adds an enquiry for the business directly on the server, as a visitor's form would; the
        // message is URL-encoded.
        HttpRequest.get(API + "add_enquiry?item=" + company + "&name=" + name + "&email=" + name.toLowerCase() + "@example.com&phone=050&message=Open+on+Friday%3F").body();
    }

    private static String rows(Notifications n) {
        RecyclerView rv = n.rv;
        // The list creates view holders only after a layout pass, so it is measured and laid out
        // at a fixed size first; each row becomes name/email/message/state;.
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 1080, 1920);
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < rv.getAdapter().getItemCount(); i++) {
            View v = rv.findViewHolderForAdapterPosition(i).itemView;
            int color = ((ColorDrawable) v.findViewById(R.id.exname).getBackground()).getColor();
            sb.append(((TextView) v.findViewById(R.id.exname)).getText()).append('/').append(((TextView) v.findViewById(R.id.exemail)).getText())
                    .append('/').append(((TextView) v.findViewById(R.id.exmessage)).getText())
                    .append(color == n.getResources().getColor(R.color.mycolor) ? "/followed" : color == n.getResources().getColor(R.color.colorAccent) ? "/new" : "/?").append(';');
        }
        return sb.toString();
    }

    private static void answer(String button) {
        // Checks the label of the latest dialog's positive button before clicking it, so answering
        // the wrong dialog fails the test.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        Button b = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        assertEquals(button, b.getText().toString());
        b.performClick();
    }

    private static String refusal() {
        // Waits for a showing AlertDialog and returns its message text.
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
    }

    private static DatePicker picker(View v) {
        // Depth-first search of a view tree for the first DatePicker; null if none.
        if (v instanceof DatePicker) return (DatePicker) v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            DatePicker d = picker(((ViewGroup) v).getChildAt(i));
            if (d != null) return d;
        }
        return null;
    }

    @Test
    public void myBusinessShowsItsDetailsAndOpensRateAndEnquire() throws Exception {
        business();
        BusinessDetail d = myBusiness();
        assertEquals("Orange Cafe", d.getSupportActionBar().getTitle().toString());
        assertEquals("Orange Cafe", text(d, R.id.businessname));
        // Opening the screen once counts one view on the server.
        assertTrue(text(d, R.id.TVbsdet).endsWith(" | 1 Views"));
        assertEquals("042345678", text(d, R.id.TVbsphone));
        assertEquals("cafe@example.com", text(d, R.id.TVbsemail));
        assertEquals("orangecafe.ae", text(d, R.id.TVbswebsite));
        assertEquals("Coffee and cakes", text(d, R.id.TVBSdescr));
        assertEquals("Shop 5, Al Rigga Road", text(d, R.id.address1));
        // The second address line joins the PO box with the area and emirate named by the saved
        // place ids.
        assertEquals("PO Box 1234,Deira,Dubai", text(d, R.id.addr2));
        assertEquals("Catering\nRestaurants\n", text(d, R.id.servvv));
        // No reviews yet gives a zero rating.
        assertEquals(0f, ((RatingBar) d.findViewById(R.id.TVbsratingBar)).getRating(), 0);
        assertFalse(shown(d.findViewById(R.id.Errorpage1)));
        click(d, R.id.clickRate);
        // Both buttons pass the business id on to the screen they open.
        assertEquals(Long.parseLong(company), opened(d, AddReview.class).id);
        click(d, R.id.clicksend);
        assertEquals(Long.parseLong(company), opened(d, AddEnquirey.class).id);
    }

    @Test
    public void unknownBusinessOrNoNetworkShowsTheErrorPanel() throws Exception {
        assertTrue(shown(myBusiness().findViewById(R.id.Errorpage1)));   // no business saved: id -1
        business();
        // With no active network the same panel shows, even for a business that exists.
        shadowOf((ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertTrue(shown(myBusiness().findViewById(R.id.Errorpage1)));
    }

    @Test
    public void reviewsAreStoredAndTheRatingIsTheirMean() throws Exception {
        business();
        BusinessDetail d = myBusiness();
        // Two reviews, of 4 and 5 stars.
        for (int stars = 4; stars <= 5; stars++) {
            click(d, R.id.clickRate);
            AddReview r = opened(d, AddReview.class);
            ((RatingBar) r.findViewById(R.id.ratingg)).setRating(stars);
            type(r, R.id.name, "Omar");
            type(r, R.id.myemail, "omar@example.com");
            type(r, R.id.detail, "Great coffee & cake");
            click(r, R.id.btnnSubmit);
            // The review screen closes itself once the server accepts, so isFinishing is the
            // signal to stop waiting.
            waitFor(r::isFinishing);
            assertEquals("Thank you for your review. It will be published soon.", ShadowToast.getTextOfLatestToast());
        }
        assertEquals(4.5f, ((RatingBar) myBusiness().findViewById(R.id.TVbsratingBar)).getRating(), 0);
    }

    @Test
    public void refusalsShowTheServersWords() throws Exception {
        business();
        BusinessDetail d = myBusiness();
        click(d, R.id.clickRate);
        AddReview r = opened(d, AddReview.class);
        // Submitting an empty review is refused, the message shows in a dialog and the screen
        // stays open.
        click(r, R.id.btnnSubmit);
        assertEquals("Name, email and review are required", refusal());
        assertFalse(r.isFinishing());
        ShadowDialog.getLatestDialog().dismiss();
        StubApiServer.startOnce().reset();   // the business is gone meanwhile
        click(d, R.id.clicksend);
        AddEnquirey e = opened(d, AddEnquirey.class);
        type(e, R.id.name, "Layla");
        type(e, R.id.myemail, "layla@example.com");
        type(e, R.id.detail, "Do you cater weddings?");
        click(e, R.id.btnnSubmit);
        // The refusal names the business id that no longer exists.
        assertEquals("Unknown business " + company, refusal());
        assertFalse(e.isFinishing());
    }

    @Test
    public void enquiryIsStoredAndListedInNotifications() throws Exception {
        business();
        BusinessDetail d = myBusiness();
        click(d, R.id.clicksend);
        AddEnquirey e = opened(d, AddEnquirey.class);
        type(e, R.id.name, "Layla");
        type(e, R.id.myemail, "layla@example.com");
        type(e, R.id.myphone, "0509876543");
        type(e, R.id.detail, "Do you cater weddings?");
        click(e, R.id.btnnSubmit);
        waitForToast("Your enquiry has been sent.");
        assertTrue(e.isFinishing());
        Notifications n = notifications();
        // Notifications lists the enquiry just sent as a single new row.
        waitFor(() -> rows(n).equals("Layla/layla@example.com/Do you cater weddings?/new;"));
    }

    private Notifications notifications() {
        MainActivity main = main();
        shadowOf(main).clickMenuItem(R.id.action_notifications);
        return opened(main, Notifications.class);
    }

    @Test
    public void followUpsAndNewEnquiriesAreListedTogetherAndTheEmptyTextOnlyWhenBothAreEmpty() throws Exception {
        business();
        enquiry("Ali");
        enquiry("Mona");
        Notifications n = notifications();
        View list = n.findViewById(R.id.swipeContainerx);
        String ali = "Ali/ali@example.com/Open on Friday?", mona = "Mona/mona@example.com/Open on Friday?";
        // Newest first: the second enquiry heads the list.
        waitFor(() -> rows(n).equals(mona + "/new;" + ali + "/new;"));
        assertTrue(shown(list) && !shown(n.tv1));   // new enquiries, no follow-ups
        // Following up row 1 opens a date dialog; its date is set to today before confirming.
        n.rv.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.followx).performClick();
        DatePicker picker = picker(ShadowDialog.getLatestDialog().getWindow().getDecorView());
        LocalDate today = LocalDate.now();   // Robolectric's clock starts the picker in 1970
        picker.updateDate(today.getYear(), today.getMonthValue() - 1, today.getDayOfMonth());
        answer("Set");
        // The followed-up enquiry stays listed, after the new one and coloured as followed.
        waitFor(() -> rows(n).equals(mona + "/new;" + ali + "/followed;"));
        // Clearing the new enquiry removes its row entirely.
        n.rv.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.closex).performClick();
        answer("Clear");
        waitFor(() -> rows(n).equals(ali + "/followed;"));
        assertTrue(shown(list) && !shown(n.tv1));   // only a follow-up
        n.rv.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.closex).performClick();
        answer("Clear");
        // Clearing the last row leaves both lists empty, so tv1 shows and the list view hides.
        waitFor(() -> shown(n.tv1));
        assertFalse(shown(list));
        assertEquals("", rows(n));
    }

    @Test
    public void notificationsSayWhenTheServerCannotBeReached() throws Exception {
        business();
        enquiry("Ali");
        offline(() -> {
            Notifications n = notifications();
            // Offline, the screen toasts a network error and stops its refresh indicator.
            waitForToast("Network error occured");
            assertFalse(((SwipeRefreshLayout) n.findViewById(R.id.swipeContainerx)).isRefreshing());
        });
        Notifications n = notifications();
        waitFor(() -> rows(n).equals("Ali/ali@example.com/Open on Friday?/new;"));
        n.rv.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.closex).performClick();
        offline(() -> {
            // Clearing offline toasts an error and leaves the row as it was.
            answer("Clear");
            waitForToast("Some error Occured.");
        });
        assertEquals("Ali/ali@example.com/Open on Friday?/new;", rows(n));
    }

    /** Opens the screen and leaves it: the thread it started ends with it. */
    private static void leave(Class<? extends Activity> screen, Intent extras) throws Exception {
        // Threads are matched by a class nested in the screen's class; the before and after
        // difference isolates the one this launch started, and exactly one must appear.
        Set<Thread> before = threadsOf(screen);
        ActivityController<? extends Activity> c = Robolectric.buildActivity(screen, extras.setClass(app(), screen)).setup();
        Set<Thread> started = threadsOf(screen);
        started.removeAll(before);
        assertEquals(1, started.size());
        // Destroying the activity must end the loop within the 5 seconds join waits.
        c.pause().stop().destroy();
        Thread loop = started.iterator().next();
        loop.join(5000);
        assertFalse(loop.isAlive());
    }

    @Test
    public void leavingADetailsScreenEndsItsAdLoop() throws Exception {
        business();
        leave(BusinessDetail.class, new Intent().putExtra("id", Long.parseLong(company)).putExtra("name", "Orange Cafe"));
        // ClassifiedDet starts its loop even for a slug with no ad.
        leave(ClassifiedDet.class, new Intent().putExtra("slug", "no-such-ad"));
    }

    @Test
    public void notifServiceStartedByMainTellsOfNewEnquiriesOnce() throws Exception {
        business();
        // MainActivity's onCreate starts NotifService, but Robolectric only records the start, so
        // the service is built and run by hand below.
        Intent start = shadowOf(main()).getNextStartedService();
        assertEquals(NotifService.class.getName(), start.getComponent().getClassName());
        NotificationManager nm = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        enquiry("Ali");
        Robolectric.buildService(NotifService.class, start).create().startCommand(0, 1);
        waitFor(() -> shadowOf(nm).getNotification(1122334455) != null);
        Notification note = shadowOf(nm).getNotification(1122334455);
        // One enquiry waiting against a count of 0 posts the notification and raises the count to
        // 1.
        assertEquals("1 new enquiries wait for you", shadowOf(note).getContentText().toString());
        assertEquals(1, NotifService.notified);
        // The intent saved in the content PendingIntent must resolve to Notifications through the
        // manifest.
        open(shadowOf(note.contentIntent).getSavedIntent(), Notifications.class);
        assertNull(shadowOf(nm).getNotification(1122334455));   // Notifications clears it
        NotifService again = Robolectric.buildService(NotifService.class, start).create().startCommand(0, 2).get();
        // IntentService stops itself after handling its one intent, which marks the second poll as
        // finished.
        waitFor(() -> shadowOf(again).isStoppedBySelf());
        assertNull(shadowOf(nm).getNotification(1122334455));   // still 1 waiting: nothing new to tell
    }
}
