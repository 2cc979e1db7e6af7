/*
 * Keeps a local SQLite copy of booking data (bookings, users, participants, activities,
 * per-participant activity choices, pictures, chat, payments due and sharing preferences) and
 * converts rows to and from the model objects. Data methods call OpenDB before touching the
 * database; it lazily opens one writable connection held in a static field shared by every
 * instance, and CloseDB releases it. Refresh methods replace one slice of a table with caller
 * data, mostly by deleting and then inserting inside a transaction. The NeedsUploading flag marks
 * local edits: some refreshes delete only rows whose flag is 0 and let UNIQUE constraints reject
 * incoming duplicates, so pending edits survive. Dates are stored as epoch milliseconds and read
 * back into Date objects.
 */
package com.pelriza.FreedomApp;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.pelriza.FreedomApp.Model.Booking;
import com.pelriza.FreedomApp.Model.BookingActivity;
import com.pelriza.FreedomApp.Model.BookingParticipant;
import com.pelriza.FreedomApp.Model.BookingParticipantActivity;
import com.pelriza.FreedomApp.Model.Chat;
import com.pelriza.FreedomApp.Model.MobilePreferences;
import com.pelriza.FreedomApp.Model.PaymentDue;
import com.pelriza.FreedomApp.Model.ProfilePic;
import com.pelriza.FreedomApp.Model.SquarePic;
import com.pelriza.FreedomApp.Model.User;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Extends SQLiteOpenHelper, so Android runs onCreate when the database file does not exist yet and
 * onUpgrade when its stored version is lower than DB_VERSION. Both happen inside the first
 * getWritableDatabase call, which OpenDB makes.
 */
public class DatabaseHelper extends SQLiteOpenHelper {

    /**
     * Raising this number makes the next open run onUpgrade. That drops and recreates every table,
     * so all local rows are lost, including ones still flagged NeedsUploading.
     */
    static final int DB_VERSION = 46;
    static final String dbName = "FreedomDB";
    /**
     * Static, so every DatabaseHelper instance in the process uses the same connection. A CloseDB
     * call on one instance closes it for all the others, and their next OpenDB reopens it.
     */
    static SQLiteDatabase db;

    public DatabaseHelper(Context context) {
        // Passing a null cursor factory gives the default SQLite cursors. No database is opened
        // here; that waits for the first OpenDB.
        super(context, dbName, null, DB_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase database) {
        Log.d("Freedom", "Enter onCreate");

        // Columns ending in Date hold milliseconds from Date.getTime(). LocalBookingID is only a
        // local row key. BookingID has no UNIQUE constraint, so one row per booking is kept only
        // because RefreshBookings clears the whole table first.
        database.execSQL(
                "CREATE TABLE tblBookings ( " +
                        " LocalBookingID INTEGER PRIMARY KEY AUTOINCREMENT, " +
                        " BookingID INTEGER, " +
                        " BookedByUserID INTEGER, " +
                        " PartyName TEXT, " +
                        " StartDate INTEGER, " +
                        " EndDate INTEGER, " +
                        " LocationID INTEGER, " +
                        " LocationName TEXT, " +
                        " AgentID INTEGER, " +
                        " PicName TEXT, " +     // for the square pic
                        " BookingParticipantID INTEGER, " +     // our participant record
                        " BalancePaid INTEGER, " + // 0 or 1
                        " ItinerarySent INTEGER, " +    // 0 or 1
                        " ProvisionalBooking INTEGER, " + // 0 or 1
                        " SyncedDate INTEGER)"
        );

        // Nothing in the schema stops two rows sharing a UserID.
        // RefreshSelectedBookingParticipants keeps one row per user by deleting that UserID before
        // each insert.
        database.execSQL(
                "CREATE TABLE tblUsers ( " +
                        " LocalUserID INTEGER PRIMARY KEY AUTOINCREMENT, " +
                        " UserID INTEGER, " +
                        " FirstName TEXT, " +
                        " LastName TEXT, " +
                        " Email TEXT, " +
                        " TelDay TEXT, " +
                        " TelNight TEXT, " +
                        " TelMobile TEXT, " +
                        " SyncedDate INTEGER)"
        );

        // A row whose UserID is not above 0 is what the participant queries call an open space: a
        // slot with no user. They filter such rows with UserID > 0.
        database.execSQL(
                "CREATE TABLE tblBookingParticipants ( " +
                        " LocalBookingParticipantID INTEGER PRIMARY KEY AUTOINCREMENT, " +
                        " BookingParticipantID INTEGER, " +
                        " BookingID INTEGER, " +
                        " UserID INTEGER, " +
                        " SlotID INTEGER, " +
                        " SpecialPerson INTEGER, " +    // 0 or 1
                        " Cancelled INTEGER, " +      // 0 or 1
                        " SyncedDate INTEGER )"
        );

        // A row is found by its triple BookingActivityID, BookingAccommodationID and
        // BookingAdditionalActionID, with zero in the ids that do not apply. GetBookingActivities
        // lists only the REGULAR and ACCOMMODATION types.
        database.execSQL(
                "CREATE TABLE tblBookingActivities ( " +
                        " LocalBookingActivityID INTEGER PRIMARY KEY AUTOINCREMENT, " +
                        " BookingActivityID INTEGER, " +
                        " BookingAdditionalActionID INTEGER, " +
                        " BookingAccommodationID INTEGER, " +
                        " ActivityType TEXT, " +  // we need to know what type each record is: REGULAR, ACCOMMODATION etc
                        " ActivityID INTEGER, " +
                        " BookingID INTEGER, " +
                        " ActivityName TEXT, " +
                        " ShortDescription TEXT, " +
                        " DescriptionPara1 TEXT, " +
                        " DescriptionPara2 TEXT, " +
                        " URL TEXT, " +
                        " NumberOfPeople INTEGER, " +
                        " AssignedDay INTEGER, " +      // number from 1 to n
                        " DayOrder INTEGER, " +         // position in the day, from 1 to n
                        " StartTime TEXT, " +
                        " Duration TEXT, " +
                        " SiteAddress TEXT, " +
                        " SiteTelephone TEXT, " +
                        " SiteContact TEXT, " +
                        " SupplierRef TEXT, " +
                        " Directions TEXT, " +
                        " CostPerPerson REAL, " +
                        " PriceToClient REAL, " +
                        " MysteryActivity INTEGER, " +  // 0 or 1
                        " SyncedDate INTEGER)"
        );

        // The UNIQUE key is the same five columns that SetBookingParticipation and
        // SetBookingParticipantActivityNeedsUploading use to find a row. The refresh that keeps
        // pending local rows depends on it: a second copy of a key is refused instead of
        // duplicated.
        database.execSQL(
                "CREATE TABLE tblBookingParticipantActivities ( " +
                        " LocalBookingParticipantActivityID INTEGER PRIMARY KEY AUTOINCREMENT, " +
                        " ActivityType TEXT, " +
                        " BookingParticipantID INTEGER, " +
                        " UserID INTEGER, " +
                        " BookingID INTEGER, " +
                        " BookingParticipantActivityID INTEGER, " +
                        " BookingParticipantActivitySlotID INTEGER, " +
                        " BookingActivityID INTEGER, " +
                        " BookingAdditionalActionID INTEGER, " +
                        " BookingAccommodationID INTEGER, " +
                        " SyncedDate INTEGER, " +
                        " ToDelete INTEGER, " +          // 0 or 1
                        " NeedsUploading INTEGER, " +    // 0 or 1
                        " UNIQUE(UserID, BookingID, BookingActivityID, BookingAdditionalActionID, BookingAccommodationID))"
        );

        // One picture per user is kept by RefreshUserProfilePic deleting that user's rows before
        // inserting. There is no UNIQUE constraint.
        database.execSQL(
                "CREATE TABLE tblUserProfilePics ( " +
                        " LocalUserProfilePicID INTEGER PRIMARY KEY AUTOINCREMENT, " +
                        " UserID INTEGER, " +
                        " PictureData BLOB, " +
                        " SyncedDate INTEGER, " +
                        " NeedsUploading INTEGER )"
        );

        // Pictures are looked up by the pair PicClass and PicName. Refreshes delete that pair
        // before inserting, so each pair holds at most one row.
        database.execSQL(
                "CREATE TABLE tblSquarePics ( " +
                        " LocalSquarePicID INTEGER PRIMARY KEY AUTOINCREMENT, " +
                        " PicClass TEXT, " +
                        " PicName TEXT, " +
                        " PictureData BLOB, " +
                        " SyncedDate INTEGER )"
        );

        // A message is unique per booking, user and post time. RefreshChatList uses this to refuse
        // a backend copy of a message that still sits locally awaiting upload.
        database.execSQL(
                "CREATE TABLE tblChat ( " +
                        " LocalChatID INTEGER PRIMARY KEY AUTOINCREMENT, " +
                        " ChatID INTEGER, " +
                        " BookingID INTEGER, " +
                        " UserID INTEGER, " +
                        " PostDate INTEGER, " +
                        " Message TEXT, " +
                        " NeedsUploading INTEGER, " +    // 0 or 1
                        " UNIQUE(BookingID, UserID, PostDate))"
        );

        // At most one row per user and booking is kept only by InsertOrUpdatePaymentDue looking up
        // LocalPaymentDueID first. RefreshPaymentsDue inserts whatever list it is given.
        database.execSQL(
                "CREATE TABLE tblPaymentsDue ( " +
                        " LocalPaymentDueID INTEGER PRIMARY KEY AUTOINCREMENT, " +
                        " UserID INTEGER, " +
                        " SlotID INTEGER, " +
                        " BookingID INTEGER, " +
                        " DueDate INTEGER, " +
                        " BalancePaid INTEGER, " +          // 0 or 1
                        " ProvisionalPayment INTEGER, " +   // 0 or 1
                        " ActivitiesCost REAL, " +
                        " AccommodationCost REAL, " +
                        " TotalCost REAL, " +
                        " AmountPaid REAL, " +
                        " SyncedDate INTEGER )"
        );

        // UNIQUE(UserID, BookingID) allows only one preferences row per user per booking.
        // RefreshMobilePreferences relies on the resulting insert failure to keep a pending local
        // row.
        database.execSQL(
                "CREATE TABLE tblMobilePreferences ( " +
                        " LocalMobilePreferencesID INTEGER PRIMARY KEY AUTOINCREMENT, " +
                        " UserID INTEGER, " +
                        " BookingID INTEGER, " +
                        " ShareEmail INTEGER, " +    // 0 or 1
                        " SharePhone INTEGER, " +    // 0 or 1
                        " SyncedDate INTEGER, " +
                        " NeedsUploading INTEGER, " +    // 0 or 1
                        " UNIQUE(UserID, BookingID))"
        );

        Log.d("Freedom", "Exit onCreate");
    }

    public void OpenDB() {
        // Opens lazily: the first call creates or upgrades the schema through the helper, and
        // later calls reuse the shared connection until CloseDB sets it back to null.
        if (db == null)
            db = this.getWritableDatabase();
    }

    public void CloseDB() {
        // Always sets the field to null, so the next OpenDB opens a fresh connection whether or
        // not one was open.
        if (db != null)
            db.close();
        db = null;
    }


    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.d("Freedom", "Enter onUpgrade");
        // The upgrade does not migrate anything. Every table is dropped and then rebuilt by
        // onCreate, which empties the whole local cache.
        db.execSQL("DROP TABLE IF EXISTS tblBookings");
        db.execSQL("DROP TABLE IF EXISTS tblUsers");
        db.execSQL("DROP TABLE IF EXISTS tblBookingActivities");
        db.execSQL("DROP TABLE IF EXISTS tblBookingParticipants");
        db.execSQL("DROP TABLE IF EXISTS tblBookingParticipantActivities");
        db.execSQL("DROP TABLE IF EXISTS tblUserProfilePics");
        db.execSQL("DROP TABLE IF EXISTS tblSquarePics");
        db.execSQL("DROP TABLE IF EXISTS tblChat");
        db.execSQL("DROP TABLE IF EXISTS tblPaymentsDue");
        db.execSQL("DROP TABLE IF EXISTS tblMobilePreferences");
        // onCreate receives this same database handle, not the static field, because the helper is
        // still in the middle of opening.
        onCreate(db);
        Log.d("Freedom", "Exit onUpgrade");
    }

    public void TruncateTables() {
        Log.d("Freedom", "Enter TruncateTables");
        OpenDB();
        // Empties all ten tables in one transaction, so a failure part way leaves none of them
        // cleared. The tables and their AUTOINCREMENT counters remain.
        db.beginTransaction();
        db.delete("tblBookings", null, null);
        db.delete("tblUsers", null, null);
        db.delete("tblBookingActivities", null, null);
        db.delete("tblBookingParticipants", null, null);
        db.delete("tblBookingParticipantActivities", null, null);
        db.delete("tblUserProfilePics", null, null);
        db.delete("tblSquarePics", null, null);
        db.delete("tblChat", null, null);
        db.delete("tblPaymentsDue", null, null);
        db.delete("tblMobilePreferences", null, null);

        db.setTransactionSuccessful();
        db.endTransaction();
        Log.d("Freedom", "Exit TruncateTables");
    }

