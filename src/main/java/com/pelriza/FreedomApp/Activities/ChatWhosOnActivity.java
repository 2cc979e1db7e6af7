/*
 * Lists the users in the selected booking's chat, read once from the local database when the
 * screen is created. The list is not refreshed while the screen stays open.
 */
package com.pelriza.FreedomApp.Activities;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.ListView;

import com.pelriza.FreedomApp.Adapters.ChatWhoRowAdapter;
import com.pelriza.FreedomApp.DatabaseHelper;
import com.pelriza.FreedomApp.MyApp;
import com.pelriza.FreedomApp.R;

public class ChatWhosOnActivity extends AppCompatActivity
{
    private MyApp app;
    private DatabaseHelper db;
    private ListView lvwChatWhosOn;
    private ChatWhoRowAdapter chatWhoRowAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat_whos_on);
        setTitle("Chat - Who's On");
        app = (MyApp)getApplication();
        if (app.getUserId() == 0)
            app.setFallbackToLogin(true);
        // This login check matches ChatActivity, and the return skips setup for a finishing
        // activity.
        if (app.isFallbackToLogin())
        {
            finish();
            return;
        }
        db = app.getDb();
        lvwChatWhosOn = (ListView)findViewById(R.id.lvwChatWhosOn);
        // Uses the same database query that ChatActivity uses for its people count, so the two
        // screens agree.
        chatWhoRowAdapter = new ChatWhoRowAdapter(this, db.GetUsersInChatForBooking(app.getSelectedBooking().getBookingID()));
        lvwChatWhosOn.setAdapter(chatWhoRowAdapter);
    }
}
