/*
 * Stores a user's per-booking choices about sharing email and phone as ints, and converts them to
 * and from the REST service's JSON. Preferences built with the no-argument constructor are flagged
 * for upload with the default synced date. Preferences parsed from server JSON are flagged as
 * unchanged and stamped with the parse time.
 */
package com.pelriza.FreedomApp.Model;

import android.util.Log;

import com.pelriza.FreedomApp.Utils;

import java.io.Serializable;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class MobilePreferences implements Serializable {
    int userID;
    int bookingID;
    /**
     * Read and sent as a plain int; nothing in this class restricts the value.
     */
    int shareEmail;
    int sharePhone;
    Date syncedDate;
    int needsUploading;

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

    public int getShareEmail() {
        return shareEmail;
    }

    public void setShareEmail(int shareEmail) {
        this.shareEmail = shareEmail;
    }

    public int getSharePhone() {
        return sharePhone;
    }

    public void setSharePhone(int sharePhone) {
        this.sharePhone = sharePhone;
    }

    public Date getSyncedDate() {
        return syncedDate;
    }

    public void setSyncedDate(Date syncedDate) {
        this.syncedDate = syncedDate;
    }

    public int getNeedsUploading() {
        return needsUploading;
    }

    public void setNeedsUploading(int needsUploading) {
        this.needsUploading = needsUploading;
    }

    public MobilePreferences() {
        syncedDate = Utils.DefaultSyncedDate();
        needsUploading = 1;
    }

    public MobilePreferences (JSONObject JO) {
        // On a missing key the catch only logs, and the fields after it keep Java defaults, so
        // syncedDate can be null and needsUploading 0.
        try {
            userID = JO.getInt("UserID");
            bookingID = JO.getInt("BookingID");
            shareEmail = JO.getInt("ShareEmail");
            sharePhone = JO.getInt("SharePhone");
            syncedDate = new Date();
            needsUploading = 0;
        }
        catch (JSONException e) {
            Log.e("Freedom", e.toString());
        }
    }

    public JSONObject toRestJSON() {
        JSONObject JO = new JSONObject();
        try {
            // Only the four preference values go to the server; syncedDate and needsUploading stay
            // local.
            JO.put("UserID", getUserID());
            JO.put("BookingID", getBookingID());
            JO.put("ShareEmail", getShareEmail());
            JO.put("SharePhone", getSharePhone());
            return JO;
        }
        catch (JSONException e) {
            Log.e("Freedom", e.toString());
            return null;
        }
    }

    public String toString () {
        // Compact debug text; for example, user 5, booking 9, shareEmail 1, sharePhone 0 with an
        // upload pending gives " u 5 b 9 e 1 p 0 up 1".
        return " u " + userID + " b " + bookingID + " e " + shareEmail + " p " + sharePhone + " up " + needsUploading;
    }

}