    public void RefreshBookings(List<Booking> bookings) {

        Log.d("Freedom", "Enter RefreshBookings");

        OpenDB();

        db.beginTransaction();

        // The delete has no where clause, so every stored booking goes before the new list is
        // inserted; the list must therefore hold all bookings, not just changed ones.
        db.delete("tblBookings", null, null);

        // An empty list still commits the delete, leaving tblBookings empty.
        if (bookings.size() == 0) {
            Log.d("Freedom", "bookings list is empty");
            db.setTransactionSuccessful();
            db.endTransaction();
            return;
        } else {
            for (Booking booking : bookings) {
                ContentValues values = new ContentValues();

                Log.d("Freedom", "storing booking " + booking.getBookingID() + " in local db");

                // Each Booking becomes one row. Its int flags (BalancePaid, ItinerarySent,
                // ProvisionalBooking) are stored as given, and the schema marks them as 0 or 1.
                values.put("BookingID", booking.getBookingID());
                values.put("BookedByUserID", booking.getBookedByUserID());
                values.put("PartyName", booking.getPartyName());
                // Start, end and synced dates must be non-null, because getTime() is called on
                // each of them. For example, a start of 1,000,000 ms is stored as the integer
                // 1000000.
                values.put("StartDate", booking.getStartDate().getTime());
                values.put("EndDate", booking.getEndDate().getTime());
                values.put("LocationID", booking.getLocationID());
                values.put("LocationName", booking.getLocationName());
                values.put("AgentID", booking.getAgentID());
                values.put("PicName", booking.getPicName());
                values.put("BookingParticipantID", booking.getBookingParticipantID());
                values.put("BalancePaid", booking.getBalancePaid());
                values.put("ItinerarySent", booking.getItinerarySent());
                values.put("ProvisionalBooking", booking.getProvisionalBooking());
                values.put("SyncedDate", booking.getSyncedDate().getTime());

                // db.insert reports a failure by returning -1 rather than throwing, so the loop
                // goes on and the transaction still commits.
                db.insert("tblBookings", null, values);
            }

            db.setTransactionSuccessful();
            db.endTransaction();

        }

        Log.d("Freedom", "Exit RefreshBookings");

    }

    public void RefreshBookingActivities(int bookingID, List<BookingActivity> bookingActivities) {
        Log.d("Freedom", "Enter RefreshBookingActivities");

        OpenDB();

        db.beginTransaction();

        // Only activities of the given booking are removed; activities of other bookings stay.
        db.execSQL("DELETE FROM tblBookingActivities WHERE BookingID=" + bookingID);

        // An empty list commits the delete, so the booking ends with no activities stored locally.
        if (bookingActivities.size() == 0) {
            Log.d("Freedom", "bookingActivities list is empty");
            db.setTransactionSuccessful();
            db.endTransaction();
            return;
        } else {

            for (BookingActivity activity : bookingActivities) {
                ContentValues values = new ContentValues();

                Log.d("Freedom", "storing bookingActivity " + activity.getBookingActivityID() + " in local db");

                values.put("BookingActivityID", activity.getBookingActivityID());
                values.put("BookingAccommodationID", activity.getBookingAccommodationID());
                values.put("BookingAdditionalActionID", activity.getBookingAdditionalActionID());

                values.put("ActivityType", activity.getActivityType());
                values.put("ActivityID", activity.getActivityID());
                // The delete above uses the bookingID argument, but each row is stored with the
                // activity's own BookingID. The list is expected to contain only activities of
                // that booking.
                values.put("BookingID", activity.getBookingID());
                values.put("ActivityName", activity.getActivityName());
                values.put("ShortDescription", activity.getShortDescription());
                values.put("DescriptionPara1", activity.getDescriptionPara1());
                values.put("DescriptionPara2", activity.getDescriptionPara2());
                values.put("URL", activity.getUrl());
                values.put("NumberOfPeople", activity.getNumberOfPeople());
                values.put("AssignedDay", activity.getAssignedDay());
                values.put("DayOrder", activity.getDayOrder());
                values.put("StartTime", activity.getStartTime());
                values.put("Duration", activity.getDuration());
                values.put("SiteAddress", activity.getSiteAddress());
                values.put("SiteTelephone", activity.getSiteTelephone());
                values.put("SiteContact", activity.getSiteContact());
                values.put("SupplierRef", activity.getSupplierRef());
                values.put("Directions", activity.getDirections());
                values.put("CostPerPerson", activity.getCostPerPerson());
                values.put("PriceToClient", activity.getPriceToClient());
                values.put("MysteryActivity", activity.getMysteryActivity());
                // SyncedDate must be non-null for every activity, since getTime() is called on it.
                values.put("SyncedDate", activity.getSyncedDate().getTime());

                db.insert("tblBookingActivities", null, values);
            }

            db.setTransactionSuccessful();
            db.endTransaction();
        }

        Log.d("Freedom", "Exit RefreshBookingActivities");

    }

    public void RefreshSelectedBookingParticipants(List<BookingParticipant> bookingParticipants) {
        Log.d("Freedom", "Enter RefreshSelectedBookingParticipants");

        // An empty list returns before OpenDB. Nothing is deleted, because the booking to clear
        // comes from the list itself.
        if (bookingParticipants.size() == 0) {
            Log.d("Freedom", "participants list is empty");
            return;
        } else {

            OpenDB();

            // Participants, their users and their preferences are all written in this one
            // transaction. The booking cleared next is the first participant's BookingID, so every
            // participant in the list is expected to share it.
            db.beginTransaction();

            // delete all participants of this booking, and then insert them again
            db.execSQL("DELETE FROM tblBookingParticipants WHERE BookingID="
                    + bookingParticipants.get(0).getBookingID());

            for (BookingParticipant participant : bookingParticipants) {
                ContentValues values = new ContentValues();

                values.put("BookingParticipantID", participant.getBookingParticipantID());
                values.put("BookingID", participant.getBookingID());
                values.put("UserID", participant.getUserID());
                values.put("SlotID", participant.getSlotID());
                values.put("SpecialPerson", participant.getSpecialPerson());
                values.put("Cancelled", participant.getCancelled());
                values.put("SyncedDate", participant.getSyncedDate().getTime());

                // Every participant row is inserted, including open spaces with no user attached.
                db.insert("tblBookingParticipants", null, values);

                // An attached user replaces any stored row with the same UserID, so the newest
                // participant list supplies the user's names, email and phone numbers.
                if (participant.getUser() != null) {
                    User user = participant.getUser();
                    db.execSQL("DELETE FROM tblUsers WHERE UserID="
                            + user.getUserID());
                    ContentValues values2 = new ContentValues();
                    values2.put("UserID", user.getUserID());
                    values2.put("FirstName", user.getFirstName());
                    values2.put("LastName", user.getLastName());
                    values2.put("Email", user.getEmail());
                    values2.put("TelDay", user.getTelDay());
                    values2.put("TelNight", user.getTelNight());
                    values2.put("TelMobile", user.getTelMobile());
                    // The user row takes the participant's SyncedDate, since the User object's own
                    // date is not used here.
                    values2.put("SyncedDate", participant.getSyncedDate().getTime());
                    db.insert("tblUsers", null, values2);

                }

                // only refresh mobile prefs if they haven't changed locally,
                // so if we got one previously (for this user/booking) and it needs uploading
                // then don't refresh

                if (participant.getMobilePreferences() != null) {
                    // This read runs inside the open transaction on the same shared connection, so
                    // it also sees rows written earlier in this loop.
                    MobilePreferences prefs = GetMobilePreferences(participant.getBookingID(), participant.getUserID());
                    if (prefs == null || prefs.getNeedsUploading() == 0) {

                        MobilePreferences preferences = participant.getMobilePreferences();

                        // Delete before insert keeps to the UNIQUE(UserID, BookingID) rule; a
                        // plain insert would fail once a row exists.
                        db.execSQL("DELETE FROM tblMobilePreferences WHERE UserID="
                                + preferences.getUserID() + " AND BookingID=" + preferences.getBookingID());
                        ContentValues values3 = new ContentValues();
                        values3.put("UserID", preferences.getUserID());
                        values3.put("BookingID", preferences.getBookingID());
                        values3.put("ShareEmail", preferences.getShareEmail());
                        values3.put("SharePhone", preferences.getSharePhone());
                        values3.put("SyncedDate", preferences.getSyncedDate().getTime());
                        // The incoming NeedsUploading value is stored as given, so data from the
                        // backend is expected to carry 0 here.
                        values3.put("NeedsUploading", preferences.getNeedsUploading());
                        db.insert("tblMobilePreferences", null, values3);
                    }
                }
            }

            db.setTransactionSuccessful();
            db.endTransaction();
        }

        Log.d("Freedom", "Exit RefreshSelectedBookingParticipants");

    }

    public void RefreshSelectedBookingParticipantActivities(List<BookingParticipantActivity> bookingParticipantActivities, int bookingID, int bookingParticipantID) {
        // Defaults to keeping local rows that still need uploading.
        RefreshSelectedBookingParticipantActivities(bookingParticipantActivities, bookingID, bookingParticipantID, false);
    }

    public void RefreshSelectedBookingParticipantActivities(List<BookingParticipantActivity> bookingParticipantActivities,
                                                            int bookingID, int bookingParticipantID, boolean replaceAll) {

        Log.d("Freedom", "Enter RefreshSelectedBookingParticipantActivities");
        Log.d("Freedom", "participant activities has " + bookingParticipantActivities.size() + " elements");

        // An empty list returns before any delete, so stored participation stays as it was.
        // RefreshBookingActivities, by contrast, clears its rows on an empty list.
        if (bookingParticipantActivities.size() == 0) {
            return;
        }

        OpenDB();
        db.beginTransaction();

        // With replaceAll, every participation row of this participant in this booking is removed,
        // including local edits not yet uploaded.
        if(replaceAll) {
            Log.d("Freedom", "RefreshSelectedBookingParticipantActivities refreshing all participation");
            db.execSQL("DELETE FROM tblBookingParticipantActivities  WHERE BookingID="
                    + bookingID + " AND BookingParticipantID=" + bookingParticipantID);
        } else {
            // keep the local changes that still need uploading
            Log.d("Freedom", "RefreshSelectedBookingParticipantActivities refreshing new participation");
            // Rows flagged NeedsUploading = 1 survive. An incoming row with the same five-column
            // key then breaks the UNIQUE constraint and is not stored, so the local edit wins. For
            // example, if the user ticked activity 5 offline and the row is still pending, the
            // backend's copy of activity 5 is refused.
            db.execSQL("DELETE FROM tblBookingParticipantActivities  WHERE NeedsUploading = 0 AND BookingID="
                    + bookingID + " AND BookingParticipantID=" + bookingParticipantID);
        }

        // The delete is committed in its own transaction before any insert starts. If the insert
        // phase stops early, the removed rows are already gone.
        db.setTransactionSuccessful();
        db.endTransaction();

        // Counts each insert call that returned without an exception, for the exit log only.
        int numRecordsInserted = 0;
        db.beginTransaction();

        for (BookingParticipantActivity participant : bookingParticipantActivities) {
            ContentValues values = new ContentValues();

            values.put("ActivityType", participant.getActivityType());
            values.put("BookingParticipantID", participant.getBookingParticipantID());
            values.put("UserID", participant.getUserID());
            values.put("BookingID", participant.getBookingID());
            values.put("BookingParticipantActivityID", participant.getBookingParticipantActivityID());
            values.put("BookingParticipantActivitySlotID", participant.getBookingParticipantActivitySlotID());
            values.put("BookingActivityID", participant.getBookingActivityID());
            values.put("BookingAccommodationID", participant.getBookingAccommodationID());
            values.put("BookingAdditionalActionID", participant.getBookingAdditionalActionID());
            values.put("SyncedDate", participant.getSyncedDate().getTime());
            values.put("ToDelete", participant.getToDelete());
            values.put("NeedsUploading", participant.getNeedsUploading());

            try
            {
                db.insert("tblBookingParticipantActivities", null, values);
                numRecordsInserted++;
            }

            catch (SQLiteConstraintException exception) {
                Log.d("Freedom", "SQLite Constraint, skipping insert");
            }
            catch (Exception ex) {
                Log.d("Freedom", "tblBookingParticipantActivities " + ex.toString());
            }

        }

        db.setTransactionSuccessful();
        db.endTransaction();

        Log.d("Freedom", "Exit RefreshSelectedBookingParticipantActivities, inserted " + numRecordsInserted);
    }

