/*
 * Holds one place on a booking, linking a slot to a user and, when the server sends them, to that
 * user's details and mobile preferences. The JSON constructor reads the IDs and flags, builds the
 * nested User and MobilePreferences objects only when their keys are present and not JSON null,
 * and stamps syncedDate with the current time. The list method applies that constructor to each
 * element of an array. toString names the person or marks the place as open.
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

public class BookingParticipant  implements Serializable {
	int bookingParticipantID;
	int bookingID;
	int userID;
	int slotID;
	int specialPerson;
	int cancelled;
	Date syncedDate;
	/**
	 * Null when AttendeeUser was absent or JSON null; toString then reports an open place.
	 */
	User user;
	/**
	 * Null under the same conditions for AttendeeMobilePreferences.
	 */
	MobilePreferences mobilePreferences;
	
	public int getBookingParticipantID() {
		return bookingParticipantID;
	}

	public void setBookingParticipantID(int bookingParticipantID) {
		this.bookingParticipantID = bookingParticipantID;
	}

	public int getBookingID() {
		return bookingID;
	}

	public void setBookingID(int bookingID) {
		this.bookingID = bookingID;
	}

	public int getUserID() {
		return userID;
	}

	public void setUserID(int userID) {
		this.userID = userID;
	}

	public int getSlotID() {
		return slotID;
	}

	public void setSlotID(int slotID) {
		this.slotID = slotID;
	}

	public int getSpecialPerson() {
		return specialPerson;
	}

	public void setSpecialPerson(int specialPerson) {
		this.specialPerson = specialPerson;
	}

	public int getCancelled() {
		return cancelled;
	}

	public void setCancelled(int cancelled) {
		this.cancelled = cancelled;
	}

	public User getUser() {
		return user;
	}

	public void setUser(User user) {
		this.user = user;
	}

	public MobilePreferences getMobilePreferences() {
		return mobilePreferences;
	}

	public void setMobilePreferences(MobilePreferences mobilePreferences) {
		this.mobilePreferences = mobilePreferences;
	}

	public Date getSyncedDate() {
		return syncedDate;
	}

	public void setSyncedDate(Date syncedDate) {
		this.syncedDate = syncedDate;
	}

	public BookingParticipant() {
		super();
		this.syncedDate = Utils.DefaultSyncedDate();
	}
	
	
	public BookingParticipant(JSONObject jo) {
        try {
        	this.bookingParticipantID = jo.getInt("BookingParticipantID");
        	this.bookingID = jo.getInt("BookingID");
        	this.userID = jo.getInt("UserID");
        	this.slotID = jo.getInt("SlotID");
        	this.specialPerson = jo.getInt("SpecialPerson");
        	this.cancelled = jo.getInt("Cancelled");
        	// Both has and isNull are checked because getJSONObject throws on an absent key and on
        	// a JSON null value alike.
        	if (jo.has("AttendeeUser")) {
	        	if (!jo.isNull("AttendeeUser")) {
		        	JSONObject joUser = jo.getJSONObject("AttendeeUser");
		            this.user = new User(joUser);
	        	}
        	}
        	
        	if (jo.has("AttendeeMobilePreferences")) {
	        	if (!jo.isNull("AttendeeMobilePreferences")) {
	        		JSONObject joPref = jo.getJSONObject("AttendeeMobilePreferences");
	        		this.mobilePreferences = new MobilePreferences(joPref);
	        	}
        	}
        	
        	// It is set last, so a JSONException above leaves syncedDate null along with the
        	// fields not yet read.
        	this.syncedDate = new Date();

        } catch (JSONException e) {
            Log.e("Freedom", e.toString());
        }
	}
	
	/**
	 * Ends early only if ja.getJSONObject throws, and then returns the participants parsed so far.
	 */
	public static List<BookingParticipant> GetBookingParticipantListFromJSONArray(JSONArray ja) {
		List<BookingParticipant> list = new ArrayList<BookingParticipant>();
        try {  
        	for (int i = 0; i < ja.length(); i++) {
				JSONObject jo = ja.getJSONObject(i);
				list.add(new BookingParticipant(jo));
        	}
        } catch (JSONException e) {
            Log.e("Freedom", e.toString());
        }
        return list;		
	}

	public String toString() {
		// With a user whose first name is A and last name is B, the result is A B.
		if (this.user != null) {
			return this.user.getFirstName() + " " + this.user.getLastName();
		} else {
			return "(open place)";
		}
	}
	

}
