/*
 * Application subclass that holds the state shared across the whole process: a static instance and
 * context set in onCreate, the database helper, session values, the loaded bookings and the
 * current selection within them, sync timestamps, and a scratch map held through weak references.
 * Network reachability is kept in one flag, and each change to it is broadcast under
 * NETWORK_STATE_CHANGE_INTENT_NAME; RestTask sets this flag after every request. A receiver
 * registered in onCreate stops BackgroundService when the screen turns off, and
 * startBackgroundService starts it again. The static getters return null until onCreate has run.
 */
package com.pelriza.FreedomApp;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.util.Log;

import com.pelriza.FreedomApp.Model.Booking;
import com.pelriza.FreedomApp.Model.BookingActivity;
import com.pelriza.FreedomApp.Model.BookingParticipant;
import com.pelriza.FreedomApp.Model.BookingParticipantActivity;
import com.pelriza.FreedomApp.Model.MobilePreferences;
import com.pelriza.FreedomApp.Model.ProfilePic;
import com.pelriza.FreedomApp.Model.SquarePic;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;

public class MyApp extends Application {

    /**
     * Set to this in onCreate; RestTask.onPostExecute and the service start and stop methods reach
     * the app through it.
     */
    private static MyApp instance;
    /**
     * Captured in onCreate; setOnline broadcasts through it, so setOnline cannot run before
     * onCreate.
     */
    private static Context context;
    private DatabaseHelper db;
    private SharedPreferences SharedPref;
    public  SharedPreferences getSharedPref() {
        return SharedPref;
    }
    public void setSharedPref(SharedPreferences sharedPref) {
        SharedPref = sharedPref;
    }

    private String phoneLoginSalt = "PHONE_LOGIN_SALT_PLACEHOLDER";                                  // salt for phone-based login
    public  String getPhoneLoginSalt() {
        return phoneLoginSalt;
    }

    private int userId = 0;
    public  int getUserId() { return userId; }
    public  void setUserId(int u) { userId = u; }

    private String authKey = "";
    public  String getAuthKey() {
        return authKey;
    }
    public  void setAuthKey(String auth) { authKey = auth; }

    private boolean online = false;
    public boolean isOnline() {
        return online;
    }
    /**
     * The change flag is computed against the old value before it is overwritten. A call with the
     * current value therefore clears isOnlineStateChanged and sends nothing, and only a real flip,
     * such as false to true, logs and broadcasts.
     */
    public void setOnline(boolean online) {
        onlineStateChanged = (this.online != online);
        this.online = online;
        if (onlineStateChanged) {
            Log.d("Freedom", "NETWORK_STATE_CHANGE online=" + this.online);
            Intent intent  = new Intent(NETWORK_STATE_CHANGE_INTENT_NAME);
            // Uses the static application context rather than a caller's, and RestTask calls this
            // from its worker thread.
            getAppContext().sendBroadcast(intent);
        }
    }
    /**
     * Example: 0 gives offline, 200 or 404 gives online because the server answered, and 503 gives
     * offline. A negative value falls into the below-500 branch.
     */
    public void setOnlineByStatusCode(int statusCode) {
        if (statusCode == 0) {
            setOnline(false);
        } else if (statusCode < 500) {
            setOnline(true);
        } else {
            setOnline(false);
        }
    }
    /**
     * Initialized when the object is constructed, even though it is declared after setOnline. It
     * is true only when the latest setOnline call changed the value.
     */
    private boolean onlineStateChanged = false;
    public boolean isOnlineStateChanged() {
        return onlineStateChanged;
    }

    private boolean fallbackToLogin = false;
    public  boolean isFallbackToLogin() {
        return fallbackToLogin;
    }
    public  void setFallbackToLogin(boolean fallbackToLogin) {
        this.fallbackToLogin = fallbackToLogin;
    }

    private boolean exitApp = false;
    public  boolean isExitApp() {
        return exitApp;
    }
    public void setExitApp(boolean exitApp) {
        Log.d("Freedom", "setExitApp " + exitApp);
        this.exitApp = exitApp;
    }