    // updates the participation record if it exists, otherwise inserts it
    public void SetBookingParticipation(String activityType, int bookingParticipantID, int userID,
                                        int bookingID, int bookingParticipantActivityID,
                                        int bookingParticipantActivitySlotID, int bookingActivityID,
                                        int bookingAdditionalActionID, int bookingAccommodationID,
                                        long syncedDate, int toDelete, int needsUploading) {

        Log.d("Freedom", "Enter SetBookingParticipation");

        OpenDB();

        // Stays null unless a row with this key already exists, and that choice picks update or
        // insert below.
        BookingParticipantActivity participantActivity = null;

        // The where clause covers exactly the five UNIQUE columns, so at most one row can match.
        Cursor cur = db.rawQuery("SELECT * FROM tblBookingParticipantActivities " +
                " WHERE UserID = " + String.valueOf(userID) +
                " AND BookingID = " + String.valueOf(bookingID) +
                " AND BookingActivityID = " + String.valueOf(bookingActivityID) +
                " AND BookingAdditionalActionID = " + String.valueOf(bookingAdditionalActionID) +
                " AND BookingAccommodationID = " + String.valueOf(bookingAccommodationID)
                , null);
        // The existing row is read into an object only so that its presence can be tested; its
        // values are not used afterwards.
        if (cur.getCount() > 0) {

            cur.moveToFirst();

            participantActivity = new BookingParticipantActivity();

            participantActivity.setActivityType(cur.getString(cur.getColumnIndex("ActivityType")));
            participantActivity.setBookingParticipantID(cur.getInt(cur.getColumnIndex("BookingParticipantID")));
            participantActivity.setUserID(cur.getInt(cur.getColumnIndex("UserID")));
            participantActivity.setBookingID(cur.getInt(cur.getColumnIndex("BookingID")));
            participantActivity.setBookingParticipantActivityID(cur.getInt(cur.getColumnIndex("BookingParticipantActivityID")));
            participantActivity.setBookingParticipantActivitySlotID(cur.getInt(cur.getColumnIndex("BookingParticipantActivitySlotID")));
            participantActivity.setBookingActivityID(cur.getInt(cur.getColumnIndex("BookingActivityID")));
            participantActivity.setBookingAccommodationID(cur.getInt(cur.getColumnIndex("BookingAccommodationID")));
            participantActivity.setBookingAdditionalActionID(cur.getInt(cur.getColumnIndex("BookingAdditionalActionID")));
            participantActivity.setSyncedDate(new Date(cur.getLong(cur.getColumnIndex("SyncedDate"))));
            participantActivity.setToDelete(cur.getInt(cur.getColumnIndex("ToDelete")));
            participantActivity.setNeedsUploading(cur.getInt(cur.getColumnIndex("NeedsUploading")));

        }
        cur.close();

        // The update changes only ToDelete and NeedsUploading. For an existing row, the type,
        // participant, slot and synced-date arguments are ignored. For example, calling with
        // toDelete 1 and needsUploading 1 marks an existing choice for removal and for upload
        // without touching its other columns.
        if (participantActivity != null) {
            Log.d("Freedom", "updating tblBookingParticipantActivities");
            db.execSQL("UPDATE tblBookingParticipantActivities " +
                    " SET ToDelete = " + String.valueOf(toDelete) +
                    ", NeedsUploading = " + String.valueOf(needsUploading) +
                    " WHERE UserID = " + String.valueOf(userID) +
                    " AND BookingID = " + String.valueOf(bookingID) +
                    " AND BookingActivityID = " + String.valueOf(bookingActivityID) +
                    " AND BookingAdditionalActionID = " + String.valueOf(bookingAdditionalActionID) +
                    " AND BookingAccommodationID = " + String.valueOf(bookingAccommodationID)
            );
        } else {
            Log.d("Freedom", "inserting tblBookingParticipantActivities");

            ContentValues values = new ContentValues();

            values.put("ActivityType", activityType);
            values.put("BookingParticipantID", bookingParticipantID);
            values.put("UserID", userID);
            values.put("BookingID", bookingID);
            values.put("BookingParticipantActivityID", bookingParticipantActivityID);
            values.put("BookingParticipantActivitySlotID", bookingParticipantActivitySlotID);
            values.put("BookingActivityID", bookingActivityID);
            values.put("BookingAccommodationID", bookingAccommodationID);
            values.put("BookingAdditionalActionID", bookingAdditionalActionID);
            values.put("SyncedDate", syncedDate);
            values.put("ToDelete", toDelete);
            values.put("NeedsUploading", needsUploading);

            try {
                // insertOrThrow turns a key clash into a SQLiteConstraintException, which is
                // logged so that the first stored row is kept.
                db.insertOrThrow("tblBookingParticipantActivities", null, values);
            }
            catch (SQLiteConstraintException exception) {
                Log.d("Freedom", "SQLite Constraint, skipping insert");
            }
        }

        Log.d("Freedom", "Exit SetBookingParticipation");
    }

    // user could have a record already, so we destroy all before inserting the new one
    public void RefreshUserProfilePic(int UserID, byte[] pictureData, Date syncedDate) {

        Log.d("Freedom", "Enter RefreshUserProfilePic user " + UserID );

        OpenDB();

        db.beginTransaction();

        // All of the user's pictures are removed first, so after the refresh there is at most one.
        db.execSQL("DELETE FROM tblUserProfilePics WHERE UserID="
                + UserID);

        // A null or empty array leaves the delete in place and commits, so the user ends with no
        // stored picture. syncedDate is only read when data is present.
        if (pictureData == null || pictureData.length == 0) {
            Log.d("Freedom", "pictureData array is empty");
        } else {
            ContentValues values = new ContentValues();

            values.put("UserID",  UserID);
            values.put("PictureData",  pictureData);
            values.put("SyncedDate", syncedDate.getTime());
            values.put("NeedsUploading ", 0);  // this is a refresh so it has just come from the backend
            db.insert("tblUserProfilePics", null, values);

        }

        db.setTransactionSuccessful();
        db.endTransaction();

        Log.d("Freedom", "Exit RefreshUserProfilePic");
    }

    public void SetUserProfilePicNeedsUploading( int UserID, int NeedsUploading ) {
        Log.d("Freedom", "Enter SetUserProfilePicNeedsUploading user " + UserID + " needsUploading " + NeedsUploading );

        OpenDB();
        // Besides the flag, SyncedDate is set to the current time in milliseconds. If the user has
        // no picture row, nothing changes.
        db.execSQL(
                  "UPDATE tblUserProfilePics "
                + " SET NeedsUploading = " + String.valueOf( NeedsUploading )
                + ", SyncedDate = " + String.valueOf(new Date().getTime())
                + " WHERE UserID = " + String.valueOf( UserID )
        );

        Log.d("Freedom", "Exit SetUserProfilePicNeedsUploading");
    }

    public ProfilePic GetUserProfilePic(int UserID) {
        Log.d("Freedom", "Enter GetUserProfilePic userID " + UserID);

        OpenDB();

        ProfilePic pic = null;

        // Only the first matching row is read. The result is null when the user has no picture.
        Cursor cur = db.rawQuery("SELECT * FROM tblUserProfilePics WHERE UserID = " + String.valueOf(UserID)
                , null);
        if (cur.getCount() > 0) {

            cur.moveToFirst();

            try {
                pic = new ProfilePic();
                pic.setUserID(UserID);
                pic.setImageRawData(cur.getBlob(cur.getColumnIndex("PictureData")));
                pic.setSyncedDate(new Date(cur.getLong(cur.getColumnIndex("SyncedDate"))));
                pic.setNeedsUploading(cur.getInt(cur.getColumnIndex("NeedsUploading")));
            }
            catch (Exception ex) {
                Log.e("Freedom", ex.toString());
            }
        }

        cur.close();
        Log.d("Freedom", "Exit GetUserProfilePic");
        return pic;
    }

    public void RefreshSquarePic(String PicClass, String PicName, byte[] pictureData, Date syncedDate) {

        Log.d("Freedom", "Enter RefreshSquarePic picClass " + PicClass + " picName " + PicName);

        // A null name, an empty name and the text "null" all skip the database, so no picture is
        // stored or deleted for them.
        if (PicName == null || PicName.equals("") || PicName.equals("null")) {
            Log.d("Freedom", "db RefreshSquarePic picName is null or empty");
        } else {

            OpenDB();

            db.beginTransaction();

            String len = "DELETE FROM tblSquarePics WHERE PicClass = ? AND PicName = ?";
            Log.d("Freedom", "executing " + len);

            // Class and name are bound as arguments rather than concatenated, so quotes or other
            // SQL characters in a name do not change the statement.
            db.execSQL(len, new Object[] { String.valueOf(PicClass), PicName });

            // With no picture bytes the pair is simply cleared, and the transaction still commits.
            if (pictureData == null || pictureData.length == 0) {
                Log.d("Freedom", "pictureData array is empty");
            } else {
                ContentValues values = new ContentValues();

                values.put("PicClass",  PicClass);
                values.put("PicName",  PicName);
                values.put("PictureData",  pictureData);
                values.put("SyncedDate", syncedDate.getTime());
                db.insert("tblSquarePics", null, values);

            }

            db.setTransactionSuccessful();
            db.endTransaction();

            Log.d("Freedom", "Exit RefreshLocationPic");
        }
        }

    public SquarePic GetSquarePic(String PicClass, String PicName) {
        Log.d("Freedom", "Enter GetSquarePic picClass " + PicClass + " picName " + PicName);

        // Uses the same guard as RefreshSquarePic, so a name that could never be stored returns
        // null without a query.
        if ( PicName == null || PicName.equals("") || PicName.equals ("null")) {
            Log.d("Freedom", "db GetSquarePic picName is null or empty");
            return null;
        }

        OpenDB();

        SquarePic squarePic = null;

        // Matching uses the same String.valueOf(PicClass) form as the delete in RefreshSquarePic.
        Cursor cur = db.rawQuery(
                  "SELECT * FROM tblSquarePics "
                + " WHERE PicClass = ?"
                + " AND PicName = ?"
                , new String[] { String.valueOf(PicClass), PicName }
        );

        if (cur.getCount() > 0) {

            cur.moveToFirst();

            try {
                squarePic = new SquarePic();
                squarePic.setPicClass( cur.getString( cur.getColumnIndex( "PicClass" ) ) );
                squarePic.setPicName( cur.getString( cur.getColumnIndex( "PicName" ) ) );
                squarePic.setImageRawData( cur.getBlob( cur.getColumnIndex( "PictureData" ) ) );
                squarePic.setSyncedDate( new Date( cur.getLong( cur.getColumnIndex( "SyncedDate" ) ) ) );
                Log.d("Freedom", "found squarepic");
            }
            catch (Exception ex) {
                Log.e("Freedom", ex.toString());
            }
        }

        cur.close();
        Log.d("Freedom", "Exit GetSquarePic");
        return squarePic;
    }

    public User GetUser(int userID) {
        Log.d("Freedom", "Enter GetUser userID " + userID);

        OpenDB();

        User user = null;

        // The picture table's SyncedDate and NeedsUploading are aliased with a PP prefix so they
        // do not clash with tblUsers columns. That lets SyncedDate below read the user's own date.
        // The LEFT JOIN still returns users who have no picture.
        Cursor cur = db.rawQuery(
                  "SELECT " +
                        "     tblUsers.*, " +
                        "     tblUserProfilePics.PictureData, " +
                        "     tblUserProfilePics.SyncedDate AS 'PPSyncedDate', " +
                        "     tblUserProfilePics.NeedsUploading AS 'PPNeedsUploading' " +
                          " FROM tblUsers LEFT JOIN tblUserProfilePics " +
                          "    ON tblUsers.UserID = tblUserProfilePics.UserID " +
                          " WHERE tblUsers.UserID =" + String.valueOf( userID )
                , null
        );

        // Null is returned when the user has no row in tblUsers, even if a picture row exists for
        // that id.
        if (cur.getCount() > 0) {

            cur.moveToFirst();

            try {
                user = new User();
                user.setUserID(userID);
                user.setFirstName(cur.getString(cur.getColumnIndex("FirstName")));
                user.setLastName(cur.getString(cur.getColumnIndex("LastName")));
                user.setEmail(cur.getString(cur.getColumnIndex("Email")));
                user.setTelDay(cur.getString(cur.getColumnIndex("TelDay")));
                user.setTelNight(cur.getString(cur.getColumnIndex("TelNight")));
                user.setTelMobile(cur.getString(cur.getColumnIndex("TelMobile")));
                user.setSyncedDate(new Date(cur.getLong(cur.getColumnIndex("SyncedDate"))));

                // A missing picture row makes PictureData NULL, so the user is returned without a
                // ProfilePic rather than with an empty one.
                if ( ! cur.isNull(cur.getColumnIndex("PictureData"))) {
                    ProfilePic userPic = new ProfilePic();
                    userPic.setUserID( cur.getInt( cur.getColumnIndex( "UserID" ) ) );
                    userPic.setImageRawData( cur.getBlob( cur.getColumnIndex( "PictureData" ) ) );
                    userPic.setSyncedDate( new Date( cur.getLong( cur.getColumnIndex( "PPSyncedDate" ) ) ) );
                    userPic.setNeedsUploading( cur.getInt( cur.getColumnIndex( "PPNeedsUploading" ) ) );
                    user.setProfilePic( userPic );
                }
            }
            catch (Exception ex) {
                Log.e("Freedom", ex.toString());
            }
        }

        cur.close();
        Log.d("Freedom", "Exit GetUser");
        return user;
    }

