/*
 * Shows the chat for the selected booking, with the local database as the source of the list on
 * screen and a REST service as the source of new data. onCreate reads cached messages first and
 * then asks the service for the full list. RestTask responses come back as local broadcasts tagged
 * with INTENT_ACTION, and one receiver routes them by function name (list, post, profile picture).
 * getChatListFromDB rebuilds the shared chatList that the adapter displays, and it also starts
 * profile-picture downloads. Both receivers and the background chat polling are switched on in
 * onResume and off in onPause, so they only run while the screen is in front.
 */
package com.pelriza.FreedomApp.Activities;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.pelriza.FreedomApp.Adapters.ChatRowAdapter;
import com.pelriza.FreedomApp.BackgroundService;
import com.pelriza.FreedomApp.DatabaseHelper;
import com.pelriza.FreedomApp.Model.Chat;
import com.pelriza.FreedomApp.Model.ProfilePic;
import com.pelriza.FreedomApp.MyApp;
import com.pelriza.FreedomApp.R;
import com.pelriza.FreedomApp.RestTask;
import com.pelriza.FreedomApp.Utils;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChatActivity extends AppCompatActivity
{
    /**
     * Every RestTask started here is given this action, and the local receiver filters on the same
     * string; if the two differ, REST responses never reach the receiver.
     */
    private static final String INTENT_ACTION = "com.pelriza.FreedomApp.Activities.ChatActivity";

    private MyApp app;
    private DatabaseHelper db;
    private TextView tvChatPeopleOn;
    private EditText txtNewMessage;
    private ListView lvwChatList;
    private Button btnChatLoadOlderMessages;
    private ChatRowAdapter chatAdapter;
    private List<Chat> chatList = new ArrayList<Chat>();
    private RestTask chatListTask;
    private RestTask chatPostTask;
    private RestTask downloadPicTask;
    /**
     * Largest number of messages read from the database. Each tap on "load older" adds
     * msgIncrement, so the limit goes 50, 100, 150 and so on.
     */
    private int msgLimit = 50;
    private int msgIncrement = 50;

    /**
     * Shows the "load older" button only while the top row is visible.
     */
    private AbsListView.OnScrollListener scrollListener = new AbsListView.OnScrollListener()
    {
        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
        {
            if (firstVisibleItem == 0)
            {
                // A list filled up to the limit may have older messages behind it. For example,
                // with a limit of 50 and 50 rows the button is shown; with 30 rows everything is
                // already loaded, so it is hidden.
                if (chatList.size() >= msgLimit)
                    btnChatLoadOlderMessages.setVisibility(View.VISIBLE);
                else
                    btnChatLoadOlderMessages.setVisibility(View.GONE);
            }
            else
                btnChatLoadOlderMessages.setVisibility(View.GONE);
        }

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {

        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat);
        setTitle("Chat");
        app = (MyApp)getApplication();
        // A user id of 0 means nobody is logged in, so the same fallback path is used as for
        // expired credentials.
        if (app.getUserId() == 0)
            app.setFallbackToLogin(true);
        if (app.isFallbackToLogin())
        {
            finish();
            // The return stops the view and database setup from running for a finishing activity.
            return;
        }
        db = app.getDb();
        txtNewMessage = (EditText)findViewById(R.id.txtNewMessage);
        tvChatPeopleOn = (TextView)findViewById(R.id.tvChatPeopleOn);
        btnChatLoadOlderMessages = (Button)findViewById(R.id.btnChatLoadOlderMessages);
        // This must run before getChatListFromDB, because that method calls notifyDataSetChanged
        // on chatAdapter.
        SetupChat();
        // Cached messages are shown at once, before the network call replies.
        getChatListFromDB();
        // The dialog cannot be cancelled, so the flag is only saved once OK is tapped; until then
        // the welcome shows on every visit.
        if (!app.getSharedPref().getBoolean("ShowedChatWelcome", false))
        {
            String welcome = getString(R.string.chat_welcome);
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
            alertDialogBuilder.setTitle("Chat");
            alertDialogBuilder.setMessage(welcome).setCancelable(false).setPositiveButton("OK",
                    new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog,int id)
                        {
                            SharedPreferences.Editor editor = app.getSharedPref().edit();
                            editor.putBoolean("ShowedChatWelcome", true);
                            editor.commit();
                        }
                    }
            );
            alertDialogBuilder.create().show();
        }
        if (Utils.IsDataEnabled())
        {
            chatListTask = new RestTask(this, INTENT_ACTION, "GET", "LIST_CHAT_MESSAGES");
            // The path carries the user id, auth key and booking id. The reply arrives in receiver
            // under "LIST_CHAT_MESSAGES".
            chatListTask.execute("User/"+app.getUserId()+"/"+app.getAuthKey()+"/Booking/"+app.getSelectedBooking().getBookingID()+"/Chat");
        }
        // Resizes the layout so the message box stays above the soft keyboard.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
    }

    private void SetupChat()
    {
        lvwChatList = (ListView)findViewById(R.id.lvwChatList);
        chatAdapter = new ChatRowAdapter(this, chatList);
        lvwChatList.setAdapter(chatAdapter);
        lvwChatList.setOnScrollListener(scrollListener);
    }

    /**
     * Text that is empty or only whitespace is ignored without any message. A sent message is not
     * added to the list here; it only appears when the service echoes it back in the
     * POST_CHAT_MESSAGE response.
     */
    public void btnSendChatMessage_Click(View v)
    {
        if (Utils.IsDataEnabled())
        {
            Chat ch;
            if (txtNewMessage.getText().toString().trim().length() > 0)
            {
                ch = new Chat();
                // Chat id 0 and the local post date are sent; the server's reply supplies the
                // values that are stored.
                ch.setChatID(0);
                ch.setUserID(app.getUserId());
                ch.setBookingID(app.getSelectedBooking().getBookingID());
                ch.setPostDate(new Date());
                ch.setMessage(txtNewMessage.getText().toString().trim());
                chatPostTask = new RestTask(this, INTENT_ACTION, "POST", "POST_CHAT_MESSAGE", ch.toRestJSON());
                chatPostTask.execute("User/" + app.getUserId() + "/" + app.getAuthKey() + "/Booking/" + app.getSelectedBooking().getBookingID() + "/Chat");
            }
        }
        else
            Toast.makeText(getApplicationContext(), "No internet", Toast.LENGTH_SHORT).show();
    }

    /**
     * Raises the read limit by one step and rebuilds the list from the database, then scrolls to
     * the top where the older rows now sit.
     */
    public void btnChatLoadOlderMessages_Click(View v)
    {
        btnChatLoadOlderMessages.setVisibility(View.GONE);
        msgLimit = msgLimit + msgIncrement;
        getChatListFromDB();
        lvwChatList.smoothScrollToPosition(0);
    }

    public void tvChatPeopleOn_Click(View v)
    {
        startActivity(new Intent(getBaseContext(), ChatWhosOnActivity.class));
    }

    @Override
    public void onResume()
    {
        Log.d("Freedom.Chat", "onResume");
        // The fallback flag may have been set elsewhere, for example by a 401 in another activity.
        // Registration below still runs, and onPause undoes it.
        if (app.isFallbackToLogin())
            finish();
        super.onResume();
        // Tells BackgroundService to look for chat messages only while this screen is visible;
        // onPause turns this off again.
        BackgroundService.setCheckForChatMessages(true);
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, new IntentFilter(INTENT_ACTION));
        registerReceiver(backgroundServiceReceiver, new IntentFilter(BackgroundService.NEW_DATA_INTENT_NAME));
    }

    @Override
    public void onPause()
    {
        Log.d("Freedom.Chat", "onPause");
        super.onPause();
        BackgroundService.setCheckForChatMessages(false);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
        unregisterReceiver(backgroundServiceReceiver);
    }

    /**
     * Handles every REST reply sent to INTENT_ACTION. It first updates the app's online state from
     * the status code, then acts on the function name.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String function = intent.getStringExtra("RESTCALL_FUNCTION");
            String respMsg = intent.getStringExtra("RESTCALL_RESPONSE");
            int statusCode = intent.getIntExtra("RESTCALL_STATUSCODE", 0);
            boolean dataChanged = false;
            Log.d("Freedom", "REST response ChatActivity received " + respMsg);
            app.setOnlineByStatusCode(statusCode);
            if (function.equals("POST_CHAT_MESSAGE"))
            {
                switch (statusCode)
                {
                    case HttpURLConnection.HTTP_OK:
                        Log.d("Freedom", "chat message posted");
                        try
                        {
                            // "BIG_DATA" means the payload was held in the app's temp data, keyed
                            // by function name, instead of in the intent. It is read and then
                            // removed so it is not reused.
                            if ("BIG_DATA".equals(respMsg))
                            {
                                respMsg = MyApp.getInstance().getTempData(function).toString();
                                MyApp.getInstance().removeTempData(function);
                            }
                            if (respMsg == null)
                                Log.e("Freedom", "onReceive respMsg is null");
                            else
                            {
                                JSONObject jmessage = new JSONObject(respMsg);
                                Chat ci = new Chat(jmessage);
                                // The message is stored before it is shown, so a later reload from
                                // the database still contains it.
                                db.InsertChat(ci);
                                // A user record is attached only for a positive user id.
                                if (ci.getUserID() > 0)
                                    ci.setUser(db.GetUser(ci.getUserID()));
                                // The posted message goes on the end of the list, even if that
                                // takes the list past msgLimit; the next reload trims it back.
                                chatList.add(ci);
                                txtNewMessage.setText("");
                                txtNewMessage.clearFocus();
                                View view = txtNewMessage.getRootView();
                                if (view != null)
                                    ((InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(view.getWindowToken(), 0);
                                chatAdapter.notifyDataSetChanged();
                            }
                        }
                        catch (JSONException e)
                        {
                            Log.e("Freedom", e.toString());
                        }
                        break;
                    // Expired credentials set the app-wide fallback flag. Other activities check
                    // that flag in onCreate and onResume and close too.
                    case HttpURLConnection.HTTP_UNAUTHORIZED:
                        Toast.makeText(getApplicationContext(), "Your login credentials have expired", Toast.LENGTH_SHORT).show();
                        app.setFallbackToLogin(true);
                        finish();
                        break;
                    default:
                        Toast.makeText(getApplicationContext(), "Service unavailable, please try later", Toast.LENGTH_SHORT).show();
                }
            }
            if (function.equals("LIST_CHAT_MESSAGES"))
            {
                switch (statusCode)
                {
                    case HttpURLConnection.HTTP_OK:
                        Log.d("Freedom", "got chat list");
                        try
                        {
                            JSONArray jarray = new JSONArray(respMsg);
                            List<Chat> allChat = Chat.GetChatListFromJSONArray(jarray);
                            Log.d("Freedom", "got " + allChat.size() + " chat messages from service");
                            // The service list replaces the stored messages for this booking.
                            // Reading back from the database then applies msgLimit and attaches
                            // users, so the screen matches the database.
                            db.RefreshChatList(allChat, app.getSelectedBooking().getBookingID());
                            getChatListFromDB();
                        }
                        catch (JSONException e)
                        {
                            Log.e("Freedom", e.toString());
                        }
                        break;
                    case HttpURLConnection.HTTP_UNAUTHORIZED:
                        Toast.makeText(getApplicationContext(), "Your login credentials have expired", Toast.LENGTH_SHORT).show();
                        app.setFallbackToLogin(true);
                        finish();
                        break;
                    default:
                        Toast.makeText(getApplicationContext(), "Service unavailable, please try later", Toast.LENGTH_SHORT).show();
                }
            }
            if (function.equals("DOWNLOAD_PROFILE_PIC"))
            {
                switch (statusCode)
                {
                    case HttpURLConnection.HTTP_OK:
                        try
                        {
                            JSONObject jobj = new JSONObject(respMsg);
                            ProfilePic pic = new ProfilePic(jobj);
                            // Guard against near-empty image data being returned.
                            if (pic.getImageRawData().length > 134)
                            {
                                Log.d("Freedom", "got profilepic for user " + pic.getUserID());
                                // Save to database
                                db.RefreshUserProfilePic(pic.getUserID(), pic.getImageRawData(), pic.getSyncedDate());
                                // Set in list as well
                                for (Chat ci : chatList)
                                {
                                    if (ci.getUser() != null)
                                    {
                                        if (ci.getUserID() == pic.getUserID())
                                        {
                                            ci.getUser().setProfilePic(pic);
                                            dataChanged = true;
                                        }
                                    }
                                }
                                // Refresh data onscreen
                                if (dataChanged)
                                    chatAdapter.notifyDataSetChanged();
                            }
                            else
                            {
                                Log.d("Freedom", "empty profilepic for user " + pic.getUserID());
                            }
                        }
                        catch (JSONException e)
                        {
                            Log.e("Freedom", e.toString());
                        }
                        break;
                    case HttpURLConnection.HTTP_UNAUTHORIZED:
                        Toast.makeText(getApplicationContext(), "Your login credentials have expired", Toast.LENGTH_SHORT).show();
                        app.setFallbackToLogin(true);
                        finish();
                        break;
                    // Other status codes for picture downloads are dropped without a toast.
                    default:
                }
            }

        }
    };

    /**
     * BackgroundService broadcasts new data. Only the "CHAT" type triggers a reload from the
     * database here.
     */
    private BroadcastReceiver backgroundServiceReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String dataType = intent.getStringExtra("NEWDATA_TYPE");
            if (dataType.equals("CHAT"))
            {
                // The background task got some new chat data, update screen
                getChatListFromDB();
            }
        }
    };

    /**
     * Rebuilds the screen from the database: the people count in the header, up to msgLimit
     * messages, and profile-picture requests for their authors.
     */
    private void getChatListFromDB()
    {
        Log.d("Freedom.Chat", "reading chat list from local db");
        int numberOfUsersInChat = db.GetUsersInChatForBooking(app.getSelectedBooking().getBookingID()).size();
        // The current user should always be counted, so 0 is shown as 1. For example, 0 gives "1
        // person in chat" and 3 gives "3 people in chat".
        if (numberOfUsersInChat == 0)
        {
            Log.w("Freedom.Chat", "got 0 users in chat, should at least count self.");
            numberOfUsersInChat = 1;
        }
        if (numberOfUsersInChat == 1)
            tvChatPeopleOn.setText(numberOfUsersInChat + " person in chat");
        else
            tvChatPeopleOn.setText(numberOfUsersInChat + " people in chat");

        List<Chat> chatFromDb = db.GetChatList(app.getSelectedBooking().getBookingID(), msgLimit);
        if ( chatFromDb != null)
            Log.d("Freedom.Chat", "got chat list of size " + chatFromDb.size());
        // The list is cleared and refilled in place, because the adapter holds this same list
        // object; assigning a new list would leave the adapter showing the old one.
        chatList.clear();
        // Holds the user ids already checked during this pass, so each author triggers at most one
        // picture request per reload, however many messages they wrote.
        List<Integer> alreadyInChatList = new ArrayList<>();
        for (Chat ci : chatFromDb)
        {
            chatList.add(ci);
            if (ci.getUser() != null)
            {
                // Get the profilepic for the users of the chats if we don't have it already, or if it's older than a month.
                if (ci.getUserID() > 0)
                {
                    if (!alreadyInChatList.contains(ci.getUserID()))
                    {
                        alreadyInChatList.add(ci.getUserID());
                        // A download is started when the user has no picture or when its sync date
                        // is older than Utils.OneMonthAgo(). The reply is handled under
                        // "DOWNLOAD_PROFILE_PIC".
                        if (ci.getUser().getProfilePic() == null || ci.getUser().getProfilePic().getSyncedDate().getTime() < Utils.OneMonthAgo().getTime())
                        {
                            // REST call to get new profile pic
                            downloadPicTask = new RestTask(this, INTENT_ACTION, "GET", "DOWNLOAD_PROFILE_PIC");
                            downloadPicTask.execute("User/" + app.getUserId() + "/" + app.getAuthKey() + "/ProfilePicOtherUser/" + ci.getUserID());
                        }
                    }
                }
            }
        }
        chatAdapter.notifyDataSetChanged();
    }
}
