/*
 * Drives the background sync service one timer pass at a time and checks what its uploads and
 * fetches leave in the app database and in the server's data. The service is built from the intent
 * the home screen sends, and each pass calls its private work method by reflection instead of
 * waiting for a timer.
 */
package com.pelriza.FreedomApp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.pelriza.FreedomApp.Model.Chat;

import java.lang.reflect.Method;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class SyncTest extends AppTestBase {

    /** One pass of the service's timer. */
    private void pass(BackgroundService service) throws Exception {
        // setAccessible is required to invoke the private method; an exception thrown inside the
        // pass surfaces wrapped in InvocationTargetException.
        Method work = BackgroundService.class.getDeclaredMethod("doServiceWork");
        work.setAccessible(true);
        work.invoke(service);
    }

    private BackgroundService startedByHome() throws Exception {
        home("alice@example.com", "freedom1");
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(BackgroundService.class.getName(), started.getComponent().getClassName());
        // Runs onCreate and onStartCommand on a service made from the intent the home screen
        // actually sent.
        return Robolectric.buildService(BackgroundService.class, started).create().startCommand(0, 1).get();
    }

    private int count(String list, String key, int value) throws Exception {
        int n = 0;
        JSONArray a = data.getJSONArray(list);
        // Counts rows of the named server list whose integer key equals value.
        for (int i = 0; i < a.length(); i++) n += a.getJSONObject(i).getInt(key) == value ? 1 : 0;
        return n;
    }

    @Test
    public void pendingAttendanceIsPostedAndClearedEvenWhenRefused() throws Exception {
        BackgroundService service = startedByHome();
        DatabaseHelper db = app().getDb();
        db.SetBookingParticipation("REGULAR", 7002, 102, 5001, 0, 2, 9001, 0, 0, 0, 0, 1);
        db.SetBookingParticipation("REGULAR", 7012, 101, 5002, 0, 2, 9011, 0, 0, 0, 1, 1);
        // One pass must empty the upload queue, including the row the server refuses for its
        // locked booking, whose server rows stay at six.
        pass(service);
        assertEquals(0, db.GetBookingParticipantActivitiesNeedUploading().size());
        assertEquals("Flamenco added for Bob", 5, count("Participation", "BookingParticipantID", 7002));
        assertEquals("the locked booking keeps its row", 6, count("Participation", "BookingParticipantID", 7012));
    }

    @Test
    public void anyOtherAnswerOrNoAnswerKeepsAttendanceForTheNextPass() throws Exception {
        BackgroundService service = startedByHome();
        DatabaseHelper db = app().getDb();
        db.SetBookingParticipation("REGULAR", 7002, 102, 5001, 0, 2, 9001, 0, 0, 0, 0, 1);
        // A wrong auth key draws a 401, so the row stays queued and the app still counts as
        // online.
        app().setAuthKey("stale");
        pass(service);
        assertEquals("401 keeps it", 1, db.GetBookingParticipantActivitiesNeedUploading().size());
        assertTrue(app().isOnline());
        // With the server stopped there is no answer, so the row stays queued and the app marks
        // itself offline.
        server.stop();
        pass(service);
        assertEquals(1, db.GetBookingParticipantActivitiesNeedUploading().size());
        assertFalse("no answer means offline", app().isOnline());
        server.start(stubs.FreedomRestService.DEFAULT_PORT);
    }

    @Test
    public void aPendingChatMessageIsPostedOnce() throws Exception {
        BackgroundService service = startedByHome();
        Chat chat = new Chat();
        chat.setBookingID(5001);
        chat.setUserID(101);
        chat.setMessage("See you all in Zürich on Friday");
        app().getDb().InsertChat(chat);
        pass(service);
        // A second pass must not post the message again, which the count of four rows for the
        // booking checks.
        pass(service);
        assertEquals(0, app().getDb().GetChatNeedUploading().size());
        assertEquals(4, count("Chat", "BookingID", 5001));
        JSONArray stored = data.getJSONArray("Chat");
        assertEquals("See you all in Zürich on Friday", stored.getJSONObject(stored.length() - 1).getString("Message"));
    }

    @Test
    public void newChatIsFetchedWhileChatIsOpenAndAnnounced() throws Exception {
        BackgroundService service = startedByHome();
        // The flag is static, so it is reset in finally to keep it from leaking into later tests.
        BackgroundService.setCheckForChatMessages(true);
        // Added straight to the server's data with ChatID 9, so only a fetch by the pass can bring
        // it into the app database.
        data.getJSONArray("Chat").put(new JSONObject().put("ChatID", 9).put("BookingID", 5001).put("UserID", 102)
                .put("Message", "Flights booked!").put("PostDate", "/Date(1765000300000+0000)/"));
        try {
            pass(service);
        } finally {
            BackgroundService.setCheckForChatMessages(false);
        }
        assertEquals(9, app().getDb().GetHighestChatID(5001));
        assertEquals(4, app().getDb().GetChatList(5001, 50).size());
        boolean announced = false;
        for (Intent i : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            announced |= BackgroundService.NEW_DATA_INTENT_NAME.equals(i.getAction()) && "CHAT".equals(i.getStringExtra("NEWDATA_TYPE"));
        }
        assertTrue(announced);
        // idle lets the screen-off broadcast be delivered, after which the service must have been
        // stopped.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        idle();
        assertEquals(BackgroundService.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService().getComponent().getClassName());
    }
}