    public User GetGroupLeaderUser(int bookingID) {
        Log.d("Freedom", "Enter GetGroupLeaderUser " + bookingID);

        OpenDB();

        User user = null;

        // The group leader is the user whose UserID equals the booking's BookedByUserID. Null is
        // returned if either the booking or that user row is missing.
        Cursor cur = db.rawQuery("SELECT * FROM tblUsers " +
                " INNER JOIN tblBookings ON tblUsers.UserID = tblBookings.BookedByUserID" +
                " WHERE tblBookings.BookingID = " + String.valueOf(bookingID)
                , null);
        if (cur.getCount() > 0) {

            cur.moveToFirst();

            try {
                user = new User();
                user.setUserID( cur.getInt( cur.getColumnIndex( "UserID" ) ) );
                user.setFirstName( cur.getString( cur.getColumnIndex( "FirstName" ) ) );
                user.setLastName( cur.getString( cur.getColumnIndex( "LastName" ) ) );
                user.setEmail( cur.getString( cur.getColumnIndex( "Email" ) ) );
                user.setTelDay( cur.getString( cur.getColumnIndex( "TelDay" ) ) );
                user.setTelNight( cur.getString( cur.getColumnIndex( "TelNight" ) ) );
                user.setTelMobile( cur.getString( cur.getColumnIndex( "TelMobile" ) ) );
                user.setSyncedDate(new Date(cur.getLong( cur.getColumnIndex( "SyncedDate" ) ) ) );
            } catch (Exception ex) {
                Log.e("Freedom", ex.toString());
            }
        }

        cur.close();
        Log.d("Freedom", "Exit GetGroupLeaderUser");
        return user;
    }

    public List<Booking> GetAllBookings() {
        Log.d("Freedom", "Enter GetAllBookings");

        List<Booking> bookings = new ArrayList<>();

        Booking booking = null;

        OpenDB();

        // Newest start date first. Each booking also has its participants loaded through one extra
        // query per booking row.
        Cursor cur = db.rawQuery("SELECT * FROM tblBookings ORDER BY StartDate DESC", null);
        if (cur.getCount() > 0) {

            cur.moveToFirst();

            do {
                try {
                    booking = new Booking();
                    booking.setBookingID(cur.getInt(cur.getColumnIndex("BookingID")));
                    booking.setBookedByUserID(cur.getInt(cur.getColumnIndex("BookedByUserID")));
                    booking.setPartyName(cur.getString(cur.getColumnIndex("PartyName")));
                    booking.setStartDate(new Date(cur.getLong(cur.getColumnIndex("StartDate"))));
                    booking.setEndDate(new Date(cur.getLong(cur.getColumnIndex("EndDate"))));
                    booking.setLocationID(cur.getInt(cur.getColumnIndex("LocationID")));
                    booking.setLocationName(cur.getString(cur.getColumnIndex("LocationName")));
                    booking.setAgentID(cur.getInt(cur.getColumnIndex("AgentID")));
                    booking.setPicName(cur.getString(cur.getColumnIndex("PicName")));
                    booking.setBookingParticipantID(cur.getInt(cur.getColumnIndex("BookingParticipantID")));
                    booking.setBalancePaid(cur.getInt(cur.getColumnIndex("BalancePaid")));
                    booking.setItinerarySent(cur.getInt(cur.getColumnIndex("ItinerarySent")));
                    booking.setProvisionalBooking(cur.getInt(cur.getColumnIndex("ProvisionalBooking")));
                    booking.setSyncedDate(new Date(cur.getLong(cur.getColumnIndex("SyncedDate"))));

                    // Open spaces are excluded, so each booking lists only slots that have a user.
                    booking.setParticipants( GetBookingParticipantsByBookingID( cur.getInt(cur.getColumnIndex("BookingID")), false ) );

                    bookings.add(booking);
                }
                catch (Exception ex) {
                    Log.e("Freedom", ex.toString());
                }
            } while (cur.moveToNext());
        }
        cur.close();

        Log.d("Freedom", "Exit GetAllBookings");
        return bookings;
    }

    public Booking GetBooking(int bookingID) {
        Log.d("Freedom", "Enter GetBooking bookingID " + bookingID);

        OpenDB();

        Booking booking = null;

        // Unlike GetAllBookings, this leaves the participants list unset.
        Cursor cur = db.rawQuery("SELECT * FROM tblBookings "
                + " WHERE BookingID = " + String.valueOf(bookingID)
                , null);
        if (cur.getCount() > 0) {

            cur.moveToFirst();

            try {
                booking = new Booking();
                booking.setBookingID(cur.getInt(cur.getColumnIndex("BookingID")));
                booking.setBookedByUserID(cur.getInt(cur.getColumnIndex("BookedByUserID")));
                booking.setPartyName(cur.getString(cur.getColumnIndex("PartyName")));
                booking.setStartDate(new Date(cur.getLong(cur.getColumnIndex("StartDate"))));
                booking.setEndDate(new Date(cur.getLong(cur.getColumnIndex("EndDate"))));
                booking.setLocationID(cur.getInt(cur.getColumnIndex("LocationID")));
                booking.setLocationName(cur.getString(cur.getColumnIndex("LocationName")));
                booking.setAgentID(cur.getInt(cur.getColumnIndex("AgentID")));
                booking.setPicName(cur.getString(cur.getColumnIndex("PicName")));
                booking.setBookingParticipantID(cur.getInt(cur.getColumnIndex("BookingParticipantID")));
                booking.setBalancePaid(cur.getInt(cur.getColumnIndex("BalancePaid")));
                booking.setItinerarySent(cur.getInt(cur.getColumnIndex("ItinerarySent")));
                booking.setProvisionalBooking(cur.getInt(cur.getColumnIndex("ProvisionalBooking")));
                booking.setSyncedDate(new Date(cur.getLong(cur.getColumnIndex("SyncedDate"))));
            }
            catch (Exception ex) {
                Log.e("Freedom", ex.toString());
            }
        }

        cur.close();

        Log.d("Freedom", "Exit GetBooking");
        return booking;
    }

    // returns the users of this booking that have mobile preferences, with their details and pic
    public List<User> GetUsersInChatForBooking(int bookingID) {
        Log.d("Freedom", "Enter getUsersInChatForBooking bookingID " + bookingID);

        List<User> users = new ArrayList<>();
        User user = null;

        OpenDB();

        // Users must be participants of this booking and appear in tblMobilePreferences. The
        // subquery there does not filter by booking, so a preferences row for any booking
        // qualifies. Names are sorted by first name and then last name. The user's SyncedDate is
        // aliased USyncedDate to keep it apart from the picture's date.
        Cursor cur = db.rawQuery("SELECT " +
                        "  tblUsers.UserID, " +
                        "  tblUsers.FirstName, " +
                        "  tblUsers.LastName, " +
                        "  tblUsers.Email, " +
                        "  tblUsers.TelDay, " +
                        "  tblUsers.TelNight, " +
                        "  tblUsers.TelMobile, " +
                        "  tblUsers.SyncedDate AS 'USyncedDate', " +
                        "  tblUserProfilePics.PictureData, " +
                        "  tblUserProfilePics.SyncedDate AS 'PPSyncedDate', " +
                        "  tblUserProfilePics.NeedsUploading AS 'PPNeedsUploading' " +
                        " FROM tblUsers " +
                        "  INNER JOIN tblBookingParticipants " +
                    "   ON tblUsers.UserID = tblBookingParticipants.UserID " +
                        " LEFT JOIN tblUserProfilePics " +
                        "   ON tblUsers.UserID = tblUserProfilePics.UserID " +
                        " WHERE tblBookingParticipants.BookingID = " + String.valueOf(bookingID) +
                        " AND tblBookingParticipants.UserID IN (SELECT UserID FROM tblMobilePreferences) " +
                        "ORDER BY tblUsers.FirstName, tblUsers.LastName "
                , null);
        if (cur.getCount() > 0) {

            cur.moveToFirst();

            do {
                try {
                    user = new User();
                    user.setUserID( cur.getInt( cur.getColumnIndex( "UserID" ) ) );
                    user.setFirstName( cur.getString( cur.getColumnIndex( "FirstName" ) ) );
                    user.setLastName( cur.getString( cur.getColumnIndex( "LastName" ) ) );
                    user.setEmail( cur.getString( cur.getColumnIndex( "Email" ) ) );
                    user.setTelDay( cur.getString( cur.getColumnIndex( "TelDay" ) ) );
                    user.setTelNight( cur.getString( cur.getColumnIndex( "TelNight" ) ) );
                    user.setTelMobile( cur.getString( cur.getColumnIndex( "TelMobile" ) ) );
                    user.setSyncedDate(new Date(cur.getLong( cur.getColumnIndex( "USyncedDate" ) ) ) );

                    // A profile picture is attached only when the LEFT JOIN found one.
                    if ( ! cur.isNull(cur.getColumnIndex("PictureData"))) {
                        ProfilePic userPic = new ProfilePic();
                        userPic.setUserID( cur.getInt( cur.getColumnIndex( "UserID" ) ) );
                        userPic.setImageRawData( cur.getBlob( cur.getColumnIndex( "PictureData" ) ) );
                        userPic.setSyncedDate( new Date( cur.getLong( cur.getColumnIndex( "PPSyncedDate" ) ) ) );
                        userPic.setNeedsUploading( cur.getInt( cur.getColumnIndex( "PPNeedsUploading" ) ) );
                        user.setProfilePic( userPic );
                    }

                    users.add(user);
                }
                catch (Exception ex) {
                    Log.e("Freedom", ex.toString());
                }
            } while (cur.moveToNext());
        }
        cur.close();

        Log.d("Freedom", "Exit getUsersInChatForBooking, found " + users.size());
        return users;
    }

    // if slotID is 0 then all participants returned, otherwise just the one associated with the slotID for this booking
    // if includeOpenSpaces is true then it includes all those that just have a slotID set, but no userID
    // Otherwise it doesn't
    private List<BookingParticipant> getBookingParticipantsByBookingAndSlotID(int bookingID, int slotID, boolean includeOpenSpaces ) {
        Log.d("Freedom", "Enter getBookingParticipantsByBookingAndSlotID bookingID " + bookingID
                + " slotID " + slotID + " includeOpenSpaces " + (includeOpenSpaces ? "y" : "n")
        );

        List<BookingParticipant> bookingParticipants = new ArrayList<>();
        BookingParticipant bookingParticipant = null;

        OpenDB();

        // Participants are LEFT JOINed to users, to preferences (matched on user and booking) and
        // to pictures, so open spaces and users without preferences or a picture still appear. The
        // where clause is built from the arguments. For example, booking 7, slot 3 and
        // includeOpenSpaces false give WHERE BookingID = 7 AND UserID > 0 AND SlotID = 3. Slot 0
        // adds no slot filter. Rows are ordered by SlotID ascending.
        Cursor cur = db.rawQuery("SELECT " +
                        "  tblBookingParticipants.BookingParticipantID, " +
                        "  tblBookingParticipants.BookingID, " +
                        "  tblBookingParticipants.UserID, " +
                        "  tblBookingParticipants.SlotID, " +
                        "  tblBookingParticipants.SpecialPerson, " +
                        "  tblBookingParticipants.Cancelled, " +
                        "  tblBookingParticipants.SyncedDate AS 'BPSyncedDate', " +
                        "  tblMobilePreferences.ShareEmail, " +
                        "  tblMobilePreferences.SharePhone, " +
                        "  tblMobilePreferences.SyncedDate AS 'MPSyncedDate', " +
                        "  tblMobilePreferences.NeedsUploading AS 'MPNeedsUploading', " +
                        "  tblUsers.FirstName, " +
                        "  tblUsers.LastName, " +
                        "  tblUsers.Email, " +
                        "  tblUsers.TelDay, " +
                        "  tblUsers.TelNight, " +
                        "  tblUsers.TelMobile, " +
                        "  tblUsers.SyncedDate AS 'USyncedDate', " +
                        "  tblUserProfilePics.PictureData, " +
                        "  tblUserProfilePics.SyncedDate AS 'PPSyncedDate', " +
                        "  tblUserProfilePics.NeedsUploading AS 'PPNeedsUploading' " +
                        " FROM tblBookingParticipants " +
                        " LEFT JOIN tblUsers ON tblBookingParticipants.UserID = tblUsers.UserID " +
                        " LEFT JOIN tblMobilePreferences ON tblBookingParticipants.UserID = tblMobilePreferences.UserID " +
                        "      AND tblBookingParticipants.BookingID = tblMobilePreferences.BookingID " +
                        " LEFT JOIN tblUserProfilePics ON tblUsers.UserID = tblUserProfilePics.UserID " +
                        " WHERE tblBookingParticipants.BookingID = " + String.valueOf(bookingID) +
                        // if we are excluding open spaces
                        ( includeOpenSpaces ? "" : " AND tblBookingParticipants.UserID > 0 " ) +
                        // and finally if we specify a slotID
                        ( slotID > 0  ? " AND tblBookingParticipants.SlotID = " + String.valueOf( slotID ) : "")  +
                        " ORDER BY SlotID ASC"
                , null);
        if (cur.getCount() > 0) {

            cur.moveToFirst();

            do {
                try {
                    bookingParticipant = new BookingParticipant();
                    bookingParticipant.setBookingParticipantID(cur.getInt(cur.getColumnIndex("BookingParticipantID")));
                    bookingParticipant.setBookingID(cur.getInt(cur.getColumnIndex("BookingID")));
                    bookingParticipant.setUserID(cur.getInt(cur.getColumnIndex("UserID")));
                    bookingParticipant.setSlotID(cur.getInt(cur.getColumnIndex("SlotID")));
                    bookingParticipant.setSpecialPerson(cur.getInt(cur.getColumnIndex("SpecialPerson")));
                    bookingParticipant.setCancelled(cur.getInt(cur.getColumnIndex("Cancelled")));
                    bookingParticipant.setSyncedDate(new Date(cur.getLong(cur.getColumnIndex("BPSyncedDate"))));
                    // Open spaces (UserID 0) get no User object. A participant whose user row is
                    // missing still gets one, with null names.
                    if( cur.getInt(cur.getColumnIndex("UserID")) > 0 ) {
                        User user = new User();
                        user.setUserID( cur.getInt( cur.getColumnIndex( "UserID" ) ) );
                        user.setFirstName( cur.getString( cur.getColumnIndex( "FirstName" ) ) );
                        user.setLastName( cur.getString( cur.getColumnIndex( "LastName" ) ) );
                        user.setEmail( cur.getString( cur.getColumnIndex( "Email" ) ) );
                        user.setTelDay( cur.getString( cur.getColumnIndex( "TelDay" ) ) );
                        user.setTelNight( cur.getString( cur.getColumnIndex( "TelNight" ) ) );
                        user.setTelMobile( cur.getString( cur.getColumnIndex( "TelMobile" ) ) );
                        user.setSyncedDate(new Date(cur.getLong( cur.getColumnIndex( "USyncedDate" ) ) ) );


                        if ( ! cur.isNull(cur.getColumnIndex("PictureData"))) {
                            ProfilePic userPic = new ProfilePic();
                            userPic.setUserID( cur.getInt( cur.getColumnIndex( "UserID" ) ) );
                            userPic.setImageRawData( cur.getBlob( cur.getColumnIndex( "PictureData" ) ) );
                            userPic.setSyncedDate( new Date( cur.getLong( cur.getColumnIndex( "PPSyncedDate" ) ) ) );
                            userPic.setNeedsUploading( cur.getInt( cur.getColumnIndex( "PPNeedsUploading" ) ) );
                            user.setProfilePic( userPic );
                        }

                        bookingParticipant.setUser(user);
                    }

                    // MPSyncedDate is NULL only when the join found no preferences row, so this
                    // test decides whether preferences are attached.
                    if ( ! cur.isNull ( cur.getColumnIndex( "MPSyncedDate" ) ) ) {
                        MobilePreferences mobilePreferences = new MobilePreferences();
                        mobilePreferences.setBookingID( cur.getInt( cur.getColumnIndex ( "BookingID" ) ) );
                        mobilePreferences.setUserID( cur.getInt( cur.getColumnIndex ( "UserID" ) ) );
                        mobilePreferences.setShareEmail( cur.getInt( cur.getColumnIndex ( "ShareEmail" ) ) );
                        mobilePreferences.setSharePhone( cur.getInt( cur.getColumnIndex ( "SharePhone" ) ) );
                        mobilePreferences.setSyncedDate( new Date( cur.getLong( cur.getColumnIndex ( "MPSyncedDate" ) ) ) );
                        mobilePreferences.setNeedsUploading( cur.getInt( cur.getColumnIndex ( "MPNeedsUploading" ) ) );
                        bookingParticipant.setMobilePreferences( mobilePreferences );
                    }

                    bookingParticipants.add(bookingParticipant);
                }
                catch (Exception ex) {
                    Log.e("Freedom", ex.toString());
                }

            } while (cur.moveToNext());
        }
        cur.close();
        Log.d("Freedom", "Exit getBookingParticipantsByBookingAndSlotID" );
        return bookingParticipants;

    }

