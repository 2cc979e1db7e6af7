/*
 * Holds what one user owes for a booking slot: the due date, paid flags, cost parts, amount paid
 * and a server-given total. It is read only from JSON and has no serialiser back. The amount owed
 * is worked out from the total and the amount paid, floored at zero. toString shows either that
 * figure or a free-text note when one has been set, and the list helper turns a JSON array into
 * these objects.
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

public class PaymentDue implements Serializable {
    int userID;
    int bookingID;
    int slotID;
    Date dueDate;
    /**
     * Int flags read from BalancePaid and ProvisionalPayment; nothing in this class interprets
     * them.
     */
    int balancePaid;
    int provisionalPayment;
    double activitiesCost;
    double accommodationCost;
    double amountPaid;
    /**
     * Read directly from TotalCost. getAmountOwed uses this value, not the sum of the two cost
     * parts.
     */
    double totalCost;
    Date syncedDate;
    String note;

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

    public int getSlotID() {
        return slotID;
    }

    public void setSlotID(int slotID) {
        this.slotID = slotID;
    }

    public Date getDueDate() {
        return dueDate;
    }

    public void setDueDate(Date dueDate) {
        this.dueDate = dueDate;
    }

    public int getBalancePaid() {
        return balancePaid;
    }

    public void setBalancePaid(int balancePaid) {
        this.balancePaid = balancePaid;
    }

    public int getProvisionalPayment() {
        return provisionalPayment;
    }

    public void setProvisionalPayment(int provisionalPayment) {
        this.provisionalPayment = provisionalPayment;
    }

    public double getActivitiesCost() {
        return activitiesCost;
    }

    public void setActivitiesCost(double activitiesCost) {
        this.activitiesCost = activitiesCost;
    }

    public double getAccommodationCost() {
        return accommodationCost;
    }

    public void setAccommodationCost(double accommodationCost) {
        this.accommodationCost = accommodationCost;
    }

    public double getAmountPaid() {
        return amountPaid;
    }

    public void setAmountPaid(double amountPaid) {
        this.amountPaid = amountPaid;
    }

    public Date getSyncedDate() {
        return syncedDate;
    }

    public void setSyncedDate(Date syncedDate) {
        this.syncedDate = syncedDate;
    }

    /**
     * Adds the two cost parts; for example, 80.0 for activities and 40.0 for accommodation give
     * 120.0. The result can differ from totalCost because the two are stored separately.
     */
    public double getSumCost() {return activitiesCost + accommodationCost; }

    public double getTotalCost(){    return totalCost;
}

    public void setTotalCost(double totalCost){    this.totalCost = totalCost;
}

    public double getAmountOwed() {
        // For example, totalCost 120.0 and amountPaid 75.0 give 45.0. A payment of 150.0 would
        // give -30.0, which is clamped to 0.0, so an overpayment never shows as a negative debt.
        double result = totalCost - getAmountPaid();
        if (result < 0.0d)
            result = 0.0d;

        return result;
    }

    public String getNote() {
        return note;
    }

    public void setNote(String note) {
        this.note = note;
    }

    /**
     * amountPaid is left at Java's 0.0 and note at null, so toString on a fresh object shows
     * "0.0".
     */
    public PaymentDue() {
        dueDate = new Date();
        activitiesCost = 0.0d;
        accommodationCost = 0.0d;
        totalCost = 0.0d;
        syncedDate = Utils.DefaultSyncedDate();
    }

    public PaymentDue(JSONObject JO) {
        // A missing or non-numeric key stops parsing at that point and is only logged. Later
        // fields stay at defaults, so an object whose TotalCost was not read reports nothing owed,
        // because 0.0 minus any non-negative payment is clamped to 0.0.
        try {
            bookingID = JO.getInt("BookingID");
            userID = JO.getInt("UserID");
            slotID = JO.getInt("SlotID");
            dueDate = Utils.WCFJSONToDate(JO.getString("DueDate"));
            balancePaid = JO.getInt("BalancePaid");
            provisionalPayment = JO.getInt("ProvisionalPayment");
            activitiesCost = JO.getDouble("ActivitiesCost");
            accommodationCost = JO.getDouble("AccommodationCost");
            amountPaid = JO.getDouble("AmountPaid");
            totalCost = JO.getDouble("TotalCost");
            syncedDate = new Date();
            // An empty note makes toString fall back to the amount owed.
            note = "";
        }
        catch (JSONException e) {
            Log.e("Freedom", e.toString());
        }
    }

    public static List<PaymentDue> GetPaymentsDueListFromJSONArray (JSONArray JA) {
        List<PaymentDue> result = new ArrayList<PaymentDue>();
        try {
            // Returns the entries parsed before the first index that is not a JSON object.
            for (int i = 0; i < JA.length(); i++) {
                JSONObject b = JA.getJSONObject(i);
                PaymentDue paymentDue = new PaymentDue(b);
                result.add(paymentDue);
            }
        } catch (JSONException e) {
            Log.e("Freedom", e.toString());
        }
        return result;
    }

    @Override
    public String toString () {
        // Null and empty notes both count as absent; for example, an amount owed of 45.5 shows
        // "45.5".
        if (note == null || note.isEmpty())
            return (String.valueOf(getAmountOwed()));
        else
            return (note);
    }


}