    private boolean worthTryingPhoneNumberLogin = true;
    public  boolean isWorthTryingPhoneNumberLogin() {
        return worthTryingPhoneNumberLogin;
    }
    public  void setWorthTryingPhoneNumberLogin(boolean worthTryingPhoneNumberLogin) {
        this.worthTryingPhoneNumberLogin = worthTryingPhoneNumberLogin;
    }

    private List<Booking> bookings = new ArrayList<>();
    public  List<Booking> getBookings() {
        return bookings;
    }
    public  void setBookings(List<Booking> bookings) {
        this.bookings = bookings;
    }

    private Booking selectedBooking = null;
    public  Booking getSelectedBooking() {
        return selectedBooking;
    }
    public  void setSelectedBooking(Booking booking) {
        this.selectedBooking = booking;
    }

    private int selectedSlotID=0;
    public  int getSelectedSlotID() {
        return selectedSlotID;
    }
    public  void setSelectedSlotID(int selectedSlotID) {
        this.selectedSlotID = selectedSlotID;
    }

    private BookingActivity selectedBookingActivity = null;
    public  BookingActivity getSelectedBookingActivity() {
        return selectedBookingActivity;
    }
    public  void setSelectedBookingActivity(BookingActivity selectedBookingActivity) {
        this.selectedBookingActivity = selectedBookingActivity;
    }

    private BookingParticipant selectedBookingParticipant = null;
    public  BookingParticipant getSelectedBookingParticipant() {
        return selectedBookingParticipant;
    }
    public  void setSelectedBookingParticipant(BookingParticipant selectedBookingParticipant) {
        this.selectedBookingParticipant = selectedBookingParticipant;
    }

    private BookingParticipantActivity selectedBookingParticipantActivity = null;
    public  BookingParticipantActivity getSelectedBookingParticipantActivity() {
        return selectedBookingParticipantActivity;
    }
    public  void setSelectedBookingParticipantActivity(BookingParticipantActivity selectedBookingParticipantActivity) {
        this.selectedBookingParticipantActivity = selectedBookingParticipantActivity;
    }

    private MobilePreferences thisUserMobilePreferences = null;                                     // This is the user's own preferences
    public  MobilePreferences getThisUserMobilePreferences() {
        return thisUserMobilePreferences;
    }
    public  void setThisUserMobilePreferences(MobilePreferences thisUserMobilePreferences) {
        this.thisUserMobilePreferences = thisUserMobilePreferences;
    }

    /**
     * Both indexes start at -1, so isSameSelectedBooking is true before any selection is made.
     */
    private int selectedBookingIndex=-1;
    private int lastSelectedBookingIndex=-1;
    public  int getSelectedBookingIndex() {
        return selectedBookingIndex;
    }
    /**
     * The current index moves into lastSelectedBookingIndex before the new one is stored. Setting
     * 2 then 2 makes isSameSelectedBooking true; setting 2 then 3 makes it false.
     */
    public  void setSelectedBookingIndex(int selectedBookingIndex) {
        this.lastSelectedBookingIndex = this.selectedBookingIndex;
        this.selectedBookingIndex = selectedBookingIndex;
    }
    public  boolean isSameSelectedBooking() {
        return (this.selectedBookingIndex==lastSelectedBookingIndex);
    }

    /**
     * onCreate seeds this to one day before start-up. whenProfilePicsLastSynced has no seed and
     * stays null until it is set.
     */
    private Calendar whenSelectedBookingLastSynced;
    public  Calendar getWhenSelectedBookingLastSynced() {
        return whenSelectedBookingLastSynced;
    }
    public  void setWhenSelectedBookingLastSynced(Calendar c) { this.whenSelectedBookingLastSynced = c; }

    private Calendar whenProfilePicsLastSynced;
    public  Calendar getWhenProfilePicsLastSynced() {
        return whenProfilePicsLastSynced;
    }
    public  void setWhenProfilePicsLastSynced(Calendar c) { this.whenProfilePicsLastSynced = c; }