    // Gets all booking participants for this booking, and optionally includes open spaces
    public List<BookingParticipant> GetBookingParticipantsByBookingID(int bookingID, boolean includeOpenSpaces ) {
        // Slot 0 turns off the slot filter, which returns every participant of the booking in slot
        // order.
        return getBookingParticipantsByBookingAndSlotID( bookingID, 0, includeOpenSpaces );
    }

    // Get just the participant details for this booking id and slot id
    public BookingParticipant GetBookingParticipantByBookingIDAndSlotID(int bookingID, int slotID, boolean includeOpenSpaces ) {
        // The lowest SlotID is returned when several rows match, and null when none do.
        List<BookingParticipant> participantList = getBookingParticipantsByBookingAndSlotID( bookingID, slotID, includeOpenSpaces );
        return ( participantList != null && participantList.size() > 0 ? participantList.get( 0 ) : null );
    }

    // Get just the participant record for this booking id and user id
    // NO open spaces
    public BookingParticipant GetBookingParticipantByBookingIDAndUserID(int bookingID, int userID ) {

        BookingParticipant participant = null;

        // -1 stays when no participant row links this user to the booking; the slot test below
        // then returns null without a second query.
        int slotID = -1;

        OpenDB();

        Cursor cur = db.rawQuery("SELECT SlotID FROM tblBookingParticipants" +
                        " WHERE tblBookingParticipants.BookingID = " + String.valueOf(bookingID) +
                        " AND tblBookingParticipants.UserID = " + String.valueOf(userID)
                , null);
        if (cur.getCount() > 0) {
            cur.moveToFirst();

            try {
                slotID = cur.getInt(cur.getColumnIndex("SlotID"));
            }
            catch (Exception ex) {
                Log.e("Freedom", ex.toString());
            }
        }
        cur.close();

        // The slot is found first and then passed to the shared slot query, so the result carries
        // the same joined user, picture and preferences as other lookups. A stored slot of 0 also
        // yields null.
        if ( slotID > 0 ) {
            List<BookingParticipant> participantList = getBookingParticipantsByBookingAndSlotID(bookingID, slotID, false);
            if ( participantList != null && participantList.size() > 0 ) {
                participant = participantList.get( 0 );
            }
        }
        return participant;
    }

    public List<BookingActivity> GetBookingActivities(int bookingID) {
        Log.d("Freedom", "Enter GetBookingActivities bookingID " + bookingID);

        List<BookingActivity> activities = new ArrayList<BookingActivity>();

        BookingActivity activity = null;

        OpenDB();

        // Only REGULAR and ACCOMMODATION rows are listed, ordered by day and then by position
        // within the day. The LEFT JOIN brings the booking's StartDate so each activity can work
        // out its own date.
        Cursor cur = db.rawQuery("SELECT tblBookingActivities.*, tblBookings.StartDate FROM tblBookingActivities " +
                " LEFT JOIN tblBookings ON tblBookingActivities.BookingID = tblBookings.BookingID " +
                " WHERE tblBookingActivities.BookingID  = " + String.valueOf(bookingID)
                + " AND (ActivityType='REGULAR' OR ActivityType='ACCOMMODATION') "
                + " ORDER BY AssignedDay ASC, DayOrder ASC"
                , null);
        if (cur.getCount() > 0) {

            cur.moveToFirst();

            do {
                try {

                    activity = new BookingActivity();
                    activity.setBookingActivityID( cur.getInt( cur.getColumnIndex( "BookingActivityID" ) ) );
                    activity.setBookingAccommodationID( cur.getInt( cur.getColumnIndex( "BookingAccommodationID" ) ) );
                    activity.setBookingAdditionalActionID( cur.getInt( cur.getColumnIndex( "BookingAdditionalActionID" ) ) );
                    activity.setActivityType( cur.getString( cur.getColumnIndex( "ActivityType" ) ) );
                    activity.setActivityID( cur.getInt( cur.getColumnIndex( "ActivityID" ) ) );
                    activity.setBookingID( cur.getInt( cur.getColumnIndex( "BookingID" ) ) );
                    activity.setActivityName( cur.getString( cur.getColumnIndex( "ActivityName" ) ) );
                    activity.setShortDescription( cur.getString( cur.getColumnIndex( "ShortDescription" ) ) );
                    activity.setDescriptionPara1( cur.getString( cur.getColumnIndex( "DescriptionPara1" ) ) );
                    activity.setDescriptionPara2( cur.getString( cur.getColumnIndex( "DescriptionPara2" ) ) );
                    activity.setUrl( cur.getString( cur.getColumnIndex( "URL" ) ) );
                    activity.setNumberOfPeople( cur.getInt( cur.getColumnIndex( "NumberOfPeople" ) ) );
                    activity.setAssignedDay( cur.getInt( cur.getColumnIndex( "AssignedDay" ) ) );
                    activity.setDayOrder( cur.getInt( cur.getColumnIndex( "DayOrder" ) ) );

                    // If the booking row is missing, StartDate is NULL and reads as 0, which gives
                    // a Date at the epoch.
                    activity.setStartDateByBookingDate( new Date( cur.getLong( cur.getColumnIndex( "StartDate" ) ) ) );

                    activity.setStartTime( cur.getString( cur.getColumnIndex( "StartTime" ) ) );
                    activity.setDuration( cur.getString( cur.getColumnIndex( "Duration" ) ) );
                    activity.setSiteAddress( cur.getString( cur.getColumnIndex( "SiteAddress" ) ) );
                    activity.setSiteTelephone( cur.getString( cur.getColumnIndex( "SiteTelephone" ) ) );
                    activity.setSiteContact( cur.getString( cur.getColumnIndex( "SiteContact" ) ) );
                    activity.setSupplierRef( cur.getString( cur.getColumnIndex( "SupplierRef" ) ) );
                    activity.setDirections( cur.getString( cur.getColumnIndex( "Directions" ) ) );
                    activity.setCostPerPerson( cur.getDouble( cur.getColumnIndex( "CostPerPerson" ) ) );
                    activity.setPriceToClient( cur.getDouble( cur.getColumnIndex( "PriceToClient" ) ) );
                    activity.setMysteryActivity( cur.getInt( cur.getColumnIndex( "MysteryActivity" ) ) );
                    activity.setSyncedDate( new Date( cur.getLong( cur.getColumnIndex( "SyncedDate" ) ) ) );
                    activities.add(activity);

                }
                catch (Exception ex) {
                    Log.e("Freedom", ex.toString());
                }

            } while (cur.moveToNext());
        }
        cur.close();
        Log.d("Freedom", "Exit GetBookingActivities" );
        return activities;

    }

    public BookingActivity GetBookingActivity(int bookingActivityID, int bookingAccommodationID, int bookingAdditionalActionID ) {
        Log.d("Freedom", "Enter GetBookingActivity bookingActivityID " + bookingActivityID
                + " bookingAccommodationID " + bookingAccommodationID
                + " bookingAdditionalActionID " + bookingAdditionalActionID );

        BookingActivity activity = null;

        OpenDB();

        // All three ids must match. For example, an accommodation row stored as activity 0,
        // accommodation 12 and additional action 0 is found only with exactly (0, 12, 0). Every
        // activity type is eligible here. Null is returned when nothing matches.
        Cursor cur = db.rawQuery(
                "SELECT tblBookingActivities.*, tblBookings.StartDate FROM tblBookingActivities " +
                " LEFT JOIN tblBookings ON tblBookingActivities.BookingID = tblBookings.BookingID"
                // no need to filter just for  (ActivityType='REGULAR' OR ActivityType='ACCOMMODATION')
                + " WHERE tblBookingActivities.BookingActivityID  = " + String.valueOf( bookingActivityID )
                + " AND tblBookingActivities.BookingAccommodationID = " + String.valueOf( bookingAccommodationID )
                + " AND tblBookingActivities.BookingAdditionalActionID = " + String.valueOf( bookingAdditionalActionID )
                , null);
        if (cur.getCount() > 0) {

            cur.moveToFirst();

            try {

                cur.getInt( cur.getColumnIndex( "StartDate" ) );

                activity = new BookingActivity();
                activity.setBookingActivityID( cur.getInt( cur.getColumnIndex( "BookingActivityID" ) ) );
                activity.setBookingAccommodationID( cur.getInt( cur.getColumnIndex( "BookingAccommodationID" ) ) );
                activity.setBookingAdditionalActionID( cur.getInt( cur.getColumnIndex( "BookingAdditionalActionID" ) ) );
                activity.setActivityType( cur.getString( cur.getColumnIndex( "ActivityType" ) ) );
                activity.setActivityID( cur.getInt( cur.getColumnIndex( "ActivityID" ) ) );
                activity.setBookingID( cur.getInt( cur.getColumnIndex( "BookingID" ) ) );
                activity.setActivityName( cur.getString( cur.getColumnIndex( "ActivityName" ) ) );
                activity.setDuration( cur.getString( cur.getColumnIndex( "Duration" ) ) );
                activity.setShortDescription( cur.getString( cur.getColumnIndex( "ShortDescription" ) ) );
                activity.setDescriptionPara1( cur.getString( cur.getColumnIndex( "DescriptionPara1" ) ) );
                activity.setDescriptionPara2( cur.getString( cur.getColumnIndex( "DescriptionPara2" ) ) );
                activity.setUrl( cur.getString( cur.getColumnIndex( "URL" ) ) );
                activity.setDirections( cur.getString( cur.getColumnIndex( "Directions" ) ) );
                activity.setSiteAddress( cur.getString( cur.getColumnIndex( "SiteAddress" ) ) );
                activity.setSiteTelephone( cur.getString( cur.getColumnIndex( "SiteTelephone" ) ) );
                activity.setSiteContact( cur.getString( cur.getColumnIndex( "SiteContact" ) ) );
                activity.setSupplierRef( cur.getString( cur.getColumnIndex( "SupplierRef" ) ) );
                activity.setPriceToClient( cur.getDouble( cur.getColumnIndex( "PriceToClient" ) ) );
                activity.setCostPerPerson( cur.getDouble( cur.getColumnIndex( "CostPerPerson" ) ) );
                activity.setMysteryActivity( cur.getInt( cur.getColumnIndex( "MysteryActivity" ) ) );
                activity.setAssignedDay( cur.getInt( cur.getColumnIndex( "AssignedDay" ) ) );
                activity.setDayOrder( cur.getInt( cur.getColumnIndex( "DayOrder" ) ) );
                activity.setStartDateByBookingDate( new Date( cur.getLong( cur.getColumnIndex( "StartDate" ) ) ) );
                activity.setNumberOfPeople( cur.getInt( cur.getColumnIndex( "NumberOfPeople" ) ) );
                activity.setStartTime( cur.getString( cur.getColumnIndex( "StartTime" ) ) );
                activity.setSyncedDate( new Date( cur.getLong( cur.getColumnIndex( "SyncedDate" ) ) ) );

            } catch (Exception ex) {
                Log.e("Freedom", ex.toString());
            }

        }
        cur.close();
        Log.d("Freedom", "Exit GetBookingActivity" );
        return activity;

    }

