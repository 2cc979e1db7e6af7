/*
 * Shows the payments due for the app's selected booking in a list, reading them first from the
 * local database and then refreshing them from two REST calls. onCreate fills the list from the
 * database, then, when data is enabled, starts one call for payments due and one for participants;
 * both post their replies as local broadcasts tagged with this class's action string. The
 * receiver, registered only between onResume and onPause, stores each successful reply in the
 * database and reloads the list from it only once both replies have succeeded. A 401 reply sets
 * the app's fall-back-to-login flag and closes the screen.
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
import android.widget.ListView;
import android.widget.Toast;

import com.pelriza.FreedomApp.Adapters.PaymentRowAdapter;
import com.pelriza.FreedomApp.DatabaseHelper;
import com.pelriza.FreedomApp.Model.BookingParticipant;
import com.pelriza.FreedomApp.Model.PaymentDue;
import com.pelriza.FreedomApp.MyApp;
import com.pelriza.FreedomApp.R;
import com.pelriza.FreedomApp.RestTask;
import com.pelriza.FreedomApp.Utils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class PaymentsActivity extends AppCompatActivity {

    private MyApp app;
    /**
     * Action string given to both RestTasks and matched by the receiver's filter, so replies from
     * these calls come back to this screen's receiver.
     */
    private static final String INTENT_ACTION = "com.pelriza.FreedomApp.Activities.PaymentsActivity";
    private ListView lvwPayments;
    /**
     * Backing list shared with the adapter; it is cleared and refilled in place so the adapter
     * keeps seeing the same list object.
     */
    private List<PaymentDue> paymentsDue = new ArrayList<>();
    private PaymentRowAdapter paymentsAdapter;
    private RestTask paymentsTask;
    private RestTask bookingAttendeesTask;
    private DatabaseHelper db;
    private ProgressDialog downloadProgress;
    /**
     * Each flag turns true once its call returns 200 and its JSON parses; neither flag is ever
     * reset.
     */
    private boolean gotPayments = false;
    private boolean gotParticipants = false;

    /**
     * Handles replies from both REST calls; each intent carries the function name, the response
     * body and the HTTP status code, with the status defaulting to 0 when absent.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            // The progress dialog closes on the first reply of either kind, whether it succeeded
            // or not.
            if (downloadProgress.isShowing())
                downloadProgress.dismiss();
            String restCallFunction = intent.getStringExtra("RESTCALL_FUNCTION");
            String restCallResponse = intent.getStringExtra("RESTCALL_RESPONSE");
            int restCallStatusCode = intent.getIntExtra("RESTCALL_STATUSCODE", 0);
            Log.d("Freedom", "REST response PaymentsActivity received " + restCallResponse);

            // The app's online state is updated from every status code before the reply is
            // handled.
            app.setOnlineByStatusCode(restCallStatusCode);

            // A payments reply replaces the booking's stored payments; a parse failure is only
            // logged, which leaves gotPayments false so the list is not reloaded.
            if (restCallFunction.equals("BOOKING_PAYMENT_LIST")) {
                if (restCallStatusCode == 200 ) {
                    try {
                        List<PaymentDue> payments = PaymentDue.GetPaymentsDueListFromJSONArray(new JSONArray(restCallResponse));
                        db.RefreshPaymentsDue(payments, app.getSelectedBooking().getBookingID());
                        Log.d("Freedom", "got " + paymentsDue.size() + " payments");
                        gotPayments = true;
                        // The list is reloaded only when the second successful reply arrives; for
                        // example, if payments return 200 first, nothing changes on screen until
                        // participants also return 200.
                        if (gotPayments && gotParticipants) getPaymentsDueFromDB();
                    } catch (JSONException je) {
                        Log.e("Freedom", je.toString());
                    }
                }
                else if (restCallStatusCode == 401)
                {
                    // An expired login sets the fall-back flag, which this and the other shown
                    // screens check in onCreate and onResume, then closes this screen.
                    Toast.makeText(getApplicationContext(), "Your login credentials have expired", Toast.LENGTH_SHORT).show();
                    app.setFallbackToLogin(true);
                    finish();
                }
                else {
                    Toast.makeText(getApplicationContext(), "Service unavailable, please try later", Toast.LENGTH_SHORT).show();
                }
            }

            // A participants reply is handled like the payments reply, but stored through
            // RefreshSelectedBookingParticipants.
            if (restCallFunction.equals("BOOKING_ATTENDEES_LIST")) {
                if (restCallStatusCode == 200 ) {
                    try {
                        // Large responses are handed over through the app's temporary data store
                        if ("BIG_DATA".equals(restCallResponse)) {
                            // The marker "BIG_DATA" means the body was kept under the function
                            // name; it is read and then removed so a later reply cannot pick up
                            // the same stored copy.
                            restCallResponse = MyApp.getInstance().getTempData(restCallFunction).toString();
                            MyApp.getInstance().removeTempData(restCallFunction);
                        }
                        List<BookingParticipant> ps = BookingParticipant.GetBookingParticipantListFromJSONArray(new JSONArray(restCallResponse));
                        db.RefreshSelectedBookingParticipants(ps);
                        Log.d("Freedom", "got " + app.getSelectedBooking().getParticipants().size() + " attendees");
                        gotParticipants = true;
                        if (gotPayments && gotParticipants) getPaymentsDueFromDB();
                    } catch (JSONException je) {
                        Log.e("Freedom", je.toString());
                    }
                }
                else if (restCallStatusCode == 401)
                {
                    Toast.makeText(getApplicationContext(), "Your login credentials have expired", Toast.LENGTH_SHORT).show();
                    app.setFallbackToLogin(true);
                    finish();
                }
                else {
                    Toast.makeText(getApplicationContext(), "Service unavailable, please try later", Toast.LENGTH_SHORT).show();
                }
            }

        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        Log.d("Freedom", "Enter PaymentsActivity onCreate");

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_payments);

        setTitle("Payments Due");

        app = (MyApp) this.getApplication();

        // A user id of 0 counts as not logged in and forces a return to login.
        if (app.getUserId()==0) app.setFallbackToLogin(true);
        if (app.isFallbackToLogin()) {
            finish();
            return;
        }

        db = app.getDb();
        // The adapter must exist before getPaymentsDueFromDB runs, since that method calls
        // notifyDataSetChanged on it.
        SetupPaymentsDue();

        downloadProgress = new ProgressDialog(this);
        downloadProgress.setMessage("Downloading data...");
        // Cached rows are shown at once; the network calls below refresh them later.
        getPaymentsDueFromDB();

        if (Utils.IsDataEnabled()) {

            // The dialog only blocks the screen when there is nothing cached to show.
            if ((paymentsDue==null) || (paymentsDue.size()==0)) downloadProgress.show();

            paymentsTask = new RestTask(this, INTENT_ACTION, "GET", "BOOKING_PAYMENT_LIST");
            // Path is User/{userId}/{authKey}/Booking/{bookingId}/PaymentsDue; for example user 7
            // and booking 12 give User/7/<key>/Booking/12/PaymentsDue.
            paymentsTask.execute("User/" + Integer.toString(app.getUserId()) + "/" + app.getAuthKey() + "/Booking/" + app.getSelectedBooking().getBookingID() + "/PaymentsDue");

            bookingAttendeesTask = new RestTask(this, INTENT_ACTION, "GET", "BOOKING_ATTENDEES_LIST");
            bookingAttendeesTask.execute("User/" + Integer.toString(app.getUserId()) + "/" + app.getAuthKey() + "/Booking/" + app.getSelectedBooking().getBookingID() + "/Participants");
        }
        Log.d("Freedom", "Exit PaymentsActivity onCreate");
    }

    private void SetupPaymentsDue() {

        lvwPayments = (ListView) findViewById(R.id.lvwPayments);
        paymentsAdapter = new PaymentRowAdapter(this, paymentsDue);
        lvwPayments.setAdapter(paymentsAdapter);
    }

    @Override
    public void onResume() {
        if (app.isFallbackToLogin()) finish();
        super.onResume();
        // The receiver listens only while the screen is in the foreground; replies broadcast while
        // paused do not reach it.
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, new IntentFilter(INTENT_ACTION));
    }

    @Override
    public void onPause() {
        super.onPause();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
    }

    /**
     * Copies the selected booking's rows into the existing list instead of replacing the
     * reference, because the adapter holds that list.
     */
    private void getPaymentsDueFromDB() {
        Log.d("Freedom", "reading payments from local db");

        List<PaymentDue> paymentsFromDb = db.GetPaymentsDue(app.getSelectedBooking().getBookingID());
        paymentsDue.clear();
        for (PaymentDue pd: paymentsFromDb) {
            paymentsDue.add(pd);
        }
        paymentsAdapter.notifyDataSetChanged();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The toolbar up arrow behaves like the back button.
        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
