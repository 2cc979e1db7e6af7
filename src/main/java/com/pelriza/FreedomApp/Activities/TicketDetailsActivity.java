/*
 * Shows the details of one activity ticket, taken from the app's selected booking-participant
 * activity, with the group leader read from the local database for the selected booking. onCreate
 * checks login, looks up the text views and fills them once through bindDetails; nothing refreshes
 * them afterwards. Empty fields get placeholder text.
 */
package com.pelriza.FreedomApp.Activities;

import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.util.Log;
import android.widget.TextView;

import com.pelriza.FreedomApp.DatabaseHelper;
import com.pelriza.FreedomApp.Model.BookingActivity;
import com.pelriza.FreedomApp.Model.User;
import com.pelriza.FreedomApp.MyApp;
import com.pelriza.FreedomApp.R;

import java.text.SimpleDateFormat;

public class TicketDetailsActivity extends AppCompatActivity {

    private static final String INTENT_ACTION = "com.pelriza.FreedomApp.Activities.TicketDetailsActivity";
    private TextView tvTicketDetailTitle;
    private TextView tvTicketDetailDescription;
    private TextView tvTicketDetailWhen;
    private TextView tvTicketDetailGroupLeader;
    private TextView tvTicketDetailSupplierRef;
    private TextView tvTicketDetailSiteAddress;
    private TextView tvTicketDetailContact;
    private MyApp app;
    private DatabaseHelper db;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ticketdetails);

        setTitle("Ticket");

        app = (MyApp)this.getApplication();

        if (app.getUserId()==0) app.setFallbackToLogin(true);
        if (app.isFallbackToLogin()) {
            finish();
            return;
        }

        db = app.getDb();

        tvTicketDetailTitle = (TextView) findViewById(R.id.tvTicketDetailTitle);
        tvTicketDetailDescription = (TextView) findViewById(R.id.tvTicketDetailDescription);
        tvTicketDetailWhen = (TextView) findViewById(R.id.tvTicketDetailWhen);
        tvTicketDetailGroupLeader = (TextView) findViewById(R.id.tvTicketDetailGroupLeader);
        tvTicketDetailSiteAddress = (TextView) findViewById(R.id.tvTicketDetailSiteAddress);
        tvTicketDetailContact = (TextView) findViewById(R.id.tvTicketDetailContact);
        tvTicketDetailSupplierRef = (TextView) findViewById(R.id.tvTicketDetailSupplierRef);

        bindDetails();

    }

    /**
     * Requires the app's selected participant activity and selected booking to be set, since both
     * are used without null checks.
     */
    private void bindDetails() {
        Log.d("Freedom", "binding details");
        BookingActivity ba = app.getSelectedBookingParticipantActivity().getBookingActivity();
        tvTicketDetailTitle.setText(ba.getActivityName());
        String text = ba.getDescriptionPara1();
        // The second paragraph is appended after two HTML line breaks only when it has at least 10
        // characters.
        text += ba.getDescriptionPara2().length() < 10 ? "" : "<br><br>" + ba.getDescriptionPara2();
        // If the combined text still has fewer than 10 characters once trimmed, the short
        // description replaces it; e.g. a first paragraph "Tour" with a 5-character second one
        // gives "Tour", length 4, so the short description is shown.
        if (text.trim().length() < 10) text = ba.getShortDescription();
        // From API 24 the flag-taking fromHtml is used; older versions only have the
        // single-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            tvTicketDetailDescription.setText(Html.fromHtml(text, Html.FROM_HTML_MODE_LEGACY));
        }
        else {
            tvTicketDetailDescription.setText(Html.fromHtml(text));
        }

        // Without a date, the start time alone is shown, or "(not specified)" when it is empty;
        // with a date, it is written as day/month/four-digit year followed by the time.
        if (ba.getStartDate()==null) {
            if (ba.getStartTime().length()<1)
                tvTicketDetailWhen.setText("(not specified)");
            else
                tvTicketDetailWhen.setText(ba.getStartTime());
        }
        else {
            SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
            tvTicketDetailWhen.setText(sdf.format(ba.getStartDate()) + " " + ba.getStartTime() );
        }

        // The group leader comes from the local database rather than from the activity; when no
        // user is found, "(not provided)" is shown.
        User gu = db.GetGroupLeaderUser(app.getSelectedBooking().getBookingID());
        if (gu==null) {
            tvTicketDetailGroupLeader.setText("(not provided)");
        }
        else {
            tvTicketDetailGroupLeader.setText(gu.getFullName());
        }

        tvTicketDetailSiteAddress.setText(ba.getSiteAddress());
        // Contact name and telephone are joined with one space.
        tvTicketDetailContact.setText(ba.getSiteContact() + " " + ba.getSiteTelephone());

        // An empty supplier reference shows "(not provided)".
        if (ba.getSupplierRef().length()<1)
            tvTicketDetailSupplierRef.setText("(not provided)");
        else
            tvTicketDetailSupplierRef.setText(ba.getSupplierRef());
    }

    @Override
    public void onResume() {
        Log.d("Freedom", "onResume");
        // Closes the screen when another screen set the fall-back-to-login flag while this one was
        // in the background.
        if (app.isFallbackToLogin()) finish();
        super.onResume();
    }

    @Override
    public void onPause() {
        Log.d("Freedom", "onPause");
        super.onPause();
    }
}