    // participant activities joined to their booking activities, ordered by day and position in the day
    public List<BookingParticipantActivity> GetBookingParticipantActivities(int bookingID, int bookingParticipantID) {

        Log.d("Freedom", "Enter GetBookingParticipantActivities bookingID " + bookingID
                + " bookingParticipantID " + bookingParticipantID );

        List<BookingParticipantActivity> participantActivities = new ArrayList <BookingParticipantActivity>();

        BookingParticipantActivity activity = null;

        OpenDB();

        // Participation rows are matched to their activities on all three ids and sorted by the
        // activity's day and position in that day. A choice whose activity row is missing drops
        // out because of the INNER JOIN.
        Cursor cur = db.rawQuery("SELECT " +
                " *  " +
                        " FROM tblBookingParticipantActivities " +
                        " INNER JOIN tblBookingActivities " +
                        " ON (" +
                        "     (tblBookingParticipantActivities.BookingActivityID = tblBookingActivities.BookingActivityID) AND " +
                        "      (tblBookingParticipantActivities.BookingAccommodationID = tblBookingActivities.BookingAccommodationID) AND " +
                        "     (tblBookingParticipantActivities.BookingAdditionalActionID = tblBookingActivities.BookingAdditionalActionID) " +
                        " ) " +
                        " WHERE tblBookingParticipantActivities.BookingID = " + String.valueOf(bookingID) +
                        "     AND tblBookingParticipantActivities.BookingParticipantID = " + String.valueOf(bookingParticipantID) +
                        " ORDER BY tblBookingActivities.AssignedDay ASC, " +
                        "     tblBookingActivities.DayOrder ASC"
                , null);

        Log.d("Freedom", "GetBookingParticipantActivities found " + cur.getCount() );

        if (cur.getCount() > 0) {

            cur.moveToFirst();

            do {
                try {
                    activity = new BookingParticipantActivity();

                    activity.setActivityType(cur.getString(cur.getColumnIndex("ActivityType")));
                    activity.setBookingParticipantID(cur.getInt(cur.getColumnIndex("BookingParticipantID")));
                    activity.setUserID(cur.getInt(cur.getColumnIndex("UserID")));
                    activity.setBookingID(cur.getInt(cur.getColumnIndex("BookingID")));
                    activity.setBookingParticipantActivityID(cur.getInt(cur.getColumnIndex("BookingParticipantActivityID")));
                    activity.setBookingParticipantActivitySlotID(cur.getInt(cur.getColumnIndex("BookingParticipantActivitySlotID")));
                    activity.setBookingActivityID(cur.getInt(cur.getColumnIndex("BookingActivityID")));
                    activity.setBookingAccommodationID(cur.getInt(cur.getColumnIndex("BookingAccommodationID")));
                    activity.setBookingAdditionalActionID(cur.getInt(cur.getColumnIndex("BookingAdditionalActionID")));
                    activity.setSyncedDate(new Date(cur.getLong(cur.getColumnIndex("SyncedDate"))));
                    activity.setToDelete(cur.getInt(cur.getColumnIndex("ToDelete")));
                    activity.setNeedsUploading(cur.getInt(cur.getColumnIndex("NeedsUploading")));

                    // get the activity details for all types that refer to an activity, accommodation or additional action
                    if ( activity.getBookingActivityID() > 0
                            || activity.getBookingAccommodationID() > 0
                            || activity.getBookingAdditionalActionID() > 0 ) {
                            // Each listed row costs one more query, GetBookingActivity, to attach
                            // the full activity. A row whose three ids are all 0 gets no activity.
                            activity.setBookingActivity(GetBookingActivity(activity.getBookingActivityID(),
                                    activity.getBookingAccommodationID(), activity.getBookingAdditionalActionID()));
                        }

                    participantActivities.add(activity);
                } catch (Exception ex) {
                    Log.e("Freedom", ex.toString());
                }
            } while (cur.moveToNext());
        }
        cur.close();
        Log.d("Freedom", "Exit GetBookingParticipantActivities" );
        return participantActivities;
    }

    public List<BookingParticipantActivity> GetBookingParticipantActivitiesNeedUploading() {

        Log.d("Freedom", "Enter GetBookingParticipantActivitiesNeedUploading" );

        List<BookingParticipantActivity> participantActivities = new ArrayList <BookingParticipantActivity>();

        BookingParticipantActivity activity = null;

        OpenDB();

        // Pending rows from every booking and participant are returned, without activity details.
        // The flag must be exactly 1 to be picked.
        Cursor cur = db.rawQuery("SELECT " +
                " *  " +
                        " FROM tblBookingParticipantActivities " +
                        " WHERE tblBookingParticipantActivities.NeedsUploading = 1 "
                        , null);
        if (cur.getCount() > 0) {

            cur.moveToFirst();

            do {
                try {
                    activity = new BookingParticipantActivity();

                    activity.setActivityType(cur.getString(cur.getColumnIndex("ActivityType")));
                    activity.setBookingParticipantID(cur.getInt(cur.getColumnIndex("BookingParticipantID")));
                    activity.setUserID(cur.getInt(cur.getColumnIndex("UserID")));
                    activity.setBookingID(cur.getInt(cur.getColumnIndex("BookingID")));
                    activity.setBookingParticipantActivityID(cur.getInt(cur.getColumnIndex("BookingParticipantActivityID")));
                    activity.setBookingParticipantActivitySlotID(cur.getInt(cur.getColumnIndex("BookingParticipantActivitySlotID")));
                    activity.setBookingActivityID(cur.getInt(cur.getColumnIndex("BookingActivityID")));
                    activity.setBookingAccommodationID(cur.getInt(cur.getColumnIndex("BookingAccommodationID")));
                    activity.setBookingAdditionalActionID(cur.getInt(cur.getColumnIndex("BookingAdditionalActionID")));
                    activity.setSyncedDate(new Date(cur.getLong(cur.getColumnIndex("SyncedDate"))));
                    activity.setToDelete(cur.getInt(cur.getColumnIndex("ToDelete")));
                    activity.setNeedsUploading(cur.getInt(cur.getColumnIndex("NeedsUploading")));

                    participantActivities.add(activity);
                } catch (Exception ex) {
                    Log.e("Freedom", ex.toString());
                }
            } while (cur.moveToNext());
        }
        cur.close();
        Log.d("Freedom", "Exit GetBookingParticipantActivitiesNeedUploading" );
        return participantActivities;
    }

    // only the first matching record is returned
    public BookingParticipantActivity GetBookingParticipantActivity(
            int bookingID,
            int bookingParticipantID,
            int bookingActivityID,
            int bookingAccommodationID,
            int bookingAdditionalActionID
    ) {
        Log.d("Freedom", "Enter GetBookingParticipantActivity bookingID " + bookingID
         + " bookingParticipantID " + bookingParticipantID
                + " bookingActivityID " + bookingActivityID
                + " bookingAccommodationID " + bookingAccommodationID
                + " bookingAdditionalActionID " + bookingAdditionalActionID
        );

        BookingParticipantActivity activity = null;
        List<BookingParticipantActivity> participantActivities = new ArrayList <BookingParticipantActivity>();

        OpenDB();

        // Filters on booking, participant and all three activity ids, and builds the result from
        // the first row.
        Cursor cur = db.rawQuery(
                "SELECT " +
                " *  " +
                " FROM tblBookingParticipantActivities " +
                " INNER JOIN tblBookingActivities " +
                " ON tblBookingParticipantActivities.BookingActivityID = tblBookingActivities.BookingActivityID" +
                " WHERE tblBookingParticipantActivities.BookingID = " + String.valueOf( bookingID ) +
                "     AND tblBookingParticipantActivities.BookingParticipantID = " + String.valueOf( bookingParticipantID ) +
                "     AND tblBookingParticipantActivities.BookingActivityID = " + String.valueOf( bookingActivityID ) +
                "     AND tblBookingParticipantActivities.BookingAccommodationID = " + String.valueOf( bookingAccommodationID ) +
                "     AND tblBookingParticipantActivities.BookingAdditionalActionID = " + String.valueOf( bookingAdditionalActionID ) +
                " ORDER BY tblBookingActivities.AssignedDay ASC, " +
                "      tblBookingActivities.DayOrder ASC"
                , null
        );

        if (cur.getCount() > 0) {

            cur.moveToFirst();

            try {

                activity = new BookingParticipantActivity();

                activity.setActivityType( cur.getString( cur.getColumnIndex( "ActivityType" ) ) );
                activity.setBookingParticipantID( cur.getInt( cur.getColumnIndex( "BookingParticipantID" ) ) );
                activity.setUserID( cur.getInt( cur.getColumnIndex( "UserID" ) ) );
                activity.setBookingID( cur.getInt( cur.getColumnIndex( "BookingID" ) ) );
                activity.setBookingParticipantActivityID( cur.getInt( cur.getColumnIndex( "BookingParticipantActivityID" ) ) );
                activity.setBookingParticipantActivitySlotID( cur.getInt( cur.getColumnIndex( "BookingParticipantActivitySlotID" ) ) );
                activity.setBookingActivityID( cur.getInt( cur.getColumnIndex( "BookingActivityID" ) ) );
                activity.setBookingAccommodationID( cur.getInt( cur.getColumnIndex( "BookingAccommodationID" ) ) );
                activity.setBookingAdditionalActionID( cur.getInt( cur.getColumnIndex( "BookingAdditionalActionID" ) ) );
                activity.setSyncedDate( new Date( cur.getLong( cur.getColumnIndex( "SyncedDate" ) ) ) );
                activity.setToDelete( cur.getInt( cur.getColumnIndex( "ToDelete" ) ) );
                activity.setNeedsUploading( cur.getInt( cur.getColumnIndex( "NeedsUploading" ) ) );
                // get the activity details for all types that refer to an activity, accommodation or additional action
                if ( activity.getBookingActivityID() > 0
                        || activity.getBookingAccommodationID() > 0
                        || activity.getBookingAdditionalActionID() > 0 ) {
                    // As in the list version, the full activity is fetched with a second query
                    // using the row's three ids.
                    activity.setBookingActivity(GetBookingActivity(activity.getBookingActivityID(),
                            activity.getBookingAccommodationID(), activity.getBookingAdditionalActionID()));
                }

                participantActivities.add( activity );
            } catch (Exception ex) {
                Log.e("Freedom", ex.toString());
            }
        } else {
            activity = null;
        }

        cur.close();
        Log.d("Freedom", "Exit GetBookingParticipantActivities" );
        return activity;
    }

    public void SetBookingParticipantActivityNeedsUploading(int userID, int bookingID,  int bookingActivityID,
                                int bookingAccommodationID, int bookingAdditionalActionID, int needsUploading ) {
        Log.d("Freedom","Enter SetBookingParticipantActivitiesNeedUploading");

        OpenDB();
        // The where clause is the five-column UNIQUE key, so at most one row changes. If no row
        // matches, nothing happens.
        db.execSQL(
                  "UPDATE tblBookingParticipantActivities "
                + " SET NeedsUploading = " + String.valueOf( needsUploading )
                + " WHERE UserID = " + String.valueOf( userID )
                + " AND BookingID = " + String.valueOf( bookingID )
                + " AND BookingActivityID = " + String.valueOf( bookingActivityID )
                + " AND BookingAdditionalActionID = " + String.valueOf( bookingAdditionalActionID )
                + " AND BookingAccommodationID = " + String.valueOf( bookingAccommodationID )
        );

        Log.d("Freedom","Enter SetBookingParticipantActivitiesNeedUploading");
    }

