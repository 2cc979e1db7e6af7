/*
 * Tests the rules under the screens directly: DatabaseHelper storage, Utils date conversion,
 * PaymentDue and Booking derived values, and the app's online flag. Small builders make Chat,
 * mobile-preference and participant JSON for booking 5001. The checks cover refreshes that keep
 * local rows still to upload, upserts that replace a stored row, WCF date strings that round-trip
 * without the offset being added again, owed amounts that never go below zero, and online changes
 * that broadcast only when the state flips.
 */
package com.pelriza.FreedomApp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.pelriza.FreedomApp.Model.Booking;
import com.pelriza.FreedomApp.Model.BookingParticipant;
import com.pelriza.FreedomApp.Model.BookingParticipantActivity;
import com.pelriza.FreedomApp.Model.Chat;
import com.pelriza.FreedomApp.Model.MobilePreferences;
import com.pelriza.FreedomApp.Model.PaymentDue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** The storage, date, money and online rules that the jobs rest on. */
public class RulesTest extends AppTestBase {

    private static Chat chat(int chatId, int userId, long postDate, String message) throws JSONException {
        // PostDate goes through DateToWCFJSON so the Chat constructor parses it as it would server
        // data.
        return new Chat(new JSONObject().put("ChatID", chatId).put("BookingID", 5001).put("UserID", userId)
                .put("Message", message).put("PostDate", Utils.DateToWCFJSON(new Date(postDate))));
    }

    private static JSONObject prefs(int shareEmail, int sharePhone) throws JSONException {
        // Preferences for user 101 on booking 5001, with both share flags given as ints.
        return new JSONObject().put("UserID", 101).put("BookingID", 5001).put("ShareEmail", shareEmail).put("SharePhone", sharePhone);
    }

    private static BookingParticipant participant(int id, int userId, int slot, JSONObject prefs) throws JSONException {
        // putOpt leaves AttendeeMobilePreferences out when prefs is null, giving a participant
        // with no preferences.
        return new BookingParticipant(new JSONObject().put("BookingParticipantID", id).put("BookingID", 5001).put("UserID", userId)
                .put("SlotID", slot).put("SpecialPerson", 0).put("Cancelled", 0).putOpt("AttendeeMobilePreferences", prefs));
    }

    private static String messages(List<Chat> list) {
        List<String> texts = new ArrayList<>();
        // The expected strings below rely on Chat.toString returning the message text.
        for (Chat c : list) texts.add(c.toString());
        return String.join(",", texts);
    }

    @Test
    public void refreshesKeepChatAndPreferencesStillToUpload() throws Exception {
        DatabaseHelper db = app().getDb();
        // Two chats as from the server; chat 2 will be missing from the next refresh.
        db.InsertChatList(Arrays.asList(chat(1, 0, 1000, "Welcome"), chat(2, 102, 2000, "Removed")));
        Chat mine = new Chat();
        mine.setBookingID(5001);
        mine.setUserID(101);
        mine.setMessage("Mine");
        db.InsertChat(mine);
        // The refresh drops chat 2, adds chat 3 and brings back the user's own message as chat 4,
        // with the same post date as the local copy.
        db.RefreshChatList(Arrays.asList(chat(1, 0, 1000, "Welcome"), chat(3, 102, 3000, "New"),
                chat(4, 101, mine.getPostDate().getTime(), "Mine")), 5001);
        // "Mine" appears once, not as both the server copy and the local copy.
        assertEquals("Welcome,New,Mine", messages(db.GetChatList(5001, 50)));
        // The local copy keeps its upload flag after the server's copy arrives.
        assertEquals("the unsent copy is kept", 1, db.GetChatNeedUploading().size());

        db.RefreshMobilePreferences(new MobilePreferences(prefs(1, 1)));
        MobilePreferences changed = new MobilePreferences(prefs(1, 0));
        changed.setNeedsUploading(1);
        // The local change (email shared, phone not) is stored and marked as needing upload.
        db.RefreshMobilePreferences(changed, true);
        db.RefreshMobilePreferences(new MobilePreferences(prefs(0, 1)));
        db.RefreshSelectedBookingParticipants(Arrays.asList(participant(7001, 101, 1, prefs(0, 1))));
        // Neither a server refresh nor a participant refresh with other values replaces a row
        // still waiting to upload.
        MobilePreferences kept = db.GetMobilePreferences(5001, 101);
        assertEquals(1, kept.getShareEmail());
        assertEquals(0, kept.getSharePhone());
        assertEquals(1, kept.getNeedsUploading());

        // Saved with the second argument true and NeedsUploading left unset, this copy is no
        // longer pending, so the next participant refresh can replace it.
        db.RefreshMobilePreferences(new MobilePreferences(prefs(1, 0)), true);   // the uploaded copy
        db.RefreshSelectedBookingParticipants(Arrays.asList(participant(7001, 101, 1, prefs(0, 1))));
        assertEquals("once uploaded the server's copy is taken", 0, db.GetMobilePreferences(5001, 101).getShareEmail());
    }