    private ProfilePic profilePic = null;
    public  ProfilePic getProfilePic() {
        return profilePic;
    }
    public  void setProfilePic(ProfilePic profilePic) { this.profilePic = profilePic; }

    private SquarePic selectedLocationPic = null;
    public  SquarePic getSelectedLocationPic() {
        return selectedLocationPic;
    }
    public  void setSelectedLocationPic(SquarePic selectedLocationPic) {
        this.selectedLocationPic = selectedLocationPic;
    }

    private boolean naggedForUpdate = false;
    public  boolean isNaggedForUpdate() {
        return naggedForUpdate;
    }
    public  void setNaggedForUpdate(boolean naggedForUpdate) {
        this.naggedForUpdate = naggedForUpdate;
    }

    private boolean checkedForBookings = false;                                                     // set when we have checked for bookings
    public  boolean isCheckedForBookings() {
        return checkedForBookings;
    }
    public  void setCheckedForBookings(boolean checkedForBookings) {
        this.checkedForBookings = checkedForBookings;
    }

    private HashMap<String, WeakReference<Object>> tempData = new HashMap<>();                      // for temporary data storage, held by weak references - this stuff isn't persistent
    /**
     * The map holds only a WeakReference, so it does not keep the value alive. Once nothing else
     * references the value, the garbage collector may clear it. A second put under the same key
     * replaces the earlier entry.
     */
    public  void putTempData(String key, Object value) {

        tempData.put(key, new WeakReference<>(value));
    }
    /**
     * The map entry is dereferenced directly, so the key must have been put and not removed. For a
     * present key, the result is the value, or null if it has been collected.
     */
    public  Object getTempData(String key) {
        return tempData.get(key).get();
    }
    public  void removeTempData(String key) {
        tempData.remove(key);
    }


    public DatabaseHelper getDb() {

        return db;
    }


    public static Context getAppContext() {
        return MyApp.context;
    }
    public static MyApp getInstance() { return instance; }

    /**
     * setOnline broadcasts this action, so receivers that want network changes must register for
     * the same string.
     */
    public static String NETWORK_STATE_CHANGE_INTENT_NAME = "com.pelriza.FreedomApp.BackgroundService.NetworkState";


    /**
     * instance and context are set first because setOnline, getInstance and getAppContext depend
     * on them. After that, the method builds the database helper, backdates the booking sync time
     * and registers screenReceiver.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        instance = this;
        MyApp.context = getApplicationContext();

        this.db = new DatabaseHelper(this);

        this.whenSelectedBookingLastSynced = GregorianCalendar.getInstance();
        this.whenSelectedBookingLastSynced.add(Calendar.DATE, -1);                                  // Force it to sync

        // Add broadcast receiver to detect when screen goes on/off - the background service is stopped when it goes off
        IntentFilter filterScreenOn = new IntentFilter(Intent.ACTION_SCREEN_ON);
        // The same receiver is registered once per action, so it gets both broadcasts and tells
        // them apart by action.
        registerReceiver(screenReceiver, filterScreenOn);
        IntentFilter filterScreenOff = new IntentFilter(Intent.ACTION_SCREEN_OFF);
        registerReceiver(screenReceiver, filterScreenOff);
    }

    /**
     * The field initializer builds this while the application object is being constructed, so it
     * already exists when onCreate registers it. Screen-on only logs. Screen-off stops
     * BackgroundService, and nothing in this receiver restarts it.
     */
    BroadcastReceiver screenReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
                Log.d("Freedom.MyApp", "Screen ON");
            } else if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
                Log.d("Freedom.MyApp", "Screen OFF");
                stopBackgroundService();
            }
        }
    };


    /**
     * Both methods use the static instance as the Intent context, so onCreate must have run first.
     */
    public void startBackgroundService() {
        startService(new Intent(MyApp.getInstance(), BackgroundService.class));
    }
    public void stopBackgroundService() {
        stopService(new Intent(MyApp.getInstance(), BackgroundService.class));
    }
}