    public void InsertOrUpdatePaymentDue( PaymentDue paymentDue ) {
        Log.d("Freedom", "Enter InsertOrUpdatePaymentDue" );

        // A null record returns before the database is opened.
        if (paymentDue == null) {
            Log.d("Freedom", "PaymentDue record is empty");
            return;
        }

        OpenDB();

        int localPaymentID = 0;

        // Finds an existing local row for this user and booking. Only its local id is read.
        Cursor cur = db.rawQuery(
                "SELECT LocalPaymentDueID FROM tblPaymentsDue WHERE " +
                        " UserID=" + String.valueOf(paymentDue.getUserID()) +
                        " AND BookingID=" + String.valueOf(paymentDue.getBookingID()), null);

        if ( cur.getCount() > 0 ) {
            cur.moveToFirst();
            localPaymentID = cur.getInt( 0 );
        }

        cur.close();

        // AUTOINCREMENT ids start at 1, so 0 means no row was found. For example, a stored row
        // with id 4 is updated in place, while a miss inserts a new row.
        if ( localPaymentID > 0 ) {
            Log.d("Freedom", "InsertOrUpdatePaymentDue updating " + localPaymentID);

            ContentValues values = new ContentValues();

            values.put("UserID", paymentDue.getUserID() );
            values.put("BookingID", paymentDue.getBookingID());
            values.put("SlotID", paymentDue.getSlotID() );
            values.put("DueDate", paymentDue.getDueDate().getTime() );
            values.put("ProvisionalPayment", paymentDue.getProvisionalPayment());
            values.put("BalancePaid", paymentDue.getBalancePaid());
            values.put("ActivitiesCost", paymentDue.getActivitiesCost() );
            values.put("AccommodationCost", paymentDue.getAccommodationCost() );
            values.put("TotalCost", paymentDue.getTotalCost() );
            values.put("AmountPaid", paymentDue.getAmountPaid());
            values.put("SyncedDate", paymentDue.getSyncedDate().getTime());

            // The update is keyed by the local id found above, so only that one row changes even
            // if more share the user and booking.
            db.update("tblPaymentsDue", values, "LocalPaymentDueID=" + localPaymentID, null );
        } else {
            Log.d("Freedom", "InsertOrUpdatePaymentDue insert new" );

            ContentValues values = new ContentValues();

            values.put("UserID", paymentDue.getUserID());
            values.put("BookingID", paymentDue.getBookingID());
            values.put("SlotID", paymentDue.getSlotID());
            values.put("DueDate", paymentDue.getDueDate().getTime());
            values.put("ProvisionalPayment", paymentDue.getProvisionalPayment());
            values.put("BalancePaid", paymentDue.getBalancePaid());
            values.put("ActivitiesCost", paymentDue.getActivitiesCost());
            values.put("AccommodationCost", paymentDue.getAccommodationCost());
            values.put("TotalCost", paymentDue.getTotalCost());
            values.put("AmountPaid", paymentDue.getAmountPaid());
            values.put("SyncedDate", paymentDue.getSyncedDate().getTime());

            // Due date and synced date must be non-null on both paths, since getTime() is called
            // on them.
            db.insert("tblPaymentsDue", null, values);
        }

        Log.d("Freedom","Exit InsertOrUpdatePaymentDue" );
    }

    public void RefreshPaymentsDue( List<PaymentDue> paymentsList, int bookingID ) {
        Log.d("Freedom", "Enter RefreshPaymentsDue" );

        OpenDB();
        db.beginTransaction();

        // All payments of the booking are removed first, so the list must be complete for that
        // booking.
        db.execSQL("DELETE FROM tblPaymentsDue WHERE BookingID="
                + String.valueOf( bookingID ) );

        // A null or empty list commits the delete, leaving the booking with no payments due.
        if ( paymentsList == null || paymentsList.size() == 0 ) {
            Log.d("Freedom", "paymentsList is empty");
        } else {

            for (PaymentDue paymentDue : paymentsList) {

                ContentValues values = new ContentValues();

                values.put("UserID", paymentDue.getUserID());
                values.put("BookingID", paymentDue.getBookingID());
                values.put("SlotID", paymentDue.getSlotID());
                values.put("DueDate", paymentDue.getDueDate().getTime());
                values.put("ProvisionalPayment", paymentDue.getProvisionalPayment());
                values.put("BalancePaid", paymentDue.getBalancePaid());
                values.put("ActivitiesCost", paymentDue.getActivitiesCost());
                values.put("AccommodationCost", paymentDue.getAccommodationCost());
                values.put("TotalCost", paymentDue.getTotalCost());
                values.put("AmountPaid", paymentDue.getAmountPaid());
                values.put("SyncedDate", paymentDue.getSyncedDate().getTime());

                try
                {
                    // insertOrThrow raises SQLiteConstraintException on a constraint failure, and
                    // the catch skips just that row.
                    db.insertOrThrow("tblPaymentsDue", null, values);
                }
                catch (SQLiteConstraintException exception) {
                    Log.d("Freedom", "SQLite Constraint, skipping insert");
                }

            }
        }
        db.setTransactionSuccessful();
        db.endTransaction();
        Log.d("Freedom", "Exit RefreshPaymentsDue");
    }


    public PaymentDue GetPaymentDueByBookingAndUserID(int bookingID, int userID) {
        Log.d("Freedom", "Enter GetPaymentDueByBookingAndUserID booking " + bookingID + " user " + userID);

        OpenDB();

        PaymentDue paymentDue = null;

        // Only the first matching row is read. Null is returned when the user has no payment row
        // for the booking.
        Cursor cur = db.rawQuery("SELECT * FROM tblPaymentsDue WHERE " +
                " UserID=" + String.valueOf(userID) +
                " AND BookingID=" + String.valueOf(bookingID)
                , null);

        if (cur.getCount() > 0) {

            cur.moveToFirst();

            try {
                paymentDue = new PaymentDue();
                paymentDue.setBookingID(cur.getInt(cur.getColumnIndex("BookingID")));
                paymentDue.setUserID(cur.getInt(cur.getColumnIndex("UserID")));
                paymentDue.setSlotID(cur.getInt(cur.getColumnIndex("SlotID")));
                paymentDue.setDueDate(new Date(cur.getLong(cur.getColumnIndex("DueDate"))));
                paymentDue.setProvisionalPayment(cur.getInt(cur.getColumnIndex("ProvisionalPayment")));
                paymentDue.setBalancePaid(cur.getInt(cur.getColumnIndex("BalancePaid")));
                paymentDue.setActivitiesCost(cur.getDouble(cur.getColumnIndex("ActivitiesCost")));
                paymentDue.setAccommodationCost(cur.getDouble(cur.getColumnIndex("AccommodationCost")));
                paymentDue.setTotalCost(cur.getDouble(cur.getColumnIndex("TotalCost")));
                paymentDue.setAmountPaid(cur.getDouble(cur.getColumnIndex("AmountPaid")));
                paymentDue.setSyncedDate(new Date(cur.getLong(cur.getColumnIndex("SyncedDate"))));
            } catch (Exception ex) {
                Log.e("Freedom", ex.toString());
            }

        }
        cur.close();

        Log.d("Freedom", "Exit GetPaymentDueByBookingAndUserID");
        return paymentDue;
    }

    public PaymentDue GetPaymentDueByBookingAndSlotID(int bookingID, int slotID) {
        Log.d("Freedom", "Enter GetPaymentDueByBookingAndSlotID booking " + bookingID + " slotID " + slotID);

        OpenDB();

        PaymentDue paymentDue = null;

        // Same as the user lookup, but keyed by slot, so it also finds the payment of a slot with
        // no user.
        Cursor cur = db.rawQuery("SELECT * FROM tblPaymentsDue WHERE " +
                " SlotID=" + String.valueOf(slotID) +
                " AND BookingID=" + String.valueOf(bookingID)
                , null);

        if (cur.getCount() > 0) {

            cur.moveToFirst();

            try {
                paymentDue = new PaymentDue();
                paymentDue.setBookingID(cur.getInt(cur.getColumnIndex("BookingID")));
                paymentDue.setUserID(cur.getInt(cur.getColumnIndex("UserID")));
                paymentDue.setSlotID(cur.getInt(cur.getColumnIndex("SlotID")));
                paymentDue.setDueDate(new Date(cur.getLong(cur.getColumnIndex("DueDate"))));
                paymentDue.setProvisionalPayment(cur.getInt(cur.getColumnIndex("ProvisionalPayment")));
                paymentDue.setBalancePaid(cur.getInt(cur.getColumnIndex("BalancePaid")));
                paymentDue.setActivitiesCost(cur.getDouble(cur.getColumnIndex("ActivitiesCost")));
                paymentDue.setAccommodationCost(cur.getDouble(cur.getColumnIndex("AccommodationCost")));
                paymentDue.setTotalCost(cur.getDouble(cur.getColumnIndex("TotalCost")));
                paymentDue.setAmountPaid(cur.getDouble(cur.getColumnIndex("AmountPaid")));
                paymentDue.setSyncedDate(new Date(cur.getLong(cur.getColumnIndex("SyncedDate"))));
            } catch (Exception ex) {
                Log.e("Freedom", ex.toString());
            }

        }
        cur.close();

        Log.d("Freedom", "Exit GetPaymentDueByBookingAndSlotID");
        return paymentDue;
    }

    public List<PaymentDue> GetPaymentsDue( int bookingID ) {
        Log.d("Freedom", "Enter GetPaymentsDue booking " + bookingID  );

        List<PaymentDue> paymentsDue = new ArrayList<>();

        OpenDB();

        PaymentDue paymentDue = null;

        // BookingID can stay unqualified because tblUsers has no such column. The LEFT JOIN keeps
        // payments whose user is unknown, with null names.
        Cursor cur = db.rawQuery(
                "SELECT " +
                        "tblPaymentsDue.*, tblUsers.FirstName, tblUsers.LastName " +
                    " FROM tblPaymentsDue " +
                    " LEFT JOIN tblUsers ON tblPaymentsDue.UserID = tblUsers.UserID " +
                        " WHERE BookingID=" + String.valueOf( bookingID )
                , null);

        if (cur.getCount() > 0) {

            cur.moveToFirst();

           do {
               try {
                   paymentDue = new PaymentDue();
                   paymentDue.setBookingID(cur.getInt(cur.getColumnIndex("BookingID")));
                   paymentDue.setUserID(cur.getInt(cur.getColumnIndex("UserID")));
                   paymentDue.setSlotID(cur.getInt(cur.getColumnIndex("SlotID")));
                   paymentDue.setDueDate(new Date(cur.getLong(cur.getColumnIndex("DueDate"))));
                   paymentDue.setProvisionalPayment(cur.getInt(cur.getColumnIndex("ProvisionalPayment")));
                   paymentDue.setBalancePaid(cur.getInt(cur.getColumnIndex("BalancePaid")));
                   paymentDue.setActivitiesCost(cur.getDouble(cur.getColumnIndex("ActivitiesCost")));
                   paymentDue.setAccommodationCost(cur.getDouble(cur.getColumnIndex("AccommodationCost")));
                   paymentDue.setTotalCost(cur.getDouble(cur.getColumnIndex("TotalCost")));
                   paymentDue.setAmountPaid(cur.getDouble(cur.getColumnIndex("AmountPaid")));
                   paymentDue.setSyncedDate(new Date(cur.getLong(cur.getColumnIndex("SyncedDate"))));
                   // use the person's name as the note where we have their user record
                   if ( ! cur.isNull(cur.getColumnIndex( "FirstName" ) ) ) {
                       // The note is first name, a space, then last name. For example, Ann and Lee
                       // give "Ann Lee".
                       paymentDue.setNote( cur.getString(cur.getColumnIndex( "FirstName" ) )
                               + " " + cur.getString(cur.getColumnIndex( "LastName" ) ) );
                   }
                   paymentsDue.add( paymentDue );
               }
               catch (Exception ex) {
                   Log.e("Freedom", ex.toString());
               }
           } while (cur.moveToNext());
        }
        cur.close();

        Log.d("Freedom", "Exit GetPaymentsDue");
        return paymentsDue;
    }

    public void InsertChat(Chat chat) {
        Log.d("Freedom", "Enter InsertChat" );

        // A null chat returns before the database is opened.
        if (chat == null) {
            Log.d("Freedom", "Chat record is empty");
            return;
        }

        OpenDB();

        ContentValues values = new ContentValues();

        values.put("ChatID", chat.getChatID());
        values.put("UserID", chat.getUserID() );
        values.put("BookingID", chat.getBookingID() );
        values.put("PostDate", chat.getPostDate().getTime() );
        values.put("Message", chat.getMessage());
        values.put("NeedsUploading", chat.getNeedsUploading());

        // A message with the same BookingID, UserID and PostDate as a stored one breaks the UNIQUE
        // constraint. db.insert then returns -1 instead of throwing, so the duplicate is dropped.
        db.insert("tblChat", null, values);

        Log.d("Freedom","Exit InsertChat" );
    }

    public void InsertChatList(List<Chat> chatList) {
        Log.d("Freedom", "Enter InsertChatList" );

        OpenDB();

        // All inserts share one transaction. Duplicates are dropped the same way as in InsertChat,
        // and a null or empty list commits nothing new.
        db.beginTransaction();

        if ( chatList == null || chatList.size() == 0 ) {
            Log.d("Freedom", "chatList is empty");
        } else {
            for (Chat chat : chatList) {
                ContentValues values = new ContentValues();

                values.put("ChatID", chat.getChatID());
                values.put("UserID", chat.getUserID());
                values.put("BookingID", chat.getBookingID());
                values.put("PostDate", chat.getPostDate().getTime());
                values.put("Message", chat.getMessage());
                values.put("NeedsUploading", chat.getNeedsUploading( ));
                db.insert("tblChat", null, values);
            }
        }

        db.setTransactionSuccessful();
        db.endTransaction();
        Log.d("Freedom", "Exit InsertChatList");
    }

