/*
 * Holds one booking as sent by the server, with its party, dates, location, integer status flags
 * and participant list, and turns JSON objects or arrays into Booking instances. The JSON
 * constructor reads each field by key, converts the two dates through Utils.WCFJSONToDate, starts
 * with an empty participant list and stamps syncedDate with the current time. The no-argument
 * constructor takes its synced date from Utils.DefaultSyncedDate instead. The status checks treat
 * a flag value of 1 as set.
 */
package com.pelriza.FreedomApp.Model;

import android.util.Log;

import com.pelriza.FreedomApp.Utils;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Booking  implements Serializable {
	int bookingID;
	int bookedByUserID;
	String partyName;
	Date startDate;
	Date endDate;
	int locationID;
	String locationName;
	int agentID;
	String picName;
	int bookingParticipantID;
	/**
	 * Never filled from JSON; both constructors leave it empty, so participants are attached later
	 * through setParticipants.
	 */
	List<BookingParticipant> participants;
	int balancePaid;
	int itinerarySent;
	Date syncedDate;
	int provisionalBooking;
	
	public int getBookingID() {
		return bookingID;
	}

	public void setBookingID(int bookingID) {
		this.bookingID = bookingID;
	}

	public int getBookedByUserID() {
		return bookedByUserID;
	}

	public void setBookedByUserID(int bookedByUserID) {
		this.bookedByUserID = bookedByUserID;
	}

	public String getPartyName() {
		return partyName;
	}

	public void setPartyName(String partyName) {
		this.partyName = partyName;
	}

	public Date getStartDate() {
		return startDate;
	}

	public void setStartDate(Date startDate) {
		this.startDate = startDate;
	}

	public Date getEndDate() {
		return endDate;
	}

	public void setEndDate(Date endDate) {
		this.endDate = endDate;
	}
	
	public int getLocationID() {
		return locationID;
	}

	public void setLocationID(int locationID) {
		this.locationID = locationID;
	}

	public String getLocationName() {
		return locationName;
	}

	public void setLocationName(String locationName) {
		this.locationName = locationName;
	}

	public int getAgentID() {
		return agentID;
	}

	public void setAgentID(int agentID) {
		this.agentID = agentID;
	}

	public String getPicName() {
		return picName;
	}

	public void setPicName(String picName) {
		this.picName = picName;
	}
	
	public int getBookingParticipantID() {
		return bookingParticipantID;
	}

	public void setBookingParticipantID(int bookingParticipantID) {
		this.bookingParticipantID = bookingParticipantID;
	}

	public List<BookingParticipant> getParticipants() {
		return participants;
	}

	public void setParticipants(List<BookingParticipant> participants) {
		this.participants = participants;
	}

	public int getBalancePaid() {
		return balancePaid;
	}

	public void setBalancePaid(int balancePaid) {
		this.balancePaid = balancePaid;
	}

	public int getItinerarySent() {
		return itinerarySent;
	}

	public void setItinerarySent(int itinerarySent) {
		this.itinerarySent = itinerarySent;
	}

	public int getProvisionalBooking() {
		return provisionalBooking;
	}

	public void setProvisionalBooking(int provisionalBooking) {
		this.provisionalBooking = provisionalBooking;
	}
	
	public Date getSyncedDate() {
		return syncedDate;
	}

	public void setSyncedDate(Date syncedDate) {
		this.syncedDate = syncedDate;
	}

	/**
	 * Tickets need both the balance paid and the itinerary sent. A booking with only balancePaid
	 * set is locked but has no tickets.
	 */
	public boolean isTicketsAvailable() {
		return balancePaid ==1 && itinerarySent ==1;
	}

	public boolean isLocked() {
		return balancePaid == 1;
	}
	
	public Booking() {
		this.participants = new ArrayList<BookingParticipant>();
		this.syncedDate = Utils.DefaultSyncedDate();
	}
	
	/**
	 * A JSONException on any key is logged and stops parsing there. Fields read earlier keep their
	 * values, and later ones stay at Java defaults, including a null participants list and
	 * syncedDate.
	 */
	public Booking(JSONObject jo) {
        try {
        	this.bookingID = jo.getInt("BookingID");
        	this.bookedByUserID = jo.getInt("BookedByUserID");
        	this.partyName = jo.getString("PartyName");
        	this.startDate = Utils.WCFJSONToDate(jo.getString("StartDate"));
			this.endDate = Utils.WCFJSONToDate(jo.getString("EndDate"));
        	this.locationID = jo.getInt("LocationID");
			this.locationName = jo.getString("LocationName");
        	this.agentID = jo.getInt("AgentID");
        	this.picName = jo.getString("PicName");
        	this.bookingParticipantID = jo.getInt("BookingParticipantID");
        	this.balancePaid = jo.getInt("BalancePaid");
        	this.itinerarySent = jo.getInt("ItinerarySent");
			this.provisionalBooking = jo.getInt("ProvisionalBooking");
			this.participants = new ArrayList<BookingParticipant>();
			this.syncedDate = new Date();
        } catch (JSONException e) {
            Log.e("Freedom", e.toString());
        }
	}
	
	/**
	 * Only ja.getJSONObject can throw here, because the constructor handles its own errors. A
	 * failure ends the loop and returns the bookings built so far, and an empty array gives an
	 * empty list.
	 */
	public static List<Booking> GetBookingListFromJSONArray(JSONArray ja) {
		List<Booking> list = new ArrayList<Booking>();
        try {  
        	for (int i = 0; i < ja.length(); i++) {
				JSONObject jo = ja.getJSONObject(i);
				list.add(new Booking(jo));
        	}
        } catch (JSONException e) {
            Log.e("Freedom", e.toString());
        }
        return list;	
	}

	/**
	 * Joins the party name and the start date as dd/MM/yyyy; a party named Team gives Team
	 * followed by a space and the date.
	 */
	public String toString() {
		SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
		return this.partyName + " " + sdf.format(this.startDate);
	}
	
	
}
