/*
 * Exercises the chat screen of booking 5001 against the service's chat list held in data, which
 * the service updates as messages are posted. The helper opens Chat from Home and waits for a
 * given number of listed messages. The tests cover the welcome dialog, posting and its guards
 * against blank text and lost network, loading older messages on request, and the list of who is
 * in the chat.
 */
package com.pelriza.FreedomApp;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.pelriza.FreedomApp.Activities.ChatActivity;
import com.pelriza.FreedomApp.Activities.ChatWhosOnActivity;
import com.pelriza.FreedomApp.Activities.HomeActivity;
import com.pelriza.FreedomApp.Model.User;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class ChatTest extends AppTestBase {

    /**
     * Kept as a field so a test can open Chat a second time from the same Home.
     */
    private HomeActivity home;

    private ChatActivity chat(int messages) throws Exception {
        home = home("alice@example.com", "freedom1");
        select(home, 5001);
        home.findViewById(R.id.btnChat).performClick();
        // Chat is started after asynchronous work; peek waits for the start without taking the
        // intent, so next() can still read it.
        idleUntil(() -> shadowOf(home).peekNextStartedActivity() != null);
        ChatActivity chat = next(home, ChatActivity.class);
        ListView list = chat.findViewById(R.id.lvwChatList);
        idleUntil(() -> list.getAdapter().getCount() == messages);
        return chat;
    }

    private int serverMessages() throws Exception {
        // Counts every message the service holds; it grows only when the app posts one.
        return data.getJSONArray("Chat").length();
    }

    @Test
    public void messagesAreListedAndSent() throws Exception {
        ChatActivity chat = chat(3);
        AlertDialog welcome = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(chat.getString(R.string.chat_welcome), shadowOf(welcome).getMessage().toString());
        welcome.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("1 person in chat", ((TextView) chat.findViewById(R.id.tvChatPeopleOn)).getText().toString());
        ListView list = chat.findViewById(R.id.lvwChatList);
        View freedom = list.getAdapter().getView(0, null, list);
        assertEquals("Freedom:", ((TextView) freedom.findViewById(R.id.tvChatWho)).getText().toString());
        assertEquals("Bob Baker:", ((TextView) list.getAdapter().getView(2, null, list).findViewById(R.id.tvChatWho)).getText().toString());

        EditText message = chat.findViewById(R.id.txtNewMessage);
        // A blank message is sent first. The service ends with 5 messages, and the real post sits
        // at index 4. So it held 4 before, and only the real post reached it.
        message.setText("   ");
        chat.findViewById(R.id.btnSendChatMessage).performClick();
        message.setText("Flights to Málaga are booked");
        chat.findViewById(R.id.btnSendChatMessage).performClick();
        idleUntil(() -> list.getAdapter().getCount() == 4);
        assertEquals("Flights to Málaga are booked", list.getAdapter().getItem(3).toString());
        // The box is cleared after a successful send.
        assertEquals("", message.getText().toString());
        assertEquals("only the real message reached the service", 5, serverMessages());
        assertEquals("Flights to Málaga are booked", data.getJSONArray("Chat").getJSONObject(4).getString("Message"));

        ConnectivityManager cm = (ConnectivityManager) chat.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network the app shows a toast and posts nothing, so the service count
        // stays at 5.
        shadowOf(cm).setActiveNetworkInfo(null);
        message.setText("Hello?");
        chat.findViewById(R.id.btnSendChatMessage).performClick();
        assertEquals("No internet", ShadowToast.getTextOfLatestToast());
        assertEquals(5, serverMessages());
    }

    @Test
    public void theWelcomeShowsOnceAndOlderMessagesLoadOnRequest() throws Exception {
        // Adds 57 messages, ids 10 to 66, a minute apart. With the 3 already listed the booking
        // has 60. The screen first lists 50, and one press of load older brings the count to 60.
        for (int i = 10; i < 67; i++) {
            data.getJSONArray("Chat").put(new JSONObject().put("ChatID", i).put("BookingID", 5001).put("UserID", 0)
                    .put("Message", "News " + i).put("PostDate", "/Date(" + (1765001000000L + i * 60000L) + "+0000)/"));
        }
        ChatActivity chat = chat(50);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // Clears the dialogs remembered so far, so the null check below sees only what the second
        // visit shows.
        ShadowAlertDialog.reset();
        chat.findViewById(R.id.btnChatLoadOlderMessages).performClick();
        assertEquals(60, ((ListView) chat.findViewById(R.id.lvwChatList)).getAdapter().getCount());
        home.findViewById(R.id.btnChat).performClick();
        idleUntil(() -> shadowOf(home).peekNextStartedActivity() != null);
        next(home, ChatActivity.class);
        // No dialog on the second visit, so the app remembers the welcome was already shown.
        assertEquals(null, ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void whosInTheChatListsItsPeople() throws Exception {
        ChatActivity chat = chat(3);
        chat.findViewById(R.id.tvChatPeopleOn).performClick();
        ChatWhosOnActivity who = next(chat, ChatWhosOnActivity.class);
        ListView list = who.findViewById(R.id.lvwChatWhosOn);
        assertEquals("only those who have shared preferences", 1, list.getAdapter().getCount());
        // The one person listed is user 102, not the logged-in user 101.
        assertEquals(102, ((User) list.getAdapter().getItem(0)).getUserID());
        View bob = list.getAdapter().getView(0, null, list);
        // This text view is the one ChatWhoRowAdapter fills with getFullName.
        assertEquals("Bob Baker", ((TextView) bob.findViewById(R.id.tvChatWhoName)).getText().toString());
    }
}
