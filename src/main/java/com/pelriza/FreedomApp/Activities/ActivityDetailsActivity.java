/*
 * Shows one booking activity that was chosen on an earlier screen and lets the user switch the
 * selected participant's attendance on or off with a checkbox. The screen reads the selected
 * booking, participant and activity from the shared MyApp object, so those must be set before it
 * starts. onCreate finds the views and calls bindDetails, which fills in the title, description,
 * time and checkbox from those selections and a database lookup. The checkbox handler writes the
 * new state back through DatabaseHelper. If no user is logged in, the shared login fallback flag
 * closes the screen.
 */
package com.pelriza.FreedomApp.Activities;

import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.pelriza.FreedomApp.DatabaseHelper;
import com.pelriza.FreedomApp.Model.BookingActivity;
import com.pelriza.FreedomApp.Model.BookingParticipantActivity;
import com.pelriza.FreedomApp.MyApp;
import com.pelriza.FreedomApp.R;
import com.pelriza.FreedomApp.Utils;

import java.text.SimpleDateFormat;

public class ActivityDetailsActivity extends AppCompatActivity {
    private static final String INTENT_ACTION = "com.pelriza.FreedomApp.Activities.ActivityDetailsActivity";

    private MyApp app;
    private DatabaseHelper db;

    private BookingActivity ba;

    private TextView tvActivityDetailTitle;
    private TextView tvActivityDetailDescription;
    private TextView tvActivityDetailWhen;

