/*
 * Drives HomeActivity under Robolectric against the booking data in `data`, checking the booking
 * summary lines, which widgets show, the queued topic subscriptions, offline and expired-login
 * handling, the update dialogs and the screens that the menu and buttons start. Each test logs in
 * through home(...), waits with idleUntil or idle for asynchronous loads, then reads views
 * directly. Tests that edit `data`, the network or the default time zone do so before the screen
 * opens, and the time zone is put back in a finally block so later tests see the normal zone. text
 * and summary flatten the three detail lines into one string that a single assertion can compare.
 */
package com.pelriza.FreedomApp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelriza.FreedomApp.Activities.ContactFreedomActivity;
import com.pelriza.FreedomApp.Activities.HomeActivity;
import com.pelriza.FreedomApp.Activities.MyAccountActivity;
import com.pelriza.FreedomApp.Activities.SettingsActivity;

import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.time.zone.ZoneOffsetTransition;
import java.util.TimeZone;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class HomeTest extends AppTestBase {

    /**
     * A hidden line (GONE or INVISIBLE) reads as "", so summary compares equal whether the view is
     * hidden or just empty.
     */
    private static String text(HomeActivity home, int id) {
        TextView tv = home.findViewById(id);
        return tv.getVisibility() == View.VISIBLE ? tv.getText().toString() : "";
    }

    private static String summary(HomeActivity home) {
        return (text(home, R.id.tvBookingDetails1) + "|" + text(home, R.id.tvBookingDetails2) + "|" + text(home, R.id.tvBookingDetails3)).replace("\n", " ");
    }

    /**
     * The queue string expected once all five of alice's bookings are joined: one comma-prefixed
     * entry per booking, in booking order, ending with 5005.
     */
    private static final String JOINED = ",S!booking_5001,S!booking_5002,S!booking_5003,S!booking_5004,S!booking_5005";

    /** Firebase Messaging keeps the topics it is asked to join in this queue until it can send them. */
    private String topicsJoined() {
        // Defaults to "" so a queue that was never written compares as empty instead of null.
        return app().getSharedPreferences("com.google.android.gms.appid", 0).getString("topic_operation_queue", "");
    }

    @Test
    public void bookingsAreStoredAndSummarised() throws Exception {
        HomeActivity home = home("alice@example.com", "freedom1");
        assertEquals(5, app().getDb().GetAllBookings().size());
        // The in-memory list is ordered with 5004 first and 5003 last, while the database count
        // above checks storage apart from that order.
        assertEquals("the latest start first", 5004, app().getBookings().get(0).getBookingID());
        assertEquals(5003, app().getBookings().get(4).getBookingID());
        // Joining runs in the background, so the whole string is compared only once the last
        // booking has been queued; comparing sooner could see a partial queue.
        idleUntil(() -> topicsJoined().endsWith("5005"));
        assertEquals(JOINED, topicsJoined());
        // The spinner shows because alice has several bookings; carol's single booking leaves it
        // GONE.
        assertEquals(View.VISIBLE, home.findViewById(R.id.spnBooking).getVisibility());
        select(home, 5001);
        // An upcoming booking fills all three lines with the day count, and chat is offered only
        // for it, not for the past booking below.
        assertEquals("I'm going to Barcelona in|30|days!", summary(home));
        assertEquals(View.VISIBLE, home.findViewById(R.id.btnChat).getVisibility());
        select(home, 5003);
        assertEquals("Past event in Chamonix||", summary(home));
        assertEquals(View.GONE, home.findViewById(R.id.btnChat).getVisibility());
        select(home, 5004);
        assertEquals("Provisional booking in Ibiza||", summary(home));
        // Re-parsing the sixth booking's text gives an independent copy, so changing BookingID and
        // BookedByUserID does not alter the entry it came from.
        JSONObject added = new JSONObject(data.getJSONArray("Bookings").getJSONObject(5).toString());
        data.getJSONArray("Bookings").put(added.put("BookingID", 5007).put("BookedByUserID", 101));
        // Backdates the last sync by one day before reopening, the step this test takes so that
        // the reopened screen fetches the list with 5007 in it.
        app().getWhenSelectedBookingLastSynced().add(java.util.Calendar.DATE, -1);
        open(HomeActivity.class, null);
        idleUntil(() -> topicsJoined().contains("5007"));
        // Exactly one entry is appended: the five bookings already joined are not queued again.
        assertEquals("only the new booking is joined", JOINED + ",S!booking_5007", topicsJoined());
    }

    @Test
    public void aSingleBookingTomorrowHasNoSpinner() throws Exception {
        HomeActivity home = home("carol@example.com", "freedom3");
        // The detail lines read "loading…" until the booking arrives, so nothing is compared
        // before then.
        idleUntil(() -> !summary(home).startsWith("loading"));
        assertEquals(View.GONE, home.findViewById(R.id.spnBooking).getVisibility());
        // A start one day away reads "Tomorrow!" on the second line and leaves the third line
        // empty.
        assertEquals("I'm going to Edinburgh|Tomorrow!|", summary(home));
    }

    @Test
    public void daysToGoCountCalendarDaysAcrossAClockChange() throws Exception {
        // Saved so the finally block can restore the JVM-wide default for other tests.
        TimeZone zone = TimeZone.getDefault();
        ZoneId london = ZoneId.of("Europe/London");
        TimeZone.setDefault(TimeZone.getTimeZone(london));
        try {
            // Walks forward from now through London's offset changes until it reaches a gap, the
            // change where clocks go forward and a local hour is skipped.
            ZoneOffsetTransition change = london.getRules().nextTransition(Instant.now());
            while (!change.isGap()) change = london.getRules().nextTransition(change.getInstant());
            // The start is placed two calendar days after the day of the gap, so one hour goes
            // missing before it. Example: gap 10 days from today gives days = 12, and the screen
            // must still say 12 rather than rounding the shorter elapsed time down to 11.
            int days = (int) ChronoUnit.DAYS.between(LocalDate.now(london), change.getInstant().atZone(london).toLocalDate()) + 2;
            // The sixth stubbed booking is the Edinburgh one that carol's home screen shows.
            data.getJSONArray("Bookings").getJSONObject(5).put("StartInDays", days);
            HomeActivity home = home("carol@example.com", "freedom3");
            idleUntil(() -> !summary(home).startsWith("loading"));
            assertEquals("an hour short of " + days + " days", "I'm going to Edinburgh in|" + days + "|days!", summary(home));
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    @Test
    public void aBookingGoingOnNowSaysSo() throws Exception {
        // A negative StartInDays puts the start before today, so the booking is already running.
        data.getJSONArray("Bookings").getJSONObject(5).put("StartInDays", -1);
        HomeActivity home = home("carol@example.com", "freedom3");
        idleUntil(() -> !summary(home).startsWith("loading"));
        assertEquals("Going on in Edinburgh|Right NOW!|", summary(home));
    }

    @Test
    public void noBookingsShowsThePanel() throws Exception {
        // eve has no bookings, so the empty-state panel and its make-booking button show.
        HomeActivity home = home("eve@example.com", "freedom5");
        assertEquals(View.VISIBLE, home.findViewById(R.id.rlNoBookings).getVisibility());
        assertEquals(View.VISIBLE, home.findViewById(R.id.btnHomeMakeBooking).getVisibility());
    }

    @Test
    public void offlineShowsTheNoticeAndAStaleKeyFallsBackToLogin() throws Exception {
        home("alice@example.com", "freedom1");
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Kept so the network can be restored after the offline check.
        android.net.NetworkInfo network = cm.getActiveNetworkInfo();
        // With no active network the app treats itself as offline.
        shadowOf(cm).setActiveNetworkInfo(null);
        HomeActivity offline = open(HomeActivity.class, null);
        assertEquals(View.VISIBLE, offline.findViewById(R.id.tvOffline).getVisibility());
        // Offline, the booking list from the earlier login stays at five instead of being cleared.
        assertEquals(5, app().getBookings().size());
        shadowOf(cm).setActiveNetworkInfo(network);
        // An auth key the server will not accept, plus a backdated sync, so the reopened screen
        // sends a request and is refused.
        app().setAuthKey("stale");
        app().getWhenSelectedBookingLastSynced().add(java.util.Calendar.DATE, -1);
        HomeActivity home = open(HomeActivity.class, null);
        // The screen finishes itself on the refusal; only then are the login fallback flag and the
        // toast checked.
        idleUntil(home::isFinishing);
        assertTrue(app().isFallbackToLogin());
        assertEquals("Your login credentials have expired", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void locationPictureIsFetchedStoredAndShown() throws Exception {
        HomeActivity home = home("carol@example.com", "freedom3");
        // The picture is fetched and stored asynchronously, so the test waits until a row exists
        // before checking that it is not empty.
        idleUntil(() -> app().getDb().GetSquarePic("locations", "edinburgh") != null);
        assertFalse(app().getDb().GetSquarePic("locations", "edinburgh").isEmpty());
        // A further idle lets the stored picture reach the ImageView before its drawable is
        // checked.
        idle();
        assertNotNull(((ImageView) home.findViewById(R.id.imgLocation)).getDrawable());
    }

    @Test
    public void aNewerVersionIsOffered() throws Exception {
        // Clears earlier dialogs so getLatestAlertDialog returns one raised by this login.
        ShadowAlertDialog.reset();
        home("carol@example.com", "freedom3");
        idleUntil(() -> app().isNaggedForUpdate());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("New Version Available", shadowOf(dialog).getTitle().toString());
    }

    @Test
    public void aTooOldVersionMustUpgradeOrExit() throws Exception {
        // Raising OldestVersion to 2 turns the optional update offer into a required one.
        data.put("OldestVersion", 2);
        ShadowAlertDialog.reset();
        HomeActivity home = home("carol@example.com", "freedom3");
        idleUntil(() -> app().isNaggedForUpdate());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("New Version Required", shadowOf(dialog).getTitle().toString());
        // Declining the required update sets the exit flag and finishes the home screen.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertTrue(app().isExitApp());
        assertTrue(home.isFinishing());
    }

    @Test
    public void menuAndButtonsOpenTheirScreens() throws Exception {
        // eve is used because the no-bookings buttons clicked below are shown only for a user with
        // no bookings.
        HomeActivity home = home("eve@example.com", "freedom5");
        assertTrue(shadowOf(home).clickMenuItem(R.id.action_my_account));
        next(home, MyAccountActivity.class);
        assertTrue(shadowOf(home).clickMenuItem(R.id.action_contact_freedom));
        next(home, ContactFreedomActivity.class);
        assertTrue(shadowOf(home).clickMenuItem(R.id.action_settings));
        next(home, SettingsActivity.class);
        home.findViewById(R.id.btnNoBookingsContactFreedom).performClick();
        next(home, ContactFreedomActivity.class);
        home.findViewById(R.id.btnNoBookingsGotoWebsite).performClick();
        assertEquals("https://www.travel-portal.example/", websiteOpened());
        home.findViewById(R.id.btnHomeMakeBooking).performClick();
        String url = websiteOpened();
        // The booking link carries a login reference after "loginref=" and ends with the logged-in
        // account's email.
        assertTrue(url, url.startsWith("https://login.travel-portal.example/?loginref=") && url.endsWith("&account=eve@example.com"));
    }
}
