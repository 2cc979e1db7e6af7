/*
 * Checks the per-attendee activities screen, reached from Home through Attendees and a tap on one
 * row of the attendee list. It is run both as the booker and as another member. The helpers wait
 * for the list and its ticks to load, then find a row's checkbox by activity name. The tests cover
 * which ticks and names are shown, the masking of mystery activities, and how ticking or unticking
 * an activity is queued in the local database for upload.
 */
package com.pelriza.FreedomApp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.pelriza.FreedomApp.Activities.ActivityDetailsActivity;
import com.pelriza.FreedomApp.Activities.AttendeeActivitiesActivity;
import com.pelriza.FreedomApp.Activities.AttendeesActivity;
import com.pelriza.FreedomApp.Activities.HomeActivity;
import com.pelriza.FreedomApp.Model.BookingActivity;
import com.pelriza.FreedomApp.Model.BookingParticipantActivity;

import org.junit.Test;

public class ActivitiesTest extends AppTestBase {

    /** Home, Attendees, then the attendee in the given row of the list. */
    private AttendeeActivitiesActivity activitiesOf(String email, String password, int position) throws Exception {
        HomeActivity home = home(email, password);
        select(home, 5001);
        home.findViewById(R.id.btnAttendees).performClick();
        AttendeesActivity attendees = next(home, AttendeesActivity.class);
        ListView people = attendees.findViewById(R.id.lvwAttendees);
        // Waits for all three attendee rows; populateItems then lays the list out so
        // performItemClick has a child view to click.
        idleUntil(() -> people.getAdapter().getCount() == 3);
        shadowOf(people).populateItems();
        shadowOf(people).performItemClick(position);
        AttendeeActivitiesActivity a = next(attendees, AttendeeActivitiesActivity.class);
        ListView list = a.findViewById(R.id.lvwActivities);
        // Four names alone are not enough: the wait also needs the flags to sum to 3 for row 0 or
        // 2 for any other row, so it ends only after that attendee's ticks have been loaded.
        idleUntil(() -> list.getAdapter().getCount() == 4 && flagged(list) == (position == 0 ? 3 : 2));
        return a;
    }

    /**
     * Adds getFlag over every item; with flags of 0 or 1 this is the number of ticked activities,
     * e.g. flags 1,0,1,0 give 2.
     */
    private static int flagged(ListView list) {
        int n = 0;
        for (int i = 0; i < list.getAdapter().getCount(); i++) n += ((BookingActivity) list.getAdapter().getItem(i)).getFlag();
        return n;
    }

    private static View row(AttendeeActivitiesActivity a, String name) {
        ListView list = a.findViewById(R.id.lvwActivities);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Builds a fresh row through the adapter with no convertView instead of reading
            // on-screen children, so rows that are not laid out can still be found; the first
            // matching name wins.
            if (((BookingActivity) list.getAdapter().getItem(i)).getActivityName().equals(name)) return list.getAdapter().getView(i, null, list);
        }
        // The missing name becomes the failure message.
        throw new AssertionError(name);
    }

    private static CheckBox box(AttendeeActivitiesActivity a, String name) {
        return row(a, name).findViewById(R.id.chkPickActivity);
    }

    @Test
    public void theBookerSeesAnAttendeesActivitiesTicksAndContacts() throws Exception {
        AttendeeActivitiesActivity a = activitiesOf("alice@example.com", "freedom1", 1);
        assertEquals("Bob Baker", ((TextView) a.findViewById(R.id.tvAttendeeActivitiesName)).getText().toString());
        assertTrue(box(a, "Hotel Arts").isChecked());
        assertFalse(box(a, "Flamenco Lesson").isChecked());
        assertEquals("Secret Show", box(a, "Secret Show").getText().toString());
        assertEquals(View.GONE, a.findViewById(R.id.btnCallAttendee).getVisibility());
        assertEquals(View.VISIBLE, a.findViewById(R.id.btnEmailAttendee).getVisibility());
    }

    @Test
    public void mysteriesAreMaskedForTheStarPerson() throws Exception {
        AttendeeActivitiesActivity a = activitiesOf("bob@example.com", "freedom2", 1);
        // In this member's view the same activities show "Mystery Activity" in place of their
        // names. The booker saw "Secret Show" by name in the first test.
        assertEquals("Mystery Activity", box(a, "Surprise Dinner").getText().toString());
        assertEquals("Mystery Activity", box(a, "Secret Show").getText().toString());
        assertEquals("Flamenco Lesson", box(a, "Flamenco Lesson").getText().toString());
    }

    @Test
    public void tickingAnActivityStoresItForUploadAndTheNextRefreshKeepsIt() throws Exception {
        AttendeeActivitiesActivity a = activitiesOf("alice@example.com", "freedom1", 1);
        CheckBox flamenco = box(a, "Flamenco Lesson");
        assertTrue(flamenco.isEnabled());
        flamenco.performClick();
        // Ticking queues an entry at once, with no idling: the first pending entry names the
        // activity and participant, and toDelete 0 marks an addition.
        BookingParticipantActivity pending = app().getDb().GetBookingParticipantActivitiesNeedUploading().get(0);
        assertEquals(9001, pending.getBookingActivityID());
        assertEquals(7002, pending.getBookingParticipantID());
        assertEquals(0, pending.getToDelete());
        // Reopening with the same intent builds a new screen, and settle lets its refresh from the
        // service finish. The queue still holding exactly one entry shows the refresh neither
        // dropped nor doubled the pending tick.
        AttendeeActivitiesActivity again = open(AttendeeActivitiesActivity.class, a.getIntent());
        settle();
        assertEquals(1, app().getDb().GetBookingParticipantActivitiesNeedUploading().size());
        assertTrue(box(again, "Flamenco Lesson").isChecked());
    }

    @Test
    public void detailsShowTheActivityAndItsAttendBox() throws Exception {
        AttendeeActivitiesActivity a = activitiesOf("alice@example.com", "freedom1", 0);
        row(a, "Flamenco Lesson").findViewById(R.id.btnMoreActivityDetails).performClick();
        ActivityDetailsActivity d = next(a, ActivityDetailsActivity.class);
        assertEquals("Flamenco Lesson", ((TextView) d.findViewById(R.id.tvActivityDetailTitle)).getText().toString());
        assertTrue(((TextView) d.findViewById(R.id.tvActivityDetailDescription)).getText().toString().startsWith("An hour with a professional dancer"));
        assertTrue(((TextView) d.findViewById(R.id.tvActivityDetailWhen)).getText().toString().endsWith("18:00"));
        CheckBox attend = d.findViewById(R.id.chkActivityDetailAttend);
        // The row-0 attendee already has this activity, so clicking the box unticks it and queues
        // an entry with toDelete 1.
        assertTrue(attend.isChecked());
        assertTrue(attend.isEnabled());
        assertEquals("Yes! I will attend this activity", attend.getText().toString());
        attend.performClick();
        BookingParticipantActivity pending = app().getDb().GetBookingParticipantActivitiesNeedUploading().get(0);
        assertEquals(9001, pending.getBookingActivityID());
        assertEquals(1, pending.getToDelete());
    }
}
