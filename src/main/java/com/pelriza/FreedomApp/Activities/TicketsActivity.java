/*
 * Shows the tickets of the selected booking participant. onCreate first fills the list from the
 * local database. When data is enabled it then starts two REST calls whose replies come back as
 * local broadcasts tagged with INTENT_ACTION. The receiver, registered in onResume and removed in
 * onPause, stores each successful reply in the database and rereads the list from there once both
 * calls have succeeded. The participantActivities list is shared with the adapter, so it is
 * cleared and refilled in place, followed by notifyDataSetChanged. Tapping a row opens the ticket
 * details unless the mystery checks block it.
 */
package com.pelriza.FreedomApp.Activities;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.pelriza.FreedomApp.Adapters.TicketsRowAdapter;
import com.pelriza.FreedomApp.DatabaseHelper;
import com.pelriza.FreedomApp.Model.BookingActivity;
import com.pelriza.FreedomApp.Model.BookingParticipantActivity;
import com.pelriza.FreedomApp.MyApp;
import com.pelriza.FreedomApp.R;
import com.pelriza.FreedomApp.RestTask;
import com.pelriza.FreedomApp.Utils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class TicketsActivity extends AppCompatActivity {

    private MyApp app;
    /**
     * Backing list handed to the adapter; it is mutated in place and never replaced, so the
     * adapter keeps showing the current contents.
     */
    private List<BookingParticipantActivity> participantActivities = new ArrayList<BookingParticipantActivity>();
    private ListView lvwActivities;
    private TicketsRowAdapter participantActivitiesAdapter;
    /**
     * Two requests run side by side; their replies are told apart only by the function name each
     * broadcast carries.
     */
    private RestTask participantActivityTask, activitiesTask;
    private ProgressDialog downloadProgress;
    /**
     * Each flag is set by the receiver after its reply is parsed and stored; the list is reread
     * only when both are true.
     */
    private boolean gotActivities = false, gotParticipants = false;
    private DatabaseHelper db;
    private TextView tvTicketsName;
    /**
     * Participant whose activities are requested and refreshed; chosen in onCreate depending on
     * whether the selected participant is this user.
     */
    private int bookingParticipantID;
    /**
     * Computed once in onCreate and used both to rename rows and to block taps on hidden
     * activities.
     */
    boolean bookedByThisUser, thisUserIsStarPerson;
    /**
     * Passed to each RestTask and used as the receiver's filter, so the receiver picks up replies
     * tagged with this action.
     */
    private static final String INTENT_ACTION = "com.pelriza.FreedomApp.Activities.TicketsActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.d("Freedom", "Enter TicketsActivity onCreate");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tickets);
        this.setTitle("Tickets");

        downloadProgress = new ProgressDialog(this);
        downloadProgress.setMessage("Downloading data...");

        this.app = (MyApp) getApplication();
        // A user ID of 0 forces the login fallback.
        if (this.app.getUserId() == 0)
            app.setFallbackToLogin(true);
        // Leaves before any selection is read, so nothing below runs when there is no user ID or
        // the fallback was already set.
        if (app.isFallbackToLogin()) {
            finish();
            return;
        }
        this.db = app.getDb();

        bookedByThisUser = app.getSelectedBooking().getBookedByUserID() == app.getUserId();
        // A special-person value of exactly 1 makes this user the star person for the mystery
        // checks.
        thisUserIsStarPerson = (app.getSelectedBookingParticipant().getSpecialPerson() == 1);

        this.tvTicketsName = (TextView)findViewById(R.id.tvTicketsName);
        // Viewing another participant uses that participant's ID; viewing your own tickets uses
        // the participant ID stored on the selected booking.
        if (app.getSelectedBookingParticipant().getUserID() != app.getUserId()) {
            tvTicketsName.setText(app.getSelectedBookingParticipant().getUser().getFullName() + "'s Tickets");
            this.bookingParticipantID = app.getSelectedBookingParticipant().getBookingParticipantID();
        } else {
            tvTicketsName.setText("My Tickets");
            this.bookingParticipantID = app.getSelectedBooking().getBookingParticipantID();
        }
        tvTicketsName.setVisibility(View.VISIBLE);

        // The adapter must exist before the database read, because that read calls
        // notifyDataSetChanged on it.
        SetupActivities();
        getBookingParticipantActivitiesFromDB();

        if (Utils.IsDataEnabled()) {
            // The progress dialog appears only when nothing was cached; the receiver dismisses it
            // on the first reply of either kind.
            if (this.participantActivities == null || this.participantActivities.size() == 0) {
                downloadProgress.show();
            }
            // The user ID and auth key are path segments; for user 5, booking 12 and participant
            // 40 the path is User/5/<key>/Booking/12/Participants/40/Activities.
            this.participantActivityTask = new RestTask(this, INTENT_ACTION, "GET", "BOOKING_PARTICIPANT_ACTIVITY_LIST");
            this.participantActivityTask.execute("User/" + app.getUserId() + "/" + app.getAuthKey() + "/Booking/" + app.getSelectedBooking().getBookingID() + "/Participants/" + bookingParticipantID + "/Activities");
            // The booking's activity list is refreshed as well; the screen is reread only after
            // both replies have been stored.
            this.activitiesTask = new RestTask(this, INTENT_ACTION, "GET", "BOOKING_ACTIVITY_LIST");
            this.activitiesTask.execute("User/" + app.getUserId() + "/" + app.getAuthKey() + "/Booking/" + app.getSelectedBooking().getBookingID() + "/Activities");
        }

        Log.d("Freedom", "Exit TicketsActivity onCreate");
    }

    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Any reply, success or failure, closes the dialog.
            if (downloadProgress.isShowing())
                downloadProgress.dismiss();

            String function = intent.getStringExtra("RESTCALL_FUNCTION");
            String restResponse = intent.getStringExtra("RESTCALL_RESPONSE");
            // A missing status code defaults to 0, which takes the non-200 branch and shows the
            // service-unavailable toast.
            int statusCode = intent.getIntExtra("RESTCALL_STATUSCODE", 0);
            Log.d("Freedom", "REST response TicketsActivity received " + restResponse);
            app.setOnlineByStatusCode(statusCode);

            if (function.equals("BOOKING_PARTICIPANT_ACTIVITY_LIST")) {
                // A 401 sets the login fallback and closes the screen; any other failure only
                // shows a toast and leaves the cached list on screen.
                if (statusCode != 200) {
                    if (statusCode == 401) {
                        Toast.makeText(getApplicationContext(), "Your login credentials have expired", Toast.LENGTH_SHORT).show();
                        app.setFallbackToLogin(true);
                        finish();
                    } else {
                        Toast.makeText(getApplicationContext(), "Service unavailable, please try later", Toast.LENGTH_SHORT).show();
                    }
                } else {
                    try {
                        JSONArray paraArray = new JSONArray(restResponse);
                        List<BookingParticipantActivity> tempParticipants = BookingParticipantActivity.GetBookingParticipantActivityListFromJSONArray(paraArray);
                        // Replaces the stored rows for this booking and participant; the screen is
                        // rebuilt from the database, not from this parsed list.
                        db.RefreshSelectedBookingParticipantActivities(tempParticipants, app.getSelectedBooking().getBookingID(), bookingParticipantID);
                        Log.d("Freedom", "got " + tempParticipants.size() + " participants");
                        gotParticipants = true;

                        // Whichever reply arrives second triggers the reread; a failed or
                        // unparsable reply leaves its flag false, so the list stays as it was.
                        if (gotActivities && gotParticipants) {
                            getBookingParticipantActivitiesFromDB();
                        }
                    } catch (JSONException e) {
                        Log.e("Freedom", e.toString());
                    }
                }
            }

            // Same status handling as above, for the booking's own activity list.
            if (function.equals("BOOKING_ACTIVITY_LIST")) {
                if (statusCode != 200) {
                    if (statusCode == 401) {
                        Toast.makeText(getApplicationContext(), "Your login credentials have expired", Toast.LENGTH_SHORT).show();
                        app.setFallbackToLogin(true);
                        finish();
                    } else {
                        Toast.makeText(getApplicationContext(), "Service unavailable, please try later", Toast.LENGTH_SHORT).show();
                    }
                } else {
                    try {
                        JSONArray paraArray = new JSONArray(restResponse);
                        List<BookingActivity> tempActivities = BookingActivity.GetBookingActivityListFromJSONArray(paraArray);
                        Log.d("Freedom", "got " +tempActivities.size() + " activities");
                        // Replaces the stored activities of the selected booking.
                        db.RefreshBookingActivities(app.getSelectedBooking().getBookingID(), tempActivities);

                        gotActivities = true;
                        if (gotActivities && gotParticipants) {
                            getBookingParticipantActivitiesFromDB();
                        }
                    } catch (JSONException e) {
                        Log.e("Freedom", e.toString());
                    }
                }
            }
        }

    };

    // Sets up the list view and adapter that show the participant's activities
    private void SetupActivities() {
        this.lvwActivities = (ListView) findViewById(R.id.lvwActivities);

        this.participantActivitiesAdapter = new TicketsRowAdapter(this, this.participantActivities);
        this.lvwActivities.setAdapter(this.participantActivitiesAdapter);
        this.lvwActivities.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {

                BookingParticipantActivity selectedParticipantActivity = (BookingParticipantActivity) adapter.getItemAtPosition(position);

                // A row opens only if both tests pass: mystery value 2 is blocked unless this user
                // made the booking, and the star person is blocked on any positive value. Example:
                // a star person who made the booking taps a row with mystery value 1; the first
                // test passes, but 1 <= 0 fails, so nothing opens.
                if ( (bookedByThisUser || selectedParticipantActivity.getBookingActivity().getMysteryActivity() != 2)
                        && (!thisUserIsStarPerson || selectedParticipantActivity.getBookingActivity().getMysteryActivity() <= 0)) {
                    // The chosen row reaches TicketDetailsActivity through the app object, not
                    // through the intent.
                    app.setSelectedBookingParticipantActivity(selectedParticipantActivity);
                    Intent intent = new Intent(getBaseContext(), TicketDetailsActivity.class);
                    startActivity(intent);
                }
            }
        });
    }

    @Override
    public void onResume(){
        // Closes the screen once the login fallback is set, for example after a 401 reply.
        if (this.app.isFallbackToLogin()) {
            finish();
        }
        super.onResume();
        // Replies are received only between onResume and onPause; broadcasts sent while paused do
        // not reach this receiver.
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, new IntentFilter(INTENT_ACTION));
    }

    @Override
    public void onPause(){
        super.onPause();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
    }

    private void getBookingParticipantActivitiesFromDB() {
        Log.d("Freedom", "reading participant activities from local db");
        List<BookingParticipantActivity> tempParticipantActivities;
        // Without a selected participant or its user, the booking's own participant ID is used
        // instead.
        if (app.getSelectedBookingParticipant() == null || app.getSelectedBookingParticipant().getUser() == null) {
            tempParticipantActivities = db.GetBookingParticipantActivities(app.getSelectedBooking().getBookingID(), app.getSelectedBooking().getBookingParticipantID());
        } else {
            tempParticipantActivities = db.GetBookingParticipantActivities(app.getSelectedBooking().getBookingID(), app.getSelectedBookingParticipant().getBookingParticipantID());
        }
        this.participantActivities.clear();
        for (BookingParticipantActivity bpa : tempParticipantActivities) {
            // Rows with a non-zero toDelete value are left out.
            if (bpa.getToDelete() == 0) {
                // Unless this user made the booking, mystery value 2 is hidden from everyone and
                // any positive value is hidden from the star person. Hidden rows stay in the list
                // but their name is overwritten on the object read from the database. Example: a
                // non-booker who is not the star person keeps the real name for value 1.
                if (!bookedByThisUser && (bpa.getBookingActivity().getMysteryActivity() == 2 || (thisUserIsStarPerson && bpa.getBookingActivity().getMysteryActivity() > 0))) {
                    bpa.getBookingActivity().setActivityName("Mystery Activity");
                }
                this.participantActivities.add(bpa);
            }
        }
        this.participantActivitiesAdapter.notifyDataSetChanged();
    }

    // need this to detect when they click android's back button in the top bar
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public void btnFullDocuments_Click(View view) {
        // Opens the website with the selected booking's ID passed as bid.
        Utils.freedomWebsite(true,true,"goto=fd&bid=" + app.getSelectedBooking().getBookingID());
    }
}