    public void RefreshChatList(List<Chat> chatList, int bookingID) {
        Log.d("Freedom", "Enter RefreshChatList" );

        OpenDB();

        db.beginTransaction();

        // Only messages already uploaded (NeedsUploading 0) are removed. Messages written locally
        // and still pending stay.
        db.execSQL("DELETE FROM tblChat WHERE BookingID="
                + String.valueOf( bookingID ) +
                " AND NeedsUploading = 0"
        );

        if ( chatList == null || chatList.size() == 0 ) {
            Log.d("Freedom", "chatList is empty");
        } else {
            for (Chat chat : chatList) {
                ContentValues values = new ContentValues();

                values.put("ChatID", chat.getChatID());
                    values.put("BookingID", chat.getBookingID());
                values.put("UserID", chat.getUserID());
                values.put("PostDate", chat.getPostDate().getTime());
                values.put("Message", chat.getMessage());
                values.put("NeedsUploading", chat.getNeedsUploading( ));

                try
                {
                    // A backend copy with the same booking, user and post time as a pending local
                    // message breaks the UNIQUE constraint and is skipped, so the local row with
                    // its pending flag is kept.
                    db.insertOrThrow("tblChat", null, values);
                }
                catch (SQLiteConstraintException exception) {
                    Log.d("Freedom", "SQLite Constraint, skipping insert");
                }
            }
        }

        db.setTransactionSuccessful();
        db.endTransaction();
        Log.d("Freedom", "Exit RefreshChatList");
    }

    public List<Chat> GetChatList(int bookingID, int count) {

        Log.d("Freedom", "Enter GetChatList" );

        List<Chat> chatList = new ArrayList <Chat>();

        Chat chat = null;

        OpenDB();

        // The inner query takes the newest count messages and the outer one reverses them to
        // oldest first. For example, with 50 messages and count 20, messages 31 to 50 come back in
        // posting order. SQLite reads a negative LIMIT as no limit.
        Cursor cur = db.rawQuery(
                        // take the latest count messages, then order them oldest first
                        " SELECT * FROM ( " +
                        " SELECT " +
                        "  tblChat.LocalChatID, " +
                        "  tblChat.ChatID, " +
                        "  tblChat.BookingID, " +
                        "  tblChat.UserID, " +
                        "  tblChat.PostDate, " +
                        "  tblChat.Message, " +
                        "  tblChat.NeedsUploading, " +
                        "  tblUsers.FirstName, " +
                        "  tblUsers.LastName, " +
                        "  tblUsers.Email, " +
                        "  tblUsers.TelDay, " +
                        "  tblUsers.TelNight, " +
                        "  tblUsers.TelMobile, " +
                        "  tblUsers.SyncedDate AS 'USyncedDate', " +
                        "  tblUserProfilePics.PictureData, " +
                        "  tblUserProfilePics.SyncedDate AS 'PPSyncedDate', " +
                        "  tblUserProfilePics.NeedsUploading AS 'PPNeedsUploading'" +
                        " FROM tblChat " +
                        " LEFT JOIN tblUsers ON tblChat.UserID = tblUsers.UserID " +
                            " LEFT JOIN tblUserProfilePics ON tblUsers.UserID = tblUserProfilePics.UserID " +
                        " WHERE BookingID=" + String.valueOf(bookingID) +
                        " ORDER BY PostDate DESC LIMIT " + String.valueOf( count ) + " )" +
                        " ORDER BY PostDate ASC "
                        , null);

        if (cur.getCount() > 0) {

            cur.moveToFirst();

            do {

                try {
                    chat = new Chat();
                    chat.setLocalChatID(cur.getInt(cur.getColumnIndex("LocalChatID")));
                    chat.setChatID(cur.getInt(cur.getColumnIndex("ChatID")));
                    chat.setBookingID(cur.getInt(cur.getColumnIndex("BookingID")));
                    chat.setUserID(cur.getInt(cur.getColumnIndex("UserID")));
                    chat.setPostDate(new Date(cur.getLong(cur.getColumnIndex("PostDate"))));
                    chat.setMessage(cur.getString(cur.getColumnIndex("Message")));
                    chat.setNeedsUploading(cur.getInt(cur.getColumnIndex("NeedsUploading")));

                    // A user is attached only for UserID above 0. With no tblUsers row, the names
                    // are null.
                    if ( cur.getInt( cur.getColumnIndex("UserID") ) > 0 ) {
                        User user = new User();
                        user.setUserID( cur.getInt( cur.getColumnIndex( "UserID" ) ) );
                        user.setFirstName( cur.getString( cur.getColumnIndex( "FirstName" ) ) );
                        user.setLastName( cur.getString( cur.getColumnIndex( "LastName" ) ) );
                        user.setEmail( cur.getString( cur.getColumnIndex( "Email" ) ) );
                        user.setTelDay( cur.getString( cur.getColumnIndex( "TelDay" ) ) );
                        user.setTelNight( cur.getString( cur.getColumnIndex( "TelNight" ) ) );
                        user.setTelMobile( cur.getString( cur.getColumnIndex( "TelMobile" ) ) );
                        user.setSyncedDate( new Date( cur.getLong( cur.getColumnIndex( "USyncedDate" ) ) ) );

                        if ( ! cur.isNull(cur.getColumnIndex("PictureData"))) {
                            ProfilePic userPic = new ProfilePic();
                            userPic.setUserID( cur.getInt( cur.getColumnIndex( "UserID" ) ) );
                            userPic.setImageRawData( cur.getBlob( cur.getColumnIndex( "PictureData" ) ) );
                            userPic.setSyncedDate( new Date( cur.getLong( cur.getColumnIndex( "PPSyncedDate" ) ) ) );
                            userPic.setNeedsUploading( cur.getInt( cur.getColumnIndex( "PPNeedsUploading" ) ) );
                            user.setProfilePic( userPic );
                        }

                        chat.setUser( user );
                    }

                    chatList.add(chat);
                } catch (Exception ex) {
                    Log.e("Freedom", ex.toString());
                }

            } while (cur.moveToNext());
        }
        cur.close();
        Log.d("Freedom","Exit GetChatList" );
        return chatList;
    }

    public List<Chat> GetChatNeedUploading() {

        Log.d("Freedom", "Enter GetChatNeedUploading" );

        List<Chat> chatList = new ArrayList <Chat>();

        Chat chat = null;

        OpenDB();

        // Returns pending messages of all bookings in ChatID order, without user details.
        Cursor cur = db.rawQuery(
                " SELECT " +
                        "  tblChat.LocalChatID, " +
                        "  tblChat.ChatID, " +
                        "  tblChat.BookingID, " +
                        "  tblChat.UserID, " +
                        "  tblChat.PostDate, " +
                        "  tblChat.Message, " +
                        "  tblChat.NeedsUploading" +
                        " FROM tblChat " +
                        " WHERE NeedsUploading=1 " +
                        " ORDER BY ChatID ASC "
                , null);

        if (cur.getCount() > 0) {
            cur.moveToFirst();
            do {
                try {
                    chat = new Chat();
                    chat.setLocalChatID(cur.getInt(cur.getColumnIndex("LocalChatID")));
                    chat.setChatID(cur.getInt(cur.getColumnIndex("ChatID")));
                    chat.setBookingID(cur.getInt(cur.getColumnIndex("BookingID")));
                    chat.setUserID(cur.getInt(cur.getColumnIndex("UserID")));
                    chat.setPostDate(new Date(cur.getLong(cur.getColumnIndex("PostDate"))));
                    chat.setMessage(cur.getString(cur.getColumnIndex("Message")));
                    chat.setNeedsUploading(cur.getInt(cur.getColumnIndex("NeedsUploading")));
                    chatList.add(chat);
                } catch (Exception ex) {
                    Log.e("Freedom", ex.toString());
                }
            } while (cur.moveToNext());
        }
        cur.close();
        Log.d("Freedom", "Exit GetChatNeedUploading" );
        return chatList;
    }

    public int GetHighestChatID(int bookingID) {

        Log.d("Freedom","Enter GetHighestChatID" );

        int maxChatID = 0;

        OpenDB();

        // MAX always yields one row. With no messages for the booking it is NULL, which reads as
        // 0, so the method returns 0.
        Cursor cur = db.rawQuery(
                " SELECT " +
                        "  MAX(ChatID) " +
                        " FROM tblChat " +
                        " WHERE BookingID=" + String.valueOf(bookingID)
                , null );

        if ( cur.getCount() > 0 ) {
            cur.moveToFirst();
            maxChatID = cur.getInt( 0 );
        }

        cur.close();
        Log.d("Freedom","Exit GetHighestChatID" );
        return maxChatID;
    }

    public void SetChatNeedsUploading( int localChatID, int needsUploading ) {

        Log.d("Freedom", "Enter SetChatNeedsUploading user " + localChatID + " needsUploading " + needsUploading);

        OpenDB();
        // Targets the local row key, which also identifies messages that have no ChatID yet.
        db.execSQL(
                "UPDATE tblChat " +
                " SET NeedsUploading = " + String.valueOf(needsUploading) +
                " WHERE LocalChatID = " + String.valueOf(localChatID)
        );
        Log.d("Freedom", "Exit SetChatNeedsUploading");
    }

    public MobilePreferences GetMobilePreferences(int bookingID, int userID) {
        Log.d("Freedom", "Enter GetMobilePreferences bookingID " + bookingID + " userID " + userID);

        OpenDB();

        MobilePreferences mobilePreferences = null;

        // UNIQUE(UserID, BookingID) allows at most one match. Null is returned when none exists.
        Cursor cur = db.rawQuery("SELECT * FROM tblMobilePreferences WHERE " +
                "UserID=" + String.valueOf(userID) +
                " AND BookingID=" + String.valueOf(bookingID)
                , null
        );

        if (cur.getCount() > 0) {

            cur.moveToFirst();

            try {
                mobilePreferences = new MobilePreferences();
                mobilePreferences.setBookingID(cur.getInt(cur.getColumnIndex("BookingID")));
                mobilePreferences.setUserID(cur.getInt(cur.getColumnIndex("UserID")));
                mobilePreferences.setShareEmail(cur.getInt(cur.getColumnIndex("ShareEmail")));
                mobilePreferences.setSharePhone(cur.getInt(cur.getColumnIndex("SharePhone")));
                mobilePreferences.setSyncedDate(new Date(cur.getLong(cur.getColumnIndex("SyncedDate"))));
                mobilePreferences.setNeedsUploading(cur.getInt(cur.getColumnIndex("NeedsUploading")));
            } catch (Exception ex) {
                Log.e("Freedom", ex.toString());
            }

        }
        cur.close();

        Log.d("Freedom", "Exit GetMobilePreferences " + ((mobilePreferences == null) ? "null" : mobilePreferences.toString()));
        return mobilePreferences;
    }


    public void RefreshMobilePreferences(MobilePreferences preferences, boolean replace) {
        Log.d("Freedom", "Enter RefreshMobilePreferences");

        Log.d("Freedom", " prefs are " + preferences);

        if (preferences == null) {
            Log.d("Freedom", "prefs object is empty");
        } else {

            OpenDB();

            db.beginTransaction();

            // With replace, the stored row is removed even if it still needs uploading, so the
            // incoming values always win.
            if( replace ) {
                Log.d("Freedom", "force replace");

                db.execSQL("DELETE FROM tblMobilePreferences WHERE " +
                        " UserID=" + String.valueOf(preferences.getUserID()) +
                        " AND BookingID=" + String.valueOf(preferences.getBookingID()));
            } else {
                // keep the local preferences that still need uploading
                db.execSQL("DELETE FROM tblMobilePreferences WHERE NeedsUploading = 0 AND " +
                        " UserID=" + String.valueOf(preferences.getUserID()) +
                        " AND BookingID=" + String.valueOf(preferences.getBookingID()));
            }

            ContentValues values = new ContentValues();
            values.put("UserID", preferences.getUserID());
            values.put("BookingID", preferences.getBookingID());
            values.put("ShareEmail", preferences.getShareEmail());
            values.put("SharePhone", preferences.getSharePhone());
            values.put("SyncedDate", preferences.getSyncedDate().getTime());
            values.put("NeedsUploading", preferences.getNeedsUploading());

            try
            {
                // The transaction commits only when the insert succeeds.
                db.insertOrThrow("tblMobilePreferences", null, values);
                db.setTransactionSuccessful();
                db.endTransaction();
            }
            catch (SQLiteConstraintException exception) {
                Log.d("Freedom", "SQLite Constraint, skipping insert");
                // Reached when a pending local row survived the delete and the insert clashed with
                // it. Ending without success rolls back, so the local row stays untouched. For
                // example, with replace false and a stored row flagged 1, the delete matches
                // nothing and the incoming preferences are discarded.
                db.endTransaction();
            }
        }

        Log.d("Freedom", "Exit RefreshMobilePreferences");

    }


    public void RefreshMobilePreferences(MobilePreferences preferences) {
        // Defaults to keeping local preferences that still need uploading.
        RefreshMobilePreferences( preferences, false);
    }

}
