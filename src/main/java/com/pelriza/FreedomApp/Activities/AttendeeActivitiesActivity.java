/*
 * Shows which activities of the selected booking the selected attendee takes part in, and lets
 * permitted users change that attendance through the list adapter. onCreate checks login, fills
 * the header and prompt, builds the adapter, then starts two REST requests and immediately shows
 * whatever the local database already holds. Each response comes back as a local broadcast to the
 * receiver, which is registered only between onResume and onPause. A successful response is stored
 * in the database and sets its flag. Once both flags are set, bindDataFromDB rereads the database
 * and marks the attended activities.
 */
package com.pelriza.FreedomApp.Activities;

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
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.pelriza.FreedomApp.Adapters.ActivityRowAdapter;
import com.pelriza.FreedomApp.DatabaseHelper;
import com.pelriza.FreedomApp.Model.BookingActivity;
import com.pelriza.FreedomApp.Model.BookingParticipantActivity;
import com.pelriza.FreedomApp.Model.MobilePreferences;
import com.pelriza.FreedomApp.MyApp;
import com.pelriza.FreedomApp.R;
import com.pelriza.FreedomApp.RestTask;
import com.pelriza.FreedomApp.Utils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class AttendeeActivitiesActivity extends AppCompatActivity {

    /**
     * Used both as the broadcast action each RestTask reports on and as the receiver's
     * IntentFilter, so the two must stay identical or responses never arrive.
     */
    private static final String INTENT_ACTION = "com.pelriza.FreedomApp.Activities.AttendeeActivitiesActivity";
    private int bookingPartID;

    private TextView tvAttendeeActivitiesName;
    private ImageButton btnCallAttendee;
    private ImageButton btnEmailAttendee;
    private TextView tvAttendeeActivitiesPrompt;
    private ListView lvwActivities;

    private RestTask activitiesTask;
    private ActivityRowAdapter activitiesAdapter;
    /**
     * Set only on a 200 response and never reset, so once both have arrived every later response
     * triggers a rebind.
     */
    private boolean gotActivities = false;
    private boolean gotParticipants = false;
    /**
     * The same list instance is handed to the adapter in SetupActivities; bindDataFromDB clears
     * and refills it rather than replacing it, which keeps the adapter pointing at live data.
     */
    private List<BookingActivity> activitiesList = new ArrayList<>();
    private List<BookingParticipantActivity> participantActivitiesList = new ArrayList<>();
    private RestTask participantActivityTask;
    private MyApp app;

    private DatabaseHelper db;
    /**
     * One receiver serves both requests, branching on the function name sent with the broadcast.
     * For each, 200 parses the JSON and refreshes the database, 401 forces the login fallback and
     * closes this screen, and any other code only shows a toast.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String RestCallFunction = intent.getStringExtra("RESTCALL_FUNCTION");
            String RestResponse = intent.getStringExtra("RESTCALL_RESPONSE");
            int StatusCode = intent.getIntExtra("RESTCALL_STATUSCODE", 0);
            Log.d("Freedom", "REST response " + "AttendeeActivitiesActivity received " + RestResponse);
            // Runs before any branching, so failed responses also update the app's online state.
            app.setOnlineByStatusCode(StatusCode);
            if (RestCallFunction.equals("BOOKING_ACTIVITY_LIST")) {
                switch (StatusCode) {
                    case 200:
                        try {
                            JSONArray JSON = new JSONArray(RestResponse);

                            List<BookingActivity> activityRecords = BookingActivity.GetBookingActivityListFromJSONArray(JSON);
                            Log.d("Freedom", "got " + activityRecords.size() + " activities");
                            // Replaces the stored activities for the selected booking with the
                            // server's list before the flag is set, so bindDataFromDB reads the
                            // new data.
                            db.RefreshBookingActivities(app.getSelectedBooking().getBookingID(),activityRecords);
                            gotActivities = true;
                            if (gotActivities && gotParticipants)
                                bindDataFromDB();

                        } catch (JSONException JSONEx) {
                            Log.e("Freedom", JSONEx.toString());
                        }
                        break;
                    case 401:
                        Toast.makeText(getApplicationContext(), "Your login credentials have expired", Toast.LENGTH_SHORT).show();
                        app.setFallbackToLogin(true);
                        finish();
                        break;
                    default:
                        Toast.makeText(getApplicationContext(), "Service unavailable, please try later", Toast.LENGTH_SHORT).show();
                        break;
                }
            }
            if (RestCallFunction.equals("BOOKING_PARTICIPANT_ACTIVITY_LIST")) {
                switch (StatusCode) {
                    case 200:
                        try {
                            JSONArray JSON = new JSONArray(RestResponse);
                            List<BookingParticipantActivity> participantActivities = BookingParticipantActivity.GetBookingParticipantActivityListFromJSONArray(JSON);
                            // The pending-upload check takes no booking or participant argument.
                            // With nothing pending, the overload with the extra true argument is
                            // used (logged as refreshing all participation); otherwise the shorter
                            // overload runs (logged as refreshing new participation).
                            if (db.GetBookingParticipantActivitiesNeedUploading().size() == 0) {
                                Log.d("Freedom", "AttendeeActivitiesActivity refreshing all participation");
                                db.RefreshSelectedBookingParticipantActivities(participantActivities,app.getSelectedBooking().getBookingID(),app.getSelectedBookingParticipant().getBookingParticipantID(), true);
                            }
                            else {
                                Log.d("Freedom", "AttendeeActivitiesActivity refreshing new participation");
                                db.RefreshSelectedBookingParticipantActivities(participantActivities,app.getSelectedBooking().getBookingID(),app.getSelectedBookingParticipant().getBookingParticipantID());
                            }
                            // The count here is of participant-activity records, despite the
                            // wording of the log text.
                            Log.d("Freedom", "got " + participantActivities.size() + " participants");
                            gotParticipants = true;
                            if (gotActivities && gotParticipants)
                                bindDataFromDB();
                        } catch (JSONException JSONEx) {
                            Log.e("Freedom", JSONEx.toString());
                        }
                        break;
                    case 401:
                        Toast.makeText(getApplicationContext(), "Your login credentials have expired", Toast.LENGTH_SHORT).show();
                        app.setFallbackToLogin(true);
                        finish();
                        break;
                    default:
                        Toast.makeText(getApplicationContext(), "Service unavailable, please try later", Toast.LENGTH_SHORT).show();
                        break;
                }
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.d("Freedom", "Enter AttendeeActivitiesActivity onCreate");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_attendeeactivities);
        setTitle("Attendee Activities");

        // A user id of 0 is treated as not logged in; the fallback flag then makes onCreate finish
        // and return before any view or database work.
        app = (MyApp)getApplication();
        if (app.getUserId() == 0)
            app.setFallbackToLogin(true);
        if (app.isFallbackToLogin()) {
            finish();
            return;
        }
        db = app.getDb();

        tvAttendeeActivitiesName = (TextView) findViewById(R.id.tvAttendeeActivitiesName);
        btnCallAttendee = (ImageButton) findViewById(R.id.btnCallAttendee);
        btnEmailAttendee = (ImageButton) findViewById(R.id.btnEmailAttendee);
        tvAttendeeActivitiesPrompt = (TextView) findViewById(R.id.tvAttendeeActivitiesPrompt);

        tvAttendeeActivitiesName.setText(app.getSelectedBookingParticipant().toString());
        btnCallAttendee.setVisibility(View.GONE);
        btnEmailAttendee.setVisibility(View.GONE);
        // Call and email buttons start hidden and are only offered for a participant linked to a
        // user other than the logged-in one. Otherwise the booking's own participant id is used.
        if (app.getSelectedBookingParticipant() != null && app.getSelectedBookingParticipant().getUser() != null &&
                app.getSelectedBookingParticipant().getUser().getUserID() != app.getUserId()) {
            bookingPartID = app.getSelectedBookingParticipant().getBookingParticipantID();
            bindButtons();
        }
        else
            bookingPartID = app.getSelectedBooking().getBookingParticipantID();
        //if booking has not finished show instructions, otherwise hide the prompt
        if (app.getSelectedBooking().getEndDate().getTime() > Utils.Yesterday().getTime()) {
            if (app.getSelectedBooking().isLocked())
                tvAttendeeActivitiesPrompt.setText("Call Freedom is you need to make changes");
            else
                tvAttendeeActivitiesPrompt.setText("Tick the boxes to change attendance");
            tvAttendeeActivitiesPrompt.setVisibility(View.VISIBLE);
        }
        else {
            // INVISIBLE rather than GONE keeps the prompt's space in the layout.
            tvAttendeeActivitiesPrompt.setText("");
            tvAttendeeActivitiesPrompt.setVisibility(View.INVISIBLE);
        }

        // Must run before any bindDataFromDB call, because it creates the adapter that
        // bindDataFromDB notifies.
        SetupActivities();

        // The two requests run independently and may answer in either order, which is why the
        // receiver waits for both flags before rebinding. Each URL carries the user id, auth key
        // and booking id.
        if (Utils.IsDataEnabled()) {
            activitiesTask = new RestTask(this, INTENT_ACTION, "GET", "BOOKING_ACTIVITY_LIST");
            activitiesTask.execute("User/" + String.valueOf(app.getUserId()) + "/" + app.getAuthKey() + "/Booking/" + String.valueOf(app.getSelectedBooking().getBookingID()) + "/Activities");
            participantActivityTask = new RestTask(this, INTENT_ACTION, "GET", "BOOKING_PARTICIPANT_ACTIVITY_LIST");
            participantActivityTask.execute("User/" + String.valueOf(app.getUserId()) + "/" + app.getAuthKey() + "/Booking/" + String.valueOf(app.getSelectedBooking().getBookingID()) + "/Participants/" + String.valueOf(app.getSelectedBookingParticipant().getBookingParticipantID()) + "/Activities");
        }
        // Fills the list from cached rows straight away, so the screen has content offline or
        // before the responses arrive.
        bindDataFromDB();

        Log.d("Freedom", "Exit AttendeeActivitiesActivity onCreate");
    }

    /**
     * Configures the adapter with the selected participant and booking. Editing is off for a
     * locked booking. Otherwise it is on only when the current user made the booking or is the
     * participant, and the start is after Utils.Today(). For example, an unlocked booking made by
     * this user starting tomorrow is editable; one starting today is read-only.
     */
    private void SetupActivities() {
        lvwActivities = (ListView) findViewById(R.id.lvwActivities);
        activitiesAdapter = new ActivityRowAdapter(AttendeeActivitiesActivity.this, activitiesList);
        activitiesAdapter.setSelectedUserID(app.getSelectedBookingParticipant().getUserID());
        activitiesAdapter.setSelectedBookingParticipantID(app.getSelectedBookingParticipant().getBookingParticipantID());
        activitiesAdapter.setSelectedSlotID(app.getSelectedBookingParticipant().getSlotID());
        activitiesAdapter.setSelectedBookingID(app.getSelectedBooking().getBookingID());
        activitiesAdapter.setBookedByThisUser(app.getSelectedBooking().getBookedByUserID() == app.getUserId());
        // A participant counts as the star person only when getSpecialPerson() returns exactly 1.
        activitiesAdapter.setThisUserIsStarPerson((app.getSelectedBookingParticipant().getSpecialPerson() == 1));
        if (app.getSelectedBooking().isLocked()) {
            activitiesAdapter.setCanEdit(false);
        }
        else if ((app.getSelectedBooking().getBookedByUserID() == app.getUserId()) ||
                (app.getSelectedBookingParticipant().getUserID() == app.getUserId())) {
            if (app.getSelectedBooking().getStartDate().getTime() > Utils.Today().getTime()) {
                activitiesAdapter.setCanEdit(true);
            }
            else
                activitiesAdapter.setCanEdit(false);
        }
        else
            activitiesAdapter.setCanEdit(false);
        lvwActivities.setAdapter(activitiesAdapter);
    }


    @Override
    public void onResume() {
        // Closes the screen when a 401 elsewhere set the fallback while it was in the background.
        // super.onResume and the receiver registration still run, keeping the register and
        // unregister calls paired.
        if (app.isFallbackToLogin())
            finish();
        super.onResume();
        // LocalBroadcastManager does not deliver to unregistered receivers, so a response sent
        // while paused never reaches this screen and its flag stays unset.
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, new IntentFilter(INTENT_ACTION));
    }
    @Override
    public void onPause() {
        super.onPause();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
    }

    /**
     * Picks the selected participant's id when that participant has a user, else the booking's own
     * participant id. Each activity gets flag 1 if any participant row matches all three ids and
     * is not marked for deletion. For example, an activity with ids (5,0,0) and a row (5,0,0) with
     * toDelete 0 is flagged; the same row with toDelete 1 leaves it 0.
     */
    private void bindDataFromDB() {
        Log.d("Freedom","reading participant activities from local db");
        List<BookingParticipantActivity> bpaList;
        if (app.getSelectedBookingParticipant() != null && app.getSelectedBookingParticipant().getUser() != null)
            bpaList = db.GetBookingParticipantActivities(app.getSelectedBooking().getBookingID(), app.getSelectedBookingParticipant().getBookingParticipantID());
        else
            bpaList = db.GetBookingParticipantActivities(app.getSelectedBooking().getBookingID(), app.getSelectedBooking().getBookingParticipantID());
        List<BookingActivity> _bookingActivitiesList = db.GetBookingActivities(app.getSelectedBooking().getBookingID());
        Log.d("Freedom","read activitiesList from db size " + _bookingActivitiesList.size() + " participant records " + bpaList.size());
        activitiesList.clear();
        for (BookingActivity ba : _bookingActivitiesList) {
            // Reset first because the flag is only ever set on a match, never cleared inside the
            // loop.
            ba.setFlag(0);
            for (BookingParticipantActivity bpa : bpaList) {
                if (bpa.getBookingActivityID() == ba.getBookingActivityID() &&
                        bpa.getBookingAccommodationID() == ba.getBookingAccommodationID() &&
                        bpa.getBookingAdditionalActionID() == ba.getBookingAdditionalActionID() &&
                        bpa.getToDelete() == 0) {
                    Log.d("Freedom", "AttendeeActivitiesActivity flagging getBookingActivityID " + bpa.getBookingActivityID() + " getBookingAccommodationID() " + bpa.getBookingAccommodationID() + " getBookingAdditionalActionID() " + bpa.getBookingAdditionalActionID() + " bpa.getToDelete() " + bpa.getToDelete());
                    ba.setFlag(1);
                }
            }
            activitiesList.add(ba);
        }
        // Required for the ListView to redraw from the refilled list.
        activitiesAdapter.notifyDataSetChanged();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Makes the action bar's up arrow behave like the back button.
        if (item.getItemId() == android.R.id.home) {
            this.onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Missing mobile preferences count as permission to share both phone and email. The mobile
     * number is preferred over the day number, and with both empty the call button stays hidden.
     * Email needs a non-null, non-empty address. The click handlers reread the number or address
     * from app when tapped.
     */
    private void bindButtons() {
        final MobilePreferences mp = db.GetMobilePreferences(app.getSelectedBooking().getBookingID(), app.getSelectedBookingParticipant().getUserID());
        if (mp == null || mp.getSharePhone() == 1) {
            if (!app.getSelectedBookingParticipant().getUser().getTelMobile().equals("")) {
                btnCallAttendee.setVisibility(View.VISIBLE);
                btnCallAttendee.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Utils.callPhone(v.getContext(), app.getSelectedBookingParticipant().getUser().getTelMobile());
                    }
                });
            }
            else if (!app.getSelectedBookingParticipant().getUser().getTelDay().equals("")) {
                btnCallAttendee.setVisibility(View.VISIBLE);
                btnCallAttendee.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Utils.callPhone(v.getContext(), app.getSelectedBookingParticipant().getUser().getTelDay());
                    }
                });
            }
        }
        if (((mp == null || mp.getShareEmail() == 1)) &&
                app.getSelectedBookingParticipant().getUser().getEmail() != null &&
                !app.getSelectedBookingParticipant().getUser().getEmail().equals("")) {
            btnEmailAttendee.setVisibility(View.VISIBLE);
            btnEmailAttendee.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Opens mail to the attendee with an empty subject and body.
                    Utils.sendMail(v.getContext(), app.getSelectedBookingParticipant().getUser().getEmail(), "", "");
                }
            });
        }
    }

}
