/*
 * Fills list rows for booking activities, each with a check box, a day, a cost and a button that
 * opens ActivityDetailsActivity. The owner sets the user, booking, participant and slot IDs and
 * the three flags through the setters; getView reads them again for every row. Activities hidden
 * by the mystery checks get a disabled placeholder row. For the rest, when editing is allowed,
 * ticking the box writes the participation change straight to the database.
 */
package com.pelriza.FreedomApp.Adapters;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.TextView;

import com.pelriza.FreedomApp.Activities.ActivityDetailsActivity;
import com.pelriza.FreedomApp.DatabaseHelper;
import com.pelriza.FreedomApp.Model.BookingActivity;
import com.pelriza.FreedomApp.MyApp;
import com.pelriza.FreedomApp.R;

import java.util.List;

public class ActivityRowAdapter extends BaseAdapter {

    private Context context; // needed so they can click on the chevron to view the activity details
    private List<BookingActivity> data;
    private LayoutInflater inflater = null;
    /**
     * Passed unchanged to SetBookingParticipation when a box is clicked; each is 0 until its
     * setter is called.
     */
    private int selectedUserID, selectedBookingID, selectedBookingParticipantID, selectedSlotID;
    /**
     * All three default to false, so until set every row counts as not booked by this user, not
     * for the star person, and not editable.
     */
    private boolean bookedByThisUser, thisUserIsStarPerson, canEdit;

    public ActivityRowAdapter (Context context, List<BookingActivity> data) {

        this.context = context;
        this.data = data;
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public int getSelectedUserID() {
        return selectedUserID;
    }

    public void setSelectedUserID(int selectedUserID) {
        this.selectedUserID = selectedUserID;
    }

    public int getSelectedBookingID() {
        return selectedBookingID;
    }

    public void setSelectedBookingID(int selectedBookingID) {
        this.selectedBookingID = selectedBookingID;
    }

    public int getSelectedBookingParticipantID() {
        return selectedBookingParticipantID;
    }

    public void setSelectedBookingParticipantID(int selectedBookingParticipantID) {
        this.selectedBookingParticipantID = selectedBookingParticipantID;
    }

    public int getSelectedSlotID() {
        return selectedSlotID;
    }

    public void setSelectedSlotID(int selectedSlotID) {
        this.selectedSlotID = selectedSlotID;
    }

    public boolean isBookedByThisUser() {
        return bookedByThisUser;
    }

    public void setBookedByThisUser(boolean bookedByThisUser) {
        this.bookedByThisUser = bookedByThisUser;
    }

    public boolean isThisUserIsStarPerson() {
        return thisUserIsStarPerson;
    }

    public void setThisUserIsStarPerson(boolean thisUserIsStarPerson) {
        this.thisUserIsStarPerson = thisUserIsStarPerson;
    }

    public boolean isCanEdit() {
        return canEdit;
    }

    public void setCanEdit(boolean canEdit) {
        this.canEdit = canEdit;
    }

    public int getCount() {
        return this.data.size();
    }

    public Object getItem(int i) {
        return this.data.get(i);
    }

    /**
     * The position doubles as the row ID.
     */
    public long getItemId(int i) {
        return i;
    }

    public View getView(final int position, View convertView, ViewGroup parent) {

        View rowView = convertView;

        // A recycled row keeps whatever state its previous item left on it unless this call
        // overwrites it.
        if (rowView == null) {
            rowView = inflater.inflate(R.layout.row_activity, null);
        }

        final BookingActivity ba = this.data.get(position);
        CheckBox activityCheckBox = (CheckBox)rowView.findViewById(R.id.chkPickActivity);
        TextView activityDay = (TextView)rowView.findViewById(R.id.tvActivityDay);
        TextView activityCost = (TextView)rowView.findViewById(R.id.tvActivityCost);
        ImageButton moreActivityDetails = (ImageButton)rowView.findViewById(R.id.btnMoreActivityDetails);

        // Hidden when this user did not make the booking and the mystery value is 2, or is
        // positive while this user is the star person. Example: a non-booker who is the star
        // person sees value 1 as a mystery row.
        if (!isBookedByThisUser() && (ba.getMysteryActivity() == 2 || (isThisUserIsStarPerson() && ba.getMysteryActivity() > 0))) {
            // the activity is hidden from this user, so it is shown as a mystery
            activityCheckBox.setText("Mystery Activity");
            // The day and the saved tick still show on a hidden row; only the name, the cost and
            // the details button are masked.
            activityCheckBox.setChecked(ba.getFlag() == 1);
            activityCheckBox.setEnabled(false);
            activityDay.setText("Day " + ba.getAssignedDay());
            activityCost.setText("");
            moreActivityDetails.setEnabled(false);
            moreActivityDetails.setVisibility(View.INVISIBLE);
        } else {
            // for a provisional booking the accommodation is named by the booking's location
            if (ba.getActivityType().equals("ACCOMMODATION") && MyApp.getInstance().getSelectedBooking().getProvisionalBooking() == 1) {
                activityCheckBox.setText("Accommodation in " + MyApp.getInstance().getSelectedBooking().getLocationName());
            } else {
                activityCheckBox.setText(ba.getActivityName());
            }

            activityDay.setText("Day " + ba.getAssignedDay());
            if (ba.getActivityType().equals("ADDITIONAL")) {
                activityCheckBox.setChecked(true);
                activityCheckBox.setEnabled(false);
            }
            if (ba.getCostPerPerson() > 0) {
                // Example: a cost of 12.5 shows as £12.50; a cost of zero or less hides the label.
                activityCost.setText(String.format("£%.2f", ba.getCostPerPerson()));
                activityCost.setVisibility(View.VISIBLE);
            } else {
                activityCost.setVisibility(View.INVISIBLE);
            }
            // The listener looks up data.get(position) when clicked and hands it to the next
            // screen through the app object.
            moreActivityDetails.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    MyApp app = (MyApp) context.getApplicationContext();
                    app.setSelectedBookingActivity(data.get(position));
                    Intent intent = new Intent(context, ActivityDetailsActivity.class);
                    context.startActivity(intent);
                }
            });
            moreActivityDetails.setEnabled(true);
            moreActivityDetails.setVisibility(View.VISIBLE);
            activityCheckBox.setChecked(ba.getFlag() == 1);

            if (isCanEdit()) {
                activityCheckBox.setEnabled(true);
                // Each click writes to the database at once; the second-to-last argument is 0 when
                // the box has just been ticked and 1 when it has been unticked.
                activityCheckBox.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View view) {
                        // A new helper is created on every click, using the application context
                        // rather than the row's context.
                        DatabaseHelper db = new DatabaseHelper(MyApp.getAppContext());
                        boolean participated = ((CheckBox) view).isChecked();

                        db.SetBookingParticipation(ba.getActivityType(), selectedBookingParticipantID, selectedUserID,
                                selectedBookingID, 0, selectedSlotID, ba.getBookingActivityID(), ba.getBookingAdditionalActionID(),
                                ba.getBookingAccommodationID(), 0, (participated) ? 0 : 1, 1);
                    }
                });
            } else {
                activityCheckBox.setEnabled(false);
            }
        }

        return rowView;
    }
}