    @Test
    public void upsertsChangeTheStoredRowAndOpenPlacesComeOnlyWhenAsked() throws Exception {
        DatabaseHelper db = app().getDb();
        // The three calls share participant 7002 on booking 5001: the second differs from the
        // first in one argument and must replace its row, the third is an ADDITIONAL row.
        db.SetBookingParticipation("REGULAR", 7002, 102, 5001, 0, 2, 9001, 0, 0, 0, 0, 1);
        db.SetBookingParticipation("REGULAR", 7002, 102, 5001, 0, 2, 9001, 0, 0, 0, 1, 1);
        db.SetBookingParticipation("ADDITIONAL", 7002, 102, 5001, 0, 2, 0, 9201, 0, 0, 0, 1);
        db.CloseDB();
        List<BookingParticipantActivity> pending = db.GetBookingParticipantActivitiesNeedUploading();
        // Two rows are pending, not three, so the repeated REGULAR call updated its row instead of
        // adding one.
        assertEquals(2, pending.size());
        assertEquals(1, pending.get(0).getToDelete());

        PaymentDue payment = new PaymentDue(new JSONObject().put("BookingID", 5001).put("UserID", 102).put("SlotID", 2)
                .put("DueDate", "/Date(1765000000000+0000)/").put("BalancePaid", 0).put("ProvisionalPayment", 0)
                .put("ActivitiesCost", 40.0).put("AccommodationCost", 300.0).put("AmountPaid", 100.0).put("TotalCost", 340.0));
        // Inserted at £100.00 paid, then updated for the same booking and user at £340.00 paid:
        // one row remains, owing nothing.
        db.InsertOrUpdatePaymentDue(payment);
        payment.setAmountPaid(340.0);
        db.InsertOrUpdatePaymentDue(payment);
        assertEquals(1, db.GetPaymentsDue(5001).size());
        assertEquals(0.0, db.GetPaymentDueByBookingAndUserID(5001, 102).getAmountOwed(), 0.001);

        // Participant 7003 has user 0, an open place.
        db.RefreshSelectedBookingParticipants(Arrays.asList(participant(7001, 101, 1, null), participant(7003, 0, 3, null)));
        // false leaves open places out; true includes them.
        assertEquals(1, db.GetBookingParticipantsByBookingID(5001, false).size());
        List<BookingParticipant> all = db.GetBookingParticipantsByBookingID(5001, true);
        assertEquals(2, all.size());
        assertEquals("not cancelled", 0, all.get(0).getCancelled());
        assertNull("an open place has no user", all.get(1).getUser());
    }

    @Test
    public void wcfDatesRoundTripAndTheOffsetIsNotAddedAgain() {
        Date early = new Date(-1741330767890L);
        // A time before 1970 (negative millis) must survive the conversion out to WCF form and
        // back.
        assertEquals(early, Utils.WCFJSONToDate(Utils.DateToWCFJSON(early)));
        // The millis in a WCF string are already absolute, so the "+0100" suffix must not shift
        // the result.
        assertEquals(1500000000000L, Utils.WCFJSONToDate("/Date(1500000000000+0100)/").getTime());
        TimeZone zone = TimeZone.getDefault();
        // The calendar is built after the default zone changes, so 20:00 on 18 December is Tokyo
        // time and must still print as that local day.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Tokyo"));
        try {
            assertEquals("18/12/2026", Utils.DateToLocalString(new GregorianCalendar(2026, Calendar.DECEMBER, 18, 20, 0).getTime()));
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    @Test
    public void owedAmountsAndBookingFlags() {
        PaymentDue payment = new PaymentDue();
        payment.setTotalCost(100.0);
        payment.setAmountPaid(40.0);
        // 100.0 − 40.0 = 60.0 owed; paying 120.0 would give −20.0, which is clamped to 0.
        assertEquals(60.0, payment.getAmountOwed(), 0.001);
        payment.setAmountPaid(120.0);
        assertEquals("an overpayment owes nothing", 0.0, payment.getAmountOwed(), 0.001);

        Booking booking = new Booking();
        booking.setBalancePaid(1);
        // BalancePaid 1 locks the booking; tickets also need ItinerarySent, and BalancePaid 2
        // counts as neither locked nor ticketed.
        assertTrue(booking.isLocked());
        assertFalse("no itinerary yet", booking.isTicketsAvailable());
        booking.setItinerarySent(1);
        assertTrue(booking.isTicketsAvailable());
        booking.setBalancePaid(2);
        assertFalse(booking.isLocked());
        assertFalse(booking.isTicketsAvailable());
    }

    private static long networkBroadcasts() {
        // Counts only broadcasts with the app's network-change action among all those Robolectric
        // recorded.
        return shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
                .filter(i -> MyApp.NETWORK_STATE_CHANGE_INTENT_NAME.equals(i.getAction())).count();
    }

    @Test
    public void anyAnswerBelow500MeansOnline() {
        // 404 still counts as online because the server answered; the flag changed, so one
        // broadcast is sent.
        app().setOnlineByStatusCode(404);
        assertTrue(app().isOnline());
        assertEquals(1, networkBroadcasts());
        app().setOnlineByStatusCode(200);
        // 200 leaves the state online, so the count stays at one.
        assertEquals("no change, no broadcast", 1, networkBroadcasts());
        app().setOnlineByStatusCode(503);
        assertFalse(app().isOnline());
        app().setOnlineByStatusCode(200);
        // 0, used when nothing answered, is below 500 yet still means offline.
        app().setOnlineByStatusCode(0);
        assertFalse("no answer at all", app().isOnline());
    }
}