    private CheckBox chkActivityDetailAttend;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_activitydetails);
        setTitle("Activity Details");

        app = (MyApp) this.getApplication();

        // A user id of 0 counts as no logged-in user; setting the shared fallback flag also makes
        // onResume close this screen on any later return.
        if (app.getUserId() == 0) {
            app.setFallbackToLogin(true);
        }

        // finish() only schedules the close, so onCreate returns at once.
        if (app.isFallbackToLogin()) {
            finish();
            return;
        }

        db = app.getDb();

        // bindDetails uses ba without a null check, so an activity must already be selected.
        ba = app.getSelectedBookingActivity();

        tvActivityDetailTitle = (TextView) findViewById(R.id.tvActivityDetailTitle);
        tvActivityDetailDescription= (TextView) findViewById(R.id.tvActivityDetailDescription);
        tvActivityDetailWhen = (TextView) findViewById(R.id.tvActivityDetailWhen);
        chkActivityDetailAttend = (CheckBox) findViewById(R.id.chkActivityDetailAttend);

        bindDetails();

    }


    private void bindDetails() {
        String text;
        Log.d("Freedom", "binding details");
        Log.d("Freedom", "activity type is " + ba.getActivityType());
        // The title check needs the provisional flag to equal exactly 1, while the description
        // check below accepts any non-zero value. For example, a value of 2 shows the real
        // activity name with only the short description.
        if (ba.getActivityType().equals("ACCOMMODATION") &&
                app.getSelectedBooking().getProvisionalBooking()==1) {
            //provisional accommodation gets a generic title
            tvActivityDetailTitle.setText("Luxury Accommodation in " + app.getSelectedBooking().getLocationName());
        } else {
            tvActivityDetailTitle.setText(ba.getActivityName());
        }

        if (ba.getActivityType().equals("ACCOMMODATION") &&
                app.getSelectedBooking().getProvisionalBooking()!=0) {
            //provisional accommodation shows only the short description
            text = ba.getShortDescription();
        } else {
            // The second paragraph is added, after two HTML line breaks, only when it has at least
            // 10 characters. For example, paragraph 1 "Hi" and an empty paragraph 2 give "Hi",
            // whose trimmed length of 2 is under 10, so the short description is used.
            text = ba.getDescriptionPara1() + ((ba.getDescriptionPara2().length()<10) ? "" : "<br><br>" + ba.getDescriptionPara2());
            if (text.trim().length()<10) {
                //fall back to the short description when the paragraphs are nearly empty
                text = ba.getShortDescription();
            }
        }
        // On API 24 and later the overload that takes a mode flag is called; older devices use the
        // single-argument form. Either way the text is treated as HTML.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){
            tvActivityDetailDescription.setText(Html.fromHtml(text, Html.FROM_HTML_MODE_LEGACY));
        } else {
            tvActivityDetailDescription.setText(Html.fromHtml(text));
        }

        // With no start date, only the start time is shown, or "(not specified)" when it is empty.
        // Otherwise the date is shown as day/month/year, followed by a space and the start time.
        if (ba.getStartDate() == null) {
            if (ba.getStartTime().length() < 1) {
                text = "(not specified)";
            } else {
                text = ba.getStartTime();
            }
            tvActivityDetailWhen.setText(text);
        } else {
            SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
            tvActivityDetailWhen.setText(sdf.format(ba.getStartDate()) + " " + ba.getStartTime());
        }

        // The participation record is found by booking, selected participant and the activity,
        // accommodation and additional-action ids. A record marked for deletion counts as not
        // attending, the same as having no record.
        BookingParticipantActivity bpa = db.GetBookingParticipantActivity(ba.getBookingID(), app.getSelectedBookingParticipant().getBookingParticipantID(), ba.getBookingActivityID(), ba.getBookingAccommodationID(), ba.getBookingAdditionalActionID());
        if (bpa == null) {
            //no participation record, not attending
            chkActivityDetailAttend.setChecked(false);
        } else {
            if (bpa.getToDelete()==0) {
                chkActivityDetailAttend.setChecked(true);
            } else {
                chkActivityDetailAttend.setChecked(false);
            }
        }

        // The label speaks to the user directly when the selected participant is the logged-in
        // user; otherwise it uses the participant's first name.
        if (app.getSelectedBookingParticipant().getUserID() == app.getUserId()) {
            chkActivityDetailAttend.setText("Yes! I will attend this activity");
        } else {
            chkActivityDetailAttend.setText(app.getSelectedBookingParticipant().getUser().getFirstName() + " will attend this activity");
        }

        if (app.getSelectedBooking().isLocked()) {
            //locked bookings cannot be changed
            chkActivityDetailAttend.setEnabled(false);
        } else {
            // Changes are allowed only on an unlocked booking, only for its booker or for the
            // participant, and only while the booking's end time is later than this moment minus
            // one day.
            if ((app.getSelectedBooking().getBookedByUserID() == app.getUserId() || app.getSelectedBookingParticipant().getUserID() == app.getUserId()) && app.getSelectedBooking().getEndDate().getTime() > Utils.Yesterday().getTime()) {
                //clause to avoid changing 'in the past' bookings
                chkActivityDetailAttend.setEnabled(true);
            } else {
                chkActivityDetailAttend.setEnabled(false);
            }
        }

    }


    /**
     * By the time this handler runs, isChecked already holds the new state. The database receives
     * 1-participation as the to-delete value: checked gives 0 and unchecked gives 1, which
     * bindDetails reads back through getToDelete.
     */
    public void chkActivityDetailAttend_Click(View view) {
        Log.d("Freedom", "enter chkActivityDetailAttend_Click");
        CheckBox cb = (CheckBox) view;

        String activityType = ba.getActivityType();

        int participation = 1;
        if (cb.isChecked()) {
            participation = 1;
        } else {
            participation = 0;
        }
        //update participation status
        db.SetBookingParticipation(activityType, app.getSelectedBookingParticipant().getBookingParticipantID(), app.getSelectedBookingParticipant().getUserID(), ba.getBookingID(), 0, app.getSelectedBookingParticipant().getSlotID(), ba.getBookingActivityID(), ba.getBookingAdditionalActionID(), ba.getBookingAccommodationID(), 0, 1-participation, 1);

        Log.d("Freedom", "exit chkActivityDetailAttend_Click");
    }

    @Override
    public void onResume() {
        Log.d("Freedom", "onResume");
        // Closes the screen if the fallback flag was set while it was in the background. The super
        // call still runs afterwards.
        if (app.isFallbackToLogin()) {
            finish();
        }
        super.onResume();

    }

    @Override
    public void onPause() {
        Log.d("Freedom", "onPause");
        super.onPause();
    }

}
