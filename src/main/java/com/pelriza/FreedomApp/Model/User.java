/*
 * Holds one user's id, names, email, three phone numbers, sync date and optional picture as plain
 * fields. They are filled either by setters or from a JSON object. The class is Serializable so a
 * whole User can be passed along. ChatWhoRowAdapter reads getFullName and getProfilePic to draw a
 * row.
 */
package com.pelriza.FreedomApp.Model;

import android.util.Log;

import com.pelriza.FreedomApp.Utils;

import java.io.Serializable;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A person known to the app: an attendee, a chat poster or the group leader. profilePic is null
 * until a picture is stored for the user.
 */
public class User implements Serializable {
    int userID;
    String firstName;
    String lastName;
    String email;
    String telDay;
    String telNight;
    String telMobile;
    /**
     * There is no getter here; the no-argument constructor sets this to Utils.DefaultSyncedDate()
     * and the JSON constructor to the current time.
     */
    Date syncedDate;
    /**
     * Java serialization writes this field too, so a User that holds a picture serializes only if
     * ProfilePic is Serializable as well.
     */
    ProfilePic profilePic;

    public int getUserID() {
        return userID;
    }

    public void setUserID(int userID) {
        this.userID = userID;
    }

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getTelDay() {
        return telDay;
    }

    public void setTelDay(String telDay) {
        this.telDay = telDay;
    }

    public String getTelNight() {
        return telNight;
    }

    public void setTelNight(String telNight) {
        this.telNight = telNight;
    }

    public String getTelMobile() {
        return telMobile;
    }

    public void setTelMobile(String telMobile) {
        this.telMobile = telMobile;
    }

    public void setSyncedDate(Date syncedDate) {
        this.syncedDate = syncedDate;
    }

    public ProfilePic getProfilePic() {
        return profilePic;
    }

    public void setProfilePic(ProfilePic profilePic) {
        this.profilePic = profilePic;
    }

    public User() {
        super();
        // Without this, a User built field by field through the setters would have no sync date.
        this.syncedDate = Utils.DefaultSyncedDate();
    }

    /**
     * A missing key is only logged and leaves the later fields null.
     */
    public User(JSONObject jo) {
        try {
            // Keys are read in this order and getInt or getString throws at the first absent one.
            // For example, an object lacking "TelDay" keeps its id, names and email, but the three
            // phones and syncedDate stay unset.
            this.userID = jo.getInt("UserID");
            this.firstName = jo.getString("FirstName");
            this.lastName = jo.getString("LastName");
            this.email = jo.getString("Email");
            this.telDay = jo.getString("TelDay");
            this.telNight = jo.getString("TelNight");
            this.telMobile = jo.getString("TelMobile");
            // Set last, so a user gets the current time only when every key above was read.
            this.syncedDate = new Date();
        } catch (JSONException e) {
            Log.e("Freedom", e.toString());
        }
    }

    /**
     * First and last name joined by one space.
     */
    public String getFullName() {
        // A null part is printed as the text "null": firstName "X" with lastName null gives "X
        // null".
        return this.firstName + " " + this.lastName;
    }
}
