/*
 * Shows the signed-in user's bookings on a home screen. Bookings are read from the local database
 * into the app-wide list that backs the spinner, and the selected booking is shown as a countdown
 * text, a location picture and a set of action buttons. Network calls run as RestTask jobs tagged
 * with a function name, and their results come back as local broadcasts to one receiver that
 * dispatches on that name. onCreate refetches bookings only when data is enabled and the last sync
 * is over an hour old or no bookings are held. It also runs a version check if the user has not
 * yet been nagged about updates. The ticket and chat buttons may first fetch the attendee list,
 * and the matching screen opens when that response arrives.
 */
package com.pelriza.FreedomApp.Activities;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.pelriza.FreedomApp.DatabaseHelper;
import com.pelriza.FreedomApp.Model.Booking;
import com.pelriza.FreedomApp.Model.BookingParticipant;
import com.pelriza.FreedomApp.Model.SquarePic;
import com.pelriza.FreedomApp.Model.VersionCheck;
import com.pelriza.FreedomApp.MyApp;
import com.pelriza.FreedomApp.R;
import com.pelriza.FreedomApp.RestTask;
import com.pelriza.FreedomApp.Utils;
import com.google.firebase.messaging.FirebaseMessaging;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HomeActivity extends AppCompatActivity {

    /**
     * Action string given to every RestTask started here and used as the filter for the local
     * receiver, so all of this screen's REST responses reach the same receiver; the
     * RESTCALL_FUNCTION extra tells them apart.
     */
    private static final String INTENT_ACTION ="com.pelriza.FreedomApp.Activities.HomeActivity";

    private RestTask bookingsTask;
    private RestTask bookingAttendeesTask;
    private RestTask mobilePreferencesTask;
    /**
     * One shared progress dialog for all requests; any broadcast response dismisses it, whichever
     * call it belongs to.
     */
    private ProgressDialog downloadProgress;
    private RestTask downloadLocationPicTask;
    private RestTask checkVersionTask;

    private Spinner spnBooking;
    private ArrayAdapter<Booking> bookingSpnAdapter;

    private TextView tvBookingDetails1;
    private TextView tvBookingDetails2;
    private TextView tvBookingDetails3;
    private TextView tvOffline;

    private Button btnAttendees;
    private Button btnPayments;
    private Button btnTickets;
    private Button btnChat;
    private Button btnHomeMakeBooking;

    private RelativeLayout rlNoBookings;
    private ImageView imgLocation;

    /**
     * Set once a location picture download has answered for the current booking, so an empty
     * picture from the server does not trigger the same download again; showBooking resets it for
     * each newly shown booking.
     */
    private boolean alreadyCheckedForLocationPic = false;

    private MyApp app;
    private DatabaseHelper db;
    /**
     * Holds "TICKETS" or "CHAT" while an attendee fetch started by that button is outstanding, or
     * "" otherwise; the attendee response reads it to decide which screen to open and then clears
     * it.
     */
    private String deferActivity = "";
    /**
     * Guards the spinner listener: it is false while the list or selection is being changed by
     * code, so those changes do not overwrite the app's selected booking or redraw it.
     */
    private boolean canSelectBooking = false;

    /**
     * Handles every REST response for this screen. It records online state from the status code,
     * closes the progress dialog, and then runs the branch matching the function name. Each branch
     * treats 200 as success and 401 as expired credentials, which sets fallback to login and
     * closes the screen.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver(){
        @Override
        public void onReceive(Context context, Intent intent) {
            String function = intent.getStringExtra("RESTCALL_FUNCTION");
            String respMsg = intent.getStringExtra("RESTCALL_RESPONSE");
            int statusCode = intent.getIntExtra("RESTCALL_STATUSCODE",0);
            Log.d("Freedom.HomeActivity","REST response HomeActivity onReceive " + function + " status " + statusCode);
            // Runs before the per-function branches, so online state is updated even for responses
            // that no branch handles, such as a CHECK_VERSION reply with a status other than 200.
            app.setOnlineByStatusCode(statusCode);

            if (downloadProgress.isShowing())
                downloadProgress.dismiss();

            if (function.equals("BOOKINGS_LIST")) {
                switch (statusCode) {
                    case 200:
                        try {
                            app.setOnline(true);
                            app.setCheckedForBookings(true);
                            JSONArray jo = new JSONArray(respMsg);
                            List<Booking> bookings = Booking.GetBookingListFromJSONArray(jo);
                            Log.d("Freedom.HomeActivity", "HomeActivity got " + bookings.size() + " bookings from rest service");

                            //register for push messages when booking found
                            List<Booking> knownBookings = db.GetAllBookings();
                            boolean found;

                            // Compares each server booking against every stored one by ID. Only
                            // IDs not stored yet get a topic subscription, so a booking is
                            // subscribed once, when it first appears. For example, with stored IDs
                            // 5 and 7 and server IDs 5, 7 and 9, only booking_9 is subscribed.
                            for (Booking b : bookings) {
                                //is b in knownBookings?
                                found = false;
                                for (Booking knownBooking : knownBookings) {
                                    if (knownBooking.getBookingID() == b.getBookingID())
                                        found = true;
                                }
                                if (!found) {
                                    //this is a new booking so subscribe to push messages for it
                                    Log.d("Freedom.HomeActivity", "HomeActivity registering push notification group booking_" + b.getBookingID());
                                    FirebaseMessaging.getInstance().subscribeToTopic("booking_" + b.getBookingID());
                                }
                            }
                            // Replaces the stored bookings with the server list, then reloads the
                            // shared list and spinner from the database, so the screen always
                            // renders from the local copy.
                            db.RefreshBookings(bookings);
                            getBookingsFromDB();
                            // Updates the shared last-synced timestamp in place; onCreate compares
                            // it with one hour ago to decide whether to fetch again.
                            app.getWhenSelectedBookingLastSynced().setTime(new Date());
                        } catch (JSONException je) {
                            Log.e("Freedom.HomeActivity", je.toString());
                        }
                        break;
                    // A 401 still shows that the server was reached, so online is set to true
                    // before the user is sent back to login.
                    case 401: //bad credentials
                        app.setOnline(true);
                        Toast.makeText(getApplicationContext(),"Your login credentials have expired",Toast.LENGTH_SHORT).show();
                        app.setFallbackToLogin(true);
                        finish();
                        break;
                    default:
                        app.setOnline(false);
                }
            }
            if (function.equals("BOOKING_ATTENDEES_LIST")){
                switch (statusCode){
                    case 200:
                        try {
                            // "BIG_DATA" is a marker meaning the body was too large for the
                            // broadcast. The real payload is kept in the app's temp store under
                            // the function name and removed once read, so it is used only once.
                            if ("BIG_DATA".equals(respMsg)) {
                                respMsg = MyApp.getInstance().getTempData(function).toString();
                                MyApp.getInstance().removeTempData(function);
                            }
                            JSONArray jo = new JSONArray(respMsg);
                            List<BookingParticipant> participants = BookingParticipant.GetBookingParticipantListFromJSONArray(jo);

                            if (app.getSelectedBooking()!=null) {
                                app.getSelectedBooking().setParticipants(participants);
                                Log.d("Freedom.HomeActivity","app.getSelectedBooking set participants to list of size " + participants.size());
                            }
                            else {
                                Log.d("Freedom.HomeActivity","app.getSelectedBooking is null");
                            }

                            // Participants are stored even when no booking is selected, so later
                            // lookups by booking and user ID can find them.
                            db.RefreshSelectedBookingParticipants(participants);

                            Log.d("Freedom.HomeActivity","got " + app.getSelectedBooking().getParticipants().size() + " attendees");
                            switch (deferActivity) {
                                // The ticket screen needs the user's own participant record, so it
                                // is looked up again from the database just refreshed. If it is
                                // still missing, the user gets a toast instead of the screen.
                                case "TICKETS":
                                    deferActivity="";
                                    app.setSelectedBookingParticipant(db.GetBookingParticipantByBookingIDAndUserID(app.getSelectedBooking().getBookingID(), app.getUserId()));
                                    if (app.getSelectedBookingParticipant()!=null) {
                                        openTickets();
                                    } else {
                                        Toast.makeText(getApplicationContext(),"No data yet, try later",Toast.LENGTH_SHORT).show();
                                    }
                                    break;
                                case "CHAT":
                                    deferActivity="";
                                    openChat();
                                    break;
                            }
                        } catch (JSONException je) {
                            Log.e("Freedom.HomeActivity", je.toString());
                        }
                        break;
                    case 401: //bad credentials
                        Toast.makeText(getApplicationContext(),"Your login credentials have expired",Toast.LENGTH_SHORT).show();
                        app.setFallbackToLogin(true);
                        finish();
                        break;
                    default:
                        Toast.makeText(getApplicationContext(),"Service unavailable, please try later",Toast.LENGTH_SHORT).show();
                }

            }
            if (function.equals("DOWNLOAD_LOCATION_PIC")){
                switch (statusCode){
                    case 200:
                        try {
                            app.setOnline(true);
                            // Same large-payload handling as for attendees. Here the temp value is
                            // cast to String and may be null, which the check below catches before
                            // parsing.
                            if (respMsg.equals("BIG_DATA")) {
                                Log.d("Freedom.HomeActivity","got big data");
                                respMsg = (String)MyApp.getInstance().getTempData(function);
                                MyApp.getInstance().removeTempData(function);
                            }
                            else {
                                Log.d("Freedom.HomeActivity","got small data");
                            }
                            if (respMsg==null){
                                Log.e("Freedom.HomeActivity","onReceive respMsg is null");
                                break;
                            }
                            JSONObject jo = new JSONObject(respMsg);
                            SquarePic pic = new SquarePic(jo);
                            Log.d("Freedom.HomeActivity","got location pic from rest service, class " + pic.getPicClass() + " name " + pic.getPicName() + " isempty " + pic.isEmpty());
                            // The picture is stored even when it is empty, with the current time,
                            // and the flag is set before rebinding. bindLocationPic then either
                            // shows it or, if it is empty, skips a second download.
                            db.RefreshSquarePic(pic.getPicClass(), pic.getPicName(), pic.getImageRawData(), new Date());
                            alreadyCheckedForLocationPic = true;
                            bindLocationPic();
                        } catch (JSONException je) {
                            Log.e("Freedom.HomeActivity", je.toString());
                        }
                        break;
                    case 401: //bad credentials
                        app.setOnline(true);
                        Toast.makeText(getApplicationContext(),"Your login credentials have expired",Toast.LENGTH_SHORT).show();
                        app.setFallbackToLogin(true);
                        finish();
                        break;
                    default:
                        app.setOnline(false);
                }
            }
            if (function.equals("CHECK_VERSION")) {
                switch (statusCode) {
                    case 200:
                        try {
                            app.setOnline(true);
                            if (respMsg==null){
                                Log.e("Freedom.HomeActivity","onReceive respMsg is null");
                                break;
                            }
                            JSONObject jo = new JSONObject(respMsg);
                            VersionCheck versionCheck = new VersionCheck(jo);
                            Log.d("Freedom.HomeActivity","got VersionCheck response " + versionCheck.getCheckResult());
                            // Marked before any dialog is shown, so onCreate skips the version
                            // check for the rest of the app session, whatever the user chooses.
                            app.setNaggedForUpdate(true);
                            // A check result of 1 offers an optional upgrade that can be
                            // dismissed. A result of 2 or more shows the required-upgrade dialog
                            // below. Any lower value shows nothing.
                            if (versionCheck.getCheckResult() == 1) {
                                new AlertDialog.Builder(context)
                                        .setMessage(versionCheck.getCheckMessage())
                                        .setTitle("New Version Available")
                                        .setPositiveButton("Upgrade", new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int which) {
                                                String packageName = getPackageName();
                                                // Tries the store app through the market scheme
                                                // first. If no activity can handle that URI, it
                                                // opens the store's web page for the same package
                                                // instead.
                                                try {
                                                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
                                                } catch (ActivityNotFoundException ae) {
                                                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)));
                                                }

                                            }
                                        })
                                        .setNegativeButton("Not Now", null)
                                        .show();
                            }
                            if (versionCheck.getCheckResult() >= 2) {
                                new AlertDialog.Builder(context)
                                        .setMessage(versionCheck.getCheckMessage())
                                        .setTitle("New Version Required")
                                        .setPositiveButton("Upgrade", new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int which) {
                                                String packageName = getPackageName();
                                                try {
                                                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
                                                } catch (ActivityNotFoundException ae) {
                                                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)));
                                                }

                                            }
                                        })
                                        .setNegativeButton("Not Now", new DialogInterface.OnClickListener() {
                                            // Turning down a required upgrade sets both the exit
                                            // and fallback-to-login flags and closes this screen.
                                            public void onClick(DialogInterface dialog, int which) {
                                                app.setExitApp(true);
                                                app.setFallbackToLogin(true);
                                                finish();
                                            }
                                        })
                                        .show();
                            }
                        } catch (JSONException je) {
                            Log.e("Freedom.HomeActivity", je.toString());
                        }
                        break;
                }
            }
        }
    };

    /**
     * Listens for the app's own network-change broadcast and shows or hides the offline banner to
     * match the current data state.
     */
    private BroadcastReceiver networkStateChangedReceiver = new BroadcastReceiver(){
        @Override
        public void onReceive(Context context, Intent intent) {
            if (!Utils.IsDataEnabled())
                showOfflineMsg(true);
            else
                showOfflineMsg(false);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.d("Freedom.HomeActivity","HomeActivity.onCreate");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);
        app = (MyApp)getApplication();
        // A user ID of 0 means no one is signed in, so this screen falls back to login.
        if (app.getUserId()==0)
            app.setFallbackToLogin(true);
        if (app.isFallbackToLogin()){
            finish();
        }
        db = app.getDb();

        // Created before any request starts, because the receiver and the button handlers all
        // assume this dialog exists.
        downloadProgress = new ProgressDialog(this);
        downloadProgress.setMessage("Downloading data...");

        getSupportActionBar().setDisplayHomeAsUpEnabled(false);


        rlNoBookings = (RelativeLayout)findViewById(R.id.rlNoBookings);
        imgLocation = (ImageView)findViewById(R.id.imgLocation);
        tvBookingDetails1 = (TextView)findViewById(R.id.tvBookingDetails1);
        tvBookingDetails2 = (TextView)findViewById(R.id.tvBookingDetails2);
        tvBookingDetails3 = (TextView)findViewById(R.id.tvBookingDetails3);
        tvOffline = (TextView)findViewById(R.id.tvOffline);
        btnAttendees = (Button)findViewById(R.id.btnAttendees);
        // All action buttons start hidden. hideOrShowFieldsAndButtons shows the right ones once
        // bookings have been loaded.
        btnAttendees.setVisibility(View.GONE);
        btnPayments = (Button)findViewById(R.id.btnPayments);
        btnPayments.setVisibility(View.GONE);
        btnTickets = (Button)findViewById(R.id.btnTickets);
        btnTickets.setVisibility(View.GONE);
        btnChat = (Button)findViewById(R.id.btnChat);
        btnChat.setVisibility(View.GONE);
        btnHomeMakeBooking = (Button)findViewById(R.id.btnHomeMakeBooking);
        btnHomeMakeBooking.setVisibility(View.GONE);

        // Adds a 2-pixel opaque black shadow so the detail text stays readable over the location
        // picture.
        tvBookingDetails1.setShadowLayer(2, 0, 0, 0xFF000000);
        tvBookingDetails2.setShadowLayer(2, 0, 0, 0xFF000000);
        tvBookingDetails3.setShadowLayer(2, 0, 0, 0xFF000000);

        tvBookingDetails1.setText("loading...");
        tvBookingDetails2.setText("");
        tvBookingDetails3.setText("");



        deferActivity = "";

        // The spinner adapter must exist before getBookingsFromDB runs, because that method calls
        // notifyDataSetChanged on it.
        setupSpinner();

        if (downloadProgress.isShowing())
            downloadProgress.dismiss();

        if (Utils.IsDataEnabled()){
            // Freshness test: gc is now minus one hour. A last sync that is not before gc, with at
            // least one booking held, counts as fresh. For example, a sync 30 minutes ago with 2
            // bookings skips the request, while a sync 90 minutes ago, or no bookings at all,
            // fetches again.
            Calendar gc = GregorianCalendar.getInstance();
            gc.add(Calendar.HOUR,-1);
            if ((!app.getWhenSelectedBookingLastSynced().before(gc)) && (app.getBookings().size()!=0)) {
                Log.d("Freedom.HomeActivity", "booking data less than an hour old");
            }
            else {
                Log.d("Freedom.HomeActivity", "data more than hour old or having no bookings, trying to get data from REST service");
                bookingsTask = new RestTask(this, INTENT_ACTION, "GET", "BOOKINGS_LIST");
                String sUrl = "User/" + app.getUserId() + "/" + app.getAuthKey() + "/Bookings";
                if (!downloadProgress.isShowing()) {
                    downloadProgress.show();
                }
                bookingsTask.execute(sUrl);
            }
        }
        else{
            Log.d("Freedom.HomeActivity","offline");
            app.setOnline(false);
            showOfflineMsg(true);
        }
        // Runs whether or not a request was started, so the screen shows stored bookings right
        // away and redraws when the server reply arrives.
        getBookingsFromDB();

        // Runs only while data is enabled and the user has not been nagged yet, so the version
        // check happens at most once per app session.
        if ((Utils.IsDataEnabled()) && (!app.isNaggedForUpdate())) {
            checkVersionTask = new RestTask(this, INTENT_ACTION, "GET", "CHECK_VERSION");
            checkVersionTask.execute("CheckAppVersion/ANDROID/" + Utils.getAppVersionNumber(this));
        }
    }

    /**
     * The adapter is built on the app's own bookings list rather than a copy, so getBookingsFromDB
     * refills that list in place and then notifies the adapter.
     */
    private void setupSpinner(){
        spnBooking = (Spinner) findViewById(R.id.spnBooking);
        bookingSpnAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, app.getBookings());
        bookingSpnAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spnBooking.setAdapter(bookingSpnAdapter);
        spnBooking.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                Log.d("Freedom.HomeActivity","spinner onItemSelected position " + position);
                // Only user selections update the app's selected booking and its index. Selections
                // made by code while the flag is false are ignored here.
                if (canSelectBooking) {
                    app.setSelectedBooking((Booking) spnBooking.getItemAtPosition(position));
                    app.setSelectedBookingIndex(position);
                    Log.d("Freedom.HomeActivity","spinner onItemSelected selected booking " + app.getSelectedBooking().toString());
                    showBooking();
                }
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    private void showOfflineMsg(boolean isOffline){
        if (isOffline){
            tvOffline.setVisibility(View.VISIBLE);
        }
        else {
            tvOffline.setVisibility(View.GONE);
        }
    }

    /**
     * Compares dates at local midnight, so times of day do not affect which message is shown. A
     * provisional booking overrides the date logic. A booking that ended before today is shown as
     * past. A booking that starts after today shows "Tomorrow!" or a day count. Anything else is
     * shown as happening now.
     */
    private void showBooking(){
        Booking b = app.getSelectedBooking();
        Log.d("Freedom.Home","booking start date is " + b.getStartDate());
        Calendar c = Calendar.getInstance();
        c.setTime(new Date());
        c.set(Calendar.HOUR_OF_DAY,0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        Date dToday = c.getTime(); //today at midnight
        c.setTime(b.getStartDate());
        c.set(Calendar.HOUR_OF_DAY,0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        Date dStart = c.getTime();
        c.setTime(b.getEndDate());
        c.set(Calendar.HOUR_OF_DAY,0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        Date dEnd = c.getTime();
        StringBuilder sbDetails = new StringBuilder();
        if (b.getProvisionalBooking()==1) {
            tvBookingDetails1.setText("Provisional booking in\n" + b.getLocationName());
            tvBookingDetails1.setVisibility(View.VISIBLE);
            tvBookingDetails2.setVisibility(View.INVISIBLE);
            tvBookingDetails3.setVisibility(View.INVISIBLE);
        }
        else {
            if (dEnd.getTime() < dToday.getTime()) {
                tvBookingDetails1.setText("Past event in\n" + b.getLocationName());
                tvBookingDetails1.setVisibility(View.VISIBLE);
                tvBookingDetails2.setVisibility(View.INVISIBLE);
                tvBookingDetails3.setVisibility(View.INVISIBLE);
            } else if (dStart.getTime() > dToday.getTime()) {
                // A start exactly one day after today's midnight is 86,400,000 ms away, which
                // counts as tomorrow.
                if (dStart.getTime() - dToday.getTime() <= (24 * 3600 * 1000)) {
                    tvBookingDetails1.setText("I'm going to\n" + b.getLocationName());
                    tvBookingDetails2.setText("Tomorrow!");
                    tvBookingDetails1.setVisibility(View.VISIBLE);
                    tvBookingDetails2.setVisibility(View.VISIBLE);
                    tvBookingDetails3.setVisibility(View.INVISIBLE);
                }
                else {
                    tvBookingDetails1.setText("I'm going to\n" + b.getLocationName() + " in");
                    // Rounds rather than truncates, so a day lost or gained to a daylight-saving
                    // change still gives whole days. For example, 71 hours is 2.96 days, which
                    // rounds to 3, giving "3" and "days!".
                    int days = (int) Math.round((dStart.getTime() - dToday.getTime()) / (1000.0 * 60 * 60 * 24));
                    tvBookingDetails2.setText(days + "");
                    tvBookingDetails3.setText("days!");
                    tvBookingDetails1.setVisibility(View.VISIBLE);
                    tvBookingDetails2.setVisibility(View.VISIBLE);
                    tvBookingDetails3.setVisibility(View.VISIBLE);
                }
            } else {
                tvBookingDetails1.setText("Going on in\n" + b.getLocationName());
                tvBookingDetails2.setText("Right NOW!");
                tvBookingDetails1.setVisibility(View.VISIBLE);
                tvBookingDetails2.setVisibility(View.VISIBLE);
                tvBookingDetails3.setVisibility(View.INVISIBLE);
            }
        }
        // Each newly shown booking gets one chance to download its own picture.
        alreadyCheckedForLocationPic = false;
        bindLocationPic();
        hideOrShowFieldsAndButtons();
    }

    @Override
    public void onResume(){
        Log.d("Freedom.HomeActivity","onResume");
        // If another screen asked for a return to login, this screen closes when it comes back to
        // the foreground.
        if (app.isFallbackToLogin()){
            finish();
        }
        super.onResume();
        // Started on every resume; onDestroy stops it.
        MyApp.getInstance().startBackgroundService();
        if (!Utils.IsDataEnabled())
            showOfflineMsg(true);
        else
            showOfflineMsg(false);
        // Registered here and removed in onPause. Responses that arrive while the activity is
        // paused reach no receiver on this screen.
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver,new IntentFilter(INTENT_ACTION));
        registerReceiver(networkStateChangedReceiver,new IntentFilter(MyApp.NETWORK_STATE_CHANGE_INTENT_NAME));
    }

    @Override
    public void onPause(){
        Log.d("Freedom.HomeActivity","Home onPause");
        super.onPause();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
        unregisterReceiver(networkStateChangedReceiver);
    }

    /**
     * With no bookings, the text depends on whether the app is online and has already asked the
     * server. The no-bookings panel appears only once an online check has returned an empty list.
     * With bookings, all actions are shown, except for a selected booking that ended before
     * Utils.Yesterday(), which shows only the make-booking button.
     */
    private void hideOrShowFieldsAndButtons(){
        Log.d("Freedom.HomeActivity","in hideOrShowFieldsAndButtons");
        if (app.getBookings().size() ==0) {
            if (app.isOnline()) {
                if (app.isCheckedForBookings()) {
                    tvBookingDetails1.setText("");
                    rlNoBookings.setVisibility(View.VISIBLE);
                }
                else {
                    tvBookingDetails1.setText("no booking info yet");
                    rlNoBookings.setVisibility(View.GONE);
                }
            } else {
                // When offline, the no-bookings panel is left in whatever visibility it already
                // had.
                tvBookingDetails1.setText("no booking info, not connected");
            }
            btnAttendees.setVisibility(View.GONE);
            btnPayments.setVisibility(View.GONE);
            btnTickets.setVisibility(View.GONE);
            btnChat.setVisibility(View.GONE);
            btnHomeMakeBooking.setVisibility(View.VISIBLE);
        } else {
            if (spnBooking.getSelectedItemPosition()==(-1)) {
                tvBookingDetails1.setText("");
            }
            btnAttendees.setVisibility(View.VISIBLE);
            btnPayments.setVisibility(View.VISIBLE);
            btnTickets.setVisibility(View.VISIBLE);
            btnChat.setVisibility(View.VISIBLE);
            btnHomeMakeBooking.setVisibility(View.GONE);
            if (app.getSelectedBooking()!=null) {
                if (app.getSelectedBooking().getEndDate().getTime()<Utils.Yesterday().getTime()){
                    btnAttendees.setVisibility(View.GONE);
                    btnPayments.setVisibility(View.GONE);
                    btnTickets.setVisibility(View.GONE);
                    btnChat.setVisibility(View.GONE);
                    btnHomeMakeBooking.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    /**
     * Refills the shared bookings list in place, keeping the adapter's reference valid. A single
     * booking is selected automatically. hideOrShowFieldsAndButtons runs both before and after the
     * spinner selection is restored, so the second pass sees the updated spinner position.
     */
    private void getBookingsFromDB(){
        Log.d("Freedom.HomeActivity","reading bookings from local db");
        List<Booking> bookings = db.GetAllBookings();
        Log.d("Freedom.HomeActivity","found " + bookings.size());
        // Blocks the spinner listener while the adapter is notified and the selection is set by
        // code.
        canSelectBooking = false;
        app.getBookings().clear();
        for (Booking b : bookings){
            app.getBookings().add(b);
        }

        if (bookings.size()==1) {
            Log.d("Freedom.HomeActivity","have only one booking, selecting that");
            app.setSelectedBooking(bookings.get(0));
            app.setSelectedBookingIndex(0);
        }
        hideOrShowFieldsAndButtons();
        bookingSpnAdapter.notifyDataSetChanged();
        setSpinnerToSelectedBooking();
        canSelectBooking = true;
        hideOrShowFieldsAndButtons();
    }

    /**
     * Looks for the selected booking's picture in the local cache under the "locations" class. A
     * missing or empty picture starts one download unless a reply has already come back for this
     * booking. The download reply calls this method again after storing the picture. Assumes a
     * booking is selected.
     */
    public void bindLocationPic(){
        Log.d("Freedom.HomeActivity","Enter bindLocationPic");
        SquarePic pic = db.GetSquarePic("locations", app.getSelectedBooking().getPicName());
        if ((pic==null) || (pic.isEmpty())) {
            if (! alreadyCheckedForLocationPic) {
                Log.d("Freedom.HomeActivity","querying rest service for location pic");
                downloadLocationPicTask = new RestTask(this, INTENT_ACTION, "GET", "DOWNLOAD_LOCATION_PIC");
                downloadLocationPicTask.execute("SquarePic/locations/" + app.getSelectedBooking().getPicName());
            }
        } else {
            Log.d("Freedom.HomeActivity", "found location pic in local db");
            // Decodes the stored bytes into a bitmap and crops it to fill the image view.
            imgLocation.setImageBitmap(BitmapFactory.decodeByteArray(pic.getImageRawData(),0,pic.getImageRawData().length));
            imgLocation.setScaleType(ImageView.ScaleType.CENTER_CROP);
        }
        Log.d("Freedom.HomeActivity","Exit bindLocationPic");
    }

    /**
     * Moves the spinner to the app's selected index without animation, using 0 when no index has
     * been set yet. The spinner is hidden when there are zero or one bookings, since there is
     * nothing to choose between.
     */
    private void setSpinnerToSelectedBooking(){
        Log.d("Freedom.HomeActivity","in setSpinnerToSelectedBooking");
        if (app.getBookings().size()==0){
            //no bookings to show so no spinner index to set either
            Log.d("Freedom.HomeActivity","no bookings to show");
            spnBooking.setVisibility(View.GONE);
        } else {
            // Keeps the listener from treating the selection below as a user choice.
            canSelectBooking = false;
            if (app.getSelectedBookingIndex()<0)
                app.setSelectedBookingIndex(0);
            Log.d("Freedom.HomeActivity", "selectBooking setting index to " + app.getSelectedBookingIndex());
            spnBooking.setSelection(app.getSelectedBookingIndex(), false);
            if (app.getBookings().size()==1)
                spnBooking.setVisibility(View.GONE);
            else
                spnBooking.setVisibility(View.VISIBLE);
            canSelectBooking = true;
        }
    }

    public void btnAttendees_Click(View v){
        startActivity(new Intent(getBaseContext(),AttendeesActivity.class));
    }

    /**
     * The user who made the booking sees the booking's payments page. Anyone else sees only their
     * own payment details, which needs their participant record from the local database. If that
     * record is missing, the user gets a toast.
     */
    public void btnPayments_Click(View v){
        if (app.getSelectedBooking().getBookedByUserID()==(app.getUserId())) {
            //they booked so show the booking's payments page
            startActivity(new Intent(getBaseContext(),PaymentsActivity.class));
        } else {
            //they're a non-booker so show their own payments
            BookingParticipant mybp = db.GetBookingParticipantByBookingIDAndUserID(app.getSelectedBooking().getBookingID(), app.getUserId());
            if (mybp==null){
                Log.e("Freedom.HomeActivity","Home activity btnPayments_Click app.getSelectedBookingParticipant() returned null");
                Toast.makeText(getApplicationContext(),"No data yet, please try later",Toast.LENGTH_SHORT).show();
            } else {
                app.setSelectedBookingParticipant(mybp);
                app.setSelectedSlotID(mybp.getSlotID());
                startActivity(new Intent(getBaseContext(),PaymentDetailsActivity.class));
            }
        }
    }

    /**
     * Opens tickets straight away when the user's participant record is stored locally. Otherwise
     * it fetches the attendee list and marks TICKETS, so the receiver opens the screen when the
     * reply arrives.
     */
    public void btnTickets_Click(View v){
        app.setSelectedBookingParticipant(db.GetBookingParticipantByBookingIDAndUserID(app.getSelectedBooking().getBookingID(),app.getUserId()));
        if (app.getSelectedBookingParticipant()!=null) {
            openTickets();
        } else {
            Log.d("Freedom.HomeActivity", "fetching participants before showing tickets");
            deferActivity = "TICKETS";
            bookingAttendeesTask = new RestTask(this, INTENT_ACTION, "GET", "BOOKING_ATTENDEES_LIST");
            downloadProgress.show();
            String sUrl = "User/" + app.getUserId() + "/" + app.getAuthKey() + "/Booking/" + app.getSelectedBooking().getBookingID() + "/Participants";
            bookingAttendeesTask.execute(sUrl);
        }
    }

    /**
     * Uses the ticket screen when tickets are available or the booking has a non-zero agent ID,
     * and the no-tickets screen otherwise.
     */
    private void openTickets(){
        if ((app.getSelectedBooking().isTicketsAvailable()) || (app.getSelectedBooking().getAgentID()!=0))
            startActivity(new Intent(getBaseContext(), TicketsActivity.class));
        else
            startActivity(new Intent(getBaseContext(), NoTicketsActivity.class));
    }

    public void btnChat_Click(View v){
        //do we already know who's on this booking?
        if ((app.getSelectedBooking().getParticipants().size()>1) || (!Utils.IsDataEnabled())) {
            openChat();
        } else {
            Log.d("Freedom.HomeActivity", "fetching participants before showing chat");
            deferActivity = "CHAT";
            bookingAttendeesTask = new RestTask(this, INTENT_ACTION, "GET", "BOOKING_ATTENDEES_LIST");
            downloadProgress.show();
            String sUrl = "User/" + app.getUserId() + "/" + app.getAuthKey() + "/Booking/" + app.getSelectedBooking().getBookingID() + "/Participants";
            bookingAttendeesTask.execute(sUrl);
        }

    }

    private void openChat(){
        startActivity(new Intent(getBaseContext(),ChatActivity.class));
    }

    /**
     * This and the next three handlers are bound to buttons in the layouts. They open the website
     * through Utils.freedomWebsite with the flags as given, or open the contact screen.
     */
    public void btnNoBookingsGotoWebsite_Click(View v){
        Utils.freedomWebsite(false,false,"");
    }

    public void btnNoBookingsGotoLoginArea_Click(View v){
        Utils.freedomWebsite(true,true,"");
    }

    public void btnNoBookingsContactFreedom_Click(View v){
        startActivity(new Intent(getBaseContext(),ContactFreedomActivity.class));
    }

    public void btnHomeMakeBooking_Click(View v){
        Utils.freedomWebsite(true,true,"");
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_home, menu);
        return true;
    }

    /**
     * Handles the three menu actions by opening their screens. Any other item goes to the
     * superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.action_my_account) {
            startActivity(new Intent(getBaseContext(), MyAccountActivity.class));
            return true;
        }
        if (id == R.id.action_contact_freedom) {
            startActivity(new Intent(getBaseContext(), ContactFreedomActivity.class));
            return true;
        }
        if (id == R.id.action_settings) {
            startActivity(new Intent(getBaseContext(), SettingsActivity.class));
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy(){
        // Pairs with the background service started in onResume.
        MyApp.getInstance().stopBackgroundService();
        super.onDestroy();

    }


}
