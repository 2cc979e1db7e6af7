/*
 * Holds one scheduled item of a booking, such as an activity with its descriptions, site details,
 * timing and prices, and builds instances from the server's JSON. The JSON constructor copies each
 * keyed field and stamps syncedDate with the current time. startDate is set only by
 * setStartDateByBookingDate, which works it out from the booking's start date and the assigned
 * day. That call therefore has to come after assignedDay is set and before anything formats the
 * date. The flag field, too, is set only through its setter.
 */
package com.pelriza.FreedomApp.Model;

import android.util.Log;

import com.pelriza.FreedomApp.Utils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BookingActivity implements Serializable{
	int bookingActivityID;
	int bookingAdditionalActionID;
	int bookingAccommodationID;
	String activityType;
	int bookingID;
	int activityID;
	String activityName;
	String shortDescription;
	String descriptionPara1;
	String descriptionPara2;
	String url;
	int numberOfPeople;
	/**
	 * One-based day within the booking: day 1 falls on the booking's start date. It drives both
	 * the date calculation and the day headings in the tickets list.
	 */
	int assignedDay;
	/**
	 * Holds the position within a day as the server gives it; this class never sorts by it.
	 */
	int dayOrder;
	/**
	 * Worked out, never parsed: it stays null until setStartDateByBookingDate runs.
	 */
	Date startDate;
	/**
	 * Start time and duration stay as the server's strings and are never parsed.
	 */
	String startTime;
	String duration;
	String siteAddress;
	String siteTelephone;
	String siteContact;
	String supplierRef;
	String directions;
	/**
	 * Both money figures are kept as doubles straight from JSON; this class does no arithmetic
	 * with them.
	 */
	double costPerPerson;
	double priceToClient;
	int mysteryActivity;
	Date syncedDate;
	int flag;
	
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
	public String getActivityType() {
		return activityType;
	}
	public void setActivityType(String activityType) {
		this.activityType = activityType;
	}
	public int getBookingID() {
		return bookingID;
	}
	public void setBookingID(int bookingID) {
		this.bookingID = bookingID;
	}
	public int getActivityID() {
		return activityID;
	}
	public void setActivityID(int activityID) {
		this.activityID = activityID;
	}
	public String getActivityName() {
		return activityName;
	}
	public void setActivityName(String activityName) {
		this.activityName = activityName;
	}
	public String getDuration() {
		return duration;
	}
	public void setDuration(String duration) {
		this.duration = duration;
	}
	public String getShortDescription() {
		return shortDescription;
	}
	public void setShortDescription(String shortDescription) {
		this.shortDescription = shortDescription;
	}
	public String getDescriptionPara1() {
		return descriptionPara1;
	}
	public void setDescriptionPara1(String descriptionPara1) {
		this.descriptionPara1 = descriptionPara1;
	}
	public String getDescriptionPara2() {
		return descriptionPara2;
	}
	public void setDescriptionPara2(String descriptionPara2) {
		this.descriptionPara2 = descriptionPara2;
	}
	public String getDirections() {
		return directions;
	}
	public void setDirections(String directions) {
		this.directions = directions;
	}
	public String getSiteAddress() {
		return siteAddress;
	}
	public void setSiteAddress(String siteAddress) {
		this.siteAddress = siteAddress;
	}
	public String getSiteTelephone() {
		return siteTelephone;
	}
	public void setSiteTelephone(String siteTelephone) {
		this.siteTelephone = siteTelephone;
	}
	public String getSupplierRef() {
		return supplierRef;
	}
	public void setSupplierRef(String supplierRef) {
		this.supplierRef = supplierRef;
	}
	public String getSiteContact() {
		return siteContact;
	}
	public void setSiteContact(String siteContact) {
		this.siteContact = siteContact;
	}
	public String getUrl() {
		return url;
	}
	public void setUrl(String url) {
		this.url = url;
	}
	public double getCostPerPerson() {
		return costPerPerson;
	}
	public void setCostPerPerson(double costPerPerson) {
		this.costPerPerson = costPerPerson;
	}
	public double getPriceToClient() {
		return priceToClient;
	}
	public void setPriceToClient(double priceToClient) {
		this.priceToClient = priceToClient;
	}
	public int getMysteryActivity() {
		return mysteryActivity;
	}
	public void setMysteryActivity(int mysteryActivity) {
		this.mysteryActivity = mysteryActivity;
	}
	public int getAssignedDay() {
		return assignedDay;
	}
	public void setAssignedDay(int assignedDay) {
		this.assignedDay = assignedDay;
	}
	public int getDayOrder() {
		return dayOrder;
	}
	public void setDayOrder(int dayOrder) {
		this.dayOrder = dayOrder;
	}
	public int getNumberOfPeople() {
		return numberOfPeople;
	}
	public void setNumberOfPeople(int assignedPeople) {
		this.numberOfPeople = assignedPeople;
	}
	public Date getStartDate() {
		return startDate;
	}
	/**
	 * Adds assignedDay minus one calendar days to the booking start and keeps its time of day.
	 * With assignedDay 3, a booking starting on the 10th gives the 12th, and assignedDay 0 gives
	 * the day before the start. Calendar carries the month and year over as needed.
	 */
	public void setStartDateByBookingDate(Date bookingStartDate) {
		Calendar cal = Calendar.getInstance();
		cal.setTime(bookingStartDate);
		cal.add(Calendar.DATE, this.assignedDay-1);
		this.startDate = cal.getTime();
	}
	public String getStartTime() {
		return startTime;
	}
	public void setStartTime(String startTime) {
		this.startTime = startTime;
	}
	public Date getSyncedDate() {
		return syncedDate;
	}
	public void setSyncedDate(Date syncedDate) {
		this.syncedDate = syncedDate;
	}
	public int getFlag() {
		return flag;
	}
	public void setFlag(int flag) {
		this.flag = flag;
	}
	
	
	/**
	 * Used for items built locally: syncedDate comes from the Utils default rather than the
	 * current time, and startDate stays null.
	 */
	public BookingActivity() {
		this.syncedDate = Utils.DefaultSyncedDate();
	}
	
	/**
	 * A missing or mistyped key raises JSONException, which is logged and leaves that field and
	 * every later one at Java defaults, syncedDate among them.
	 */
	public BookingActivity(JSONObject jo) {
        try {
        	this.bookingActivityID = jo.getInt("BookingActivityID");
        	this.bookingAdditionalActionID = jo.getInt("BookingAdditionalActionID");
        	this.bookingAccommodationID = jo.getInt("BookingAccommodationID");
        	this.activityType = jo.getString("ActivityType");
        	this.bookingActivityID = jo.getInt("BookingActivityID");
        	this.bookingID = jo.getInt("BookingID");
        	this.activityID = jo.getInt("ActivityID");
        	this.activityName = jo.getString("ActivityName");
        	this.shortDescription = jo.getString("ShortDescription");
        	this.descriptionPara1 = jo.getString("DescriptionPara1");
        	this.descriptionPara2 = jo.getString("DescriptionPara2");
        	this.url = jo.getString("URL");
        	this.numberOfPeople = jo.getInt("NumberOfPeople");
        	this.assignedDay = jo.getInt("AssignedDay");
        	this.dayOrder = jo.getInt("DayOrder");
        	this.startTime = jo.getString("StartTime");
        	this.duration = jo.getString("Duration");
        	this.siteAddress = jo.getString("SiteAddress");
        	this.siteTelephone = jo.getString("SiteTelephone");
        	this.siteContact = jo.getString("SiteContact");
        	this.supplierRef = jo.getString("SupplierRef");
        	this.directions = jo.getString("Directions");
        	this.costPerPerson = jo.getDouble("CostPerPerson");
        	this.priceToClient = jo.getDouble("PriceToClient");
        	this.mysteryActivity = jo.getInt("MysteryActivity");
			this.syncedDate = new Date();
        } catch (JSONException e) {
            Log.e("Freedom", e.toString());
        }
	}
	
	/**
	 * The constructor catches its own errors, so only ja.getJSONObject can end the loop early. The
	 * list then holds the items parsed before the failure, and an empty array gives an empty list.
	 */
	public static List<BookingActivity> GetBookingActivityListFromJSONArray(JSONArray ja) {
		List<BookingActivity> list = new ArrayList<BookingActivity>();
        try {  
        	for (int i = 0; i < ja.length(); i++) {
				JSONObject jo = ja.getJSONObject(i);
				list.add(new BookingActivity(jo));
        	}
        } catch (JSONException e) {
            Log.e("Freedom", e.toString());
        }
        return list;		
	}
	
	/**
	 * The name alone, with no day or time, is the text form of an activity.
	 */
	public String toString() {
		return this.getActivityName();
	}
	
	
	
	
}
