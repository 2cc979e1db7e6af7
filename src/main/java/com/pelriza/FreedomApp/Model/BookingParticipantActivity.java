/*
 * Holds one participant's link to a booking activity, slot, additional action or accommodation,
 * and moves it between local storage and a REST service as JSON. Objects built with the
 * no-argument constructor are marked as needing upload. Objects parsed from server JSON are marked
 * as synced, with the parse time. The list helper builds many objects from an array through that
 * same parsing constructor. toRestJSON sends the identifiers and the delete flag back, and
 * toString uses the nested activity's own text when one was parsed.
 */
package com.pelriza.FreedomApp.Model;

import android.util.Log;

import com.pelriza.FreedomApp.Utils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BookingParticipantActivity implements Serializable {
    int bookingParticipantID;
    int userID;
    int bookingID;
    int bookingParticipantActivityID;
    int bookingParticipantActivitySlotID;
    int bookingActivityID;
    int bookingAdditionalActionID;
    int bookingAccommodationID;
    String activityType;
    /**
     * Used as a 0/1 flag and sent to the server as ToDelete; both constructors start it at 0.
     */
    int toDelete;
    /**
     * Set to the parse time for server-sourced objects and to Utils.DefaultSyncedDate() for
     * locally created ones.
     */
    Date syncedDate;
    /**
     * 1 means a local change still has to be sent; 0 means the object matches what the server
     * returned.
     */
    int needsUploading;
    /**
     * Stays null unless the server JSON carried a non-null BookingActivity object.
     */
    BookingActivity bookingActivity;

    public String getActivityType() {
        return activityType;
    }

    public void setActivityType(String activityType) {
        this.activityType = activityType;
    }

    public int getBookingParticipantID() {
        return bookingParticipantID;
    }

    public void setBookingParticipantID(int bookingParticipantID) {
        this.bookingParticipantID = bookingParticipantID;
    }

    public int getUserID() {
        return userID;
    }

    public void setUserID(int userID) {
        this.userID = userID;
    }

    public int getBookingID() {
        return bookingID;
    }

    public void setBookingID(int bookingID) {
        this.bookingID = bookingID;
    }

    public int getBookingParticipantActivityID() {
        return bookingParticipantActivityID;
    }

    public void setBookingParticipantActivityID(int bookingParticipantActivityID) {
        this.bookingParticipantActivityID = bookingParticipantActivityID;
    }

    public int getBookingParticipantActivitySlotID() {
        return bookingParticipantActivitySlotID;
    }

    public void setBookingParticipantActivitySlotID(int bookingParticipantActivitySlotID) {
        this.bookingParticipantActivitySlotID = bookingParticipantActivitySlotID;
    }

    public int getBookingActivityID() {
        return bookingActivityID;
    }

    public void setBookingActivityID(int bookingActivityID) {
        this.bookingActivityID = bookingActivityID;
    }

    public int getBookingAdditionalActionID() {
        return bookingAdditionalActionID;
    }

    public void setBookingAdditionalActionID(int bookingAdditionalActionID) {
        this.bookingAdditionalActionID = bookingAdditionalActionID;
    }

    public int getBookingAccommodationID() {
        return bookingAccommodationID;
    }

    public void setBookingAccommodationID(int bookingAccommodationID) {
        this.bookingAccommodationID = bookingAccommodationID;
    }

    public Date getSyncedDate() {
        return syncedDate;
    }

    public void setSyncedDate(Date syncedDate) {
        this.syncedDate = syncedDate;
    }

    public int getToDelete() {
        return toDelete;
    }

    public void setToDelete(int toDelete) {
        this.toDelete = toDelete;
    }

    public int getNeedsUploading() {
        return needsUploading;
    }

    public void setNeedsUploading(int needsUploading) {
        this.needsUploading = needsUploading;
    }

    public BookingActivity getBookingActivity() {
        return bookingActivity;
    }

    public void setBookingActivity(BookingActivity bookingActivity) {
        this.bookingActivity = bookingActivity;
    }

    public BookingParticipantActivity() {
        // New local objects start with the default synced date and the upload flag set, so they
        // count as pending changes. The ID fields are zeroed explicitly, although Java already
        // defaults them to 0.
        syncedDate = Utils.DefaultSyncedDate();
        needsUploading = 1;
        bookingParticipantActivityID = 0;
        bookingParticipantActivitySlotID = 0;
        bookingActivityID = 0;
        bookingAdditionalActionID = 0;
        bookingAccommodationID = 0;
        toDelete = 0;
    }

    public BookingParticipantActivity(JSONObject JO) {
        // Each getInt or getString throws JSONException on a missing or non-convertible key. The
        // catch only logs, so the object keeps the fields read so far and the rest stay at Java
        // defaults: for example, a missing BookingActivityID leaves syncedDate null and
        // needsUploading 0.
        try {
            activityType = JO.getString("ActivityType");
            bookingParticipantID = JO.getInt("BookingParticipantID");
            userID = JO.getInt("UserID");
            bookingID = JO.getInt("BookingID");
            bookingParticipantActivityID = JO.getInt("BookingParticipantActivityID");
            bookingParticipantActivitySlotID = JO.getInt("BookingParticipantActivitySlotID");
            bookingActivityID = JO.getInt("BookingActivityID");
            bookingAdditionalActionID = JO.getInt("BookingAdditionalActionID");
            bookingAccommodationID = JO.getInt("BookingAccommodationID");
            // Both checks are needed: has() alone would pass an explicit JSON null, which
            // getJSONObject rejects with an exception that would abort the rest of the parse.
            if (JO.has("BookingActivity") && !JO.isNull("BookingActivity"))
                bookingActivity = new BookingActivity(JO.getJSONObject("BookingActivity"));
            // Marks the record as freshly synced and unchanged, since it mirrors the server's
            // copy.
            syncedDate = new Date();
            toDelete = 0;
            needsUploading = 0;
        }
        catch (JSONException e) {
            Log.e("Freedom", e.toString());
        }
    }

    public static List<BookingParticipantActivity> GetBookingParticipantActivityListFromJSONArray (JSONArray JA) {
        List<BookingParticipantActivity> result = new ArrayList<BookingParticipantActivity>();
        try {
            // A failure fetching element i stops the loop and returns only the elements before it.
            // A malformed element that is still an object is added half-filled, because its
            // constructor swallows its own errors.
            for (int i = 0; i < JA.length(); i++) {
                JSONObject b = JA.getJSONObject(i);
                BookingParticipantActivity bookingParticipantActivity = new BookingParticipantActivity(b);
                result.add(bookingParticipantActivity);
            }
        } catch (JSONException e) {
            Log.e("Freedom", e.toString());
        }
        return result;
    }

    public JSONObject toRestJSON() {
        JSONObject JO = new JSONObject();
        try {
            // needsUploading, syncedDate and the nested BookingActivity are local state and are
            // not sent.
            JO.put("ActivityType", getActivityType());
            JO.put("BookingParticipantID", getBookingParticipantID());
            JO.put("UserID", getUserID());
            JO.put("BookingID", getBookingID());
            JO.put("BookingParticipantActivityID", getBookingParticipantActivityID());
            JO.put("BookingParticipantActivitySlotID", getBookingParticipantActivitySlotID());
            JO.put("BookingActivityID", getBookingActivityID());
            JO.put("BookingAdditionalActionID", getBookingAdditionalActionID());
            JO.put("BookingAccommodationID", getBookingAccommodationID());
            JO.put("ToDelete", getToDelete());
            return JO;
        }
        catch (JSONException e) {
            Log.e("Freedom", e.toString());
            return null;
        }
    }

    @Override
    public String toString () {
        // For example, with no nested activity, bookingActivityID 12 and bookingParticipantID 7
        // give "Activity 12  7".
        if (bookingActivity != null)
            return bookingActivity.toString() + "  " + bookingParticipantID;
        else
            return "Activity " + bookingActivityID + "  " + bookingParticipantID;
    }
}
