package com.pelriza.FreedomApp;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.pelriza.FreedomApp.Model.Booking;
import com.pelriza.FreedomApp.Model.BookingParticipantActivity;
import com.pelriza.FreedomApp.Model.Chat;

import java.io.BufferedInputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.List;
import java.util.Scanner;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Started service that, on a timer thread, uploads pending attendance and chat records and
 * optionally downloads new chat messages for every local booking.
 */
public class BackgroundService extends Service  {

    private static DatabaseHelper db;

    private static Timer timer;
    private static TimerTask ttask;
    private static boolean serviceHasBeenStarted;
    private static int _connectionTimeout;
    private static int _readTimeout;
    private static int _serviceInterval;
    private static boolean checkForChatMessages;
    private static boolean alreadyInLoop;

    /**
     * Action string that receivers register for to hear about new data in the local database.
     */
    public static String NEW_DATA_INTENT_NAME = "com.pelriza.FreedomApp.BackgroundService.NewData";

    public static boolean getCheckForChatMessages() {
        return checkForChatMessages;
    }

    /**
     * Read on the timer thread at each pass, so a change takes effect from the next tick.
     */
    public static void setCheckForChatMessages(boolean isOn) {
        checkForChatMessages = isOn;
    }

    @Override
    public void onCreate() {
        serviceHasBeenStarted = false;
        Log.d("Freedom", "BackgroundService created");
        super.onCreate();

    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means clients cannot bind; the service only runs through startService.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The service is starting, due to a call to startService()

        if (!serviceHasBeenStarted)
        {
            timer = new Timer();
            ttask = new TimerTask() {
                public void run() {
                    doServiceWork();
                }
            };

            db = MyApp.getInstance().getDb();

            // Timer and HttpURLConnection both take milliseconds, so these resource values are
            // read as milliseconds.
            _connectionTimeout = getResources().getInteger(R.integer.connection_timeout);
            _readTimeout = getResources().getInteger(R.integer.read_timeout);
            _serviceInterval = getResources().getInteger(R.integer.background_service_interval);

            // The first run waits one full interval rather than starting at once, and with a fixed
            // rate a run that overruns is followed by late runs in quick succession.
            timer.scheduleAtFixedRate(ttask, _serviceInterval, _serviceInterval);

            serviceHasBeenStarted = true;
            Log.d("Freedom", "BackgroundService started");
        }

        // If the process is killed, the service is not recreated until startService is called
        // again.
        return Service.START_NOT_STICKY;
    }

    /**
     * One pass of the timer: nothing is sent while mobile data is off, and pending records stay
     * marked until a later pass uploads them.
     */
    private void doServiceWork() {
        // Skips this tick if a previous pass is still working; the flag is cleared only at the end
        // of the method.
        if (alreadyInLoop)
        {
            return;
        }
        alreadyInLoop = true;
        Log.i("Freedom", "BackgroundService doServiceWork");
        // we only work if the radio is turned on so check that first
        // if the radio is off we don't do anything, and the booking activity still needs uploading (so will get uploaded when data back on)
        if (Utils.IsDataEnabled())
        {
            // upload any participant activities that need uploading to the REST service
            uploadAttendance();

            // upload any pending Chat records, then check for any new Chat messages and insert them to the local database
            syncChatMessages();

        }
        else
        {
            Log.d("Freedom", "data not enabled");
        }
        alreadyInLoop = false;
    }

    /**
     * Posts each participant activity still marked for upload; a failure on one record is logged
     * and the loop moves on to the next.
     */
    private void uploadAttendance() {
        try {
            List<BookingParticipantActivity> bookingParticipantActivityList = db.GetBookingParticipantActivitiesNeedUploading();

            for (BookingParticipantActivity bookingParticipantActivity : bookingParticipantActivityList) {
                HttpURLConnection c = null;
                try {
                    URL u = null;
                    // The user ID and auth key are path segments, so each request carries the
                    // current values from MyApp.
                    u = new URL(getString(R.string.rest_api_url) + "/User/" + MyApp.getInstance().getUserId() + "/" + MyApp.getInstance().getAuthKey() + "/Booking/" + bookingParticipantActivity.getBookingID() + "/Participation");

                    c = (HttpURLConnection) u.openConnection();
                    c.setConnectTimeout(_connectionTimeout);
                    c.setReadTimeout(_readTimeout);
                    // The app version travels as a cookie on every request.
                    c.setRequestProperty("Cookie", "appver=" + Utils.getAppVersionNumber(this));
                    c.setRequestMethod("POST");
                    c.setUseCaches(false);
                    c.setRequestProperty("Content-Type", "application/json");
                    c.setRequestProperty("charset", "utf-8");

                    c.setDoInput(true);
                    c.setDoOutput(true);

                    // construct the POST body
                    JSONObject participantActivityJson = bookingParticipantActivity.toRestJSON();
                    DataOutputStream wr = new DataOutputStream(
                            c.getOutputStream());
                    wr.writeBytes(participantActivityJson.toString());
                    wr.flush();
                    wr.close();

                    int responseCode = c.getResponseCode();

                    // Only 200 and 412 clear the flag; any other status leaves the record marked
                    // so it is sent again on the next tick.
                    if (responseCode == 200) {
                        // update the local database and set the needs uploading to 0
                        db.SetBookingParticipantActivityNeedsUploading(bookingParticipantActivity.getUserID(), bookingParticipantActivity.getBookingID(),
                                bookingParticipantActivity.getBookingActivityID(), bookingParticipantActivity.getBookingAccommodationID(),
                                bookingParticipantActivity.getBookingAdditionalActionID(), 0);
                    } else if (responseCode == 412) {
                        // the server rejected this attendance, so set it to NeedsUploading = 0 so it won't be uploaded again.
                        db.SetBookingParticipantActivityNeedsUploading(bookingParticipantActivity.getUserID(), bookingParticipantActivity.getBookingID(),
                                bookingParticipantActivity.getBookingActivityID(), bookingParticipantActivity.getBookingAccommodationID(),
                                bookingParticipantActivity.getBookingAdditionalActionID(), 0);
                    }

                    // at this point we know that this device can talk to the server
                    MyApp.getInstance().setOnline(true);

                } catch (MalformedURLException e) {
                    // A malformed URL leaves the online state as it was, since nothing was sent.
                    Log.e("Freedom", "BackgroundService doServiceWork rest exception: " + e.toString());
                } catch (UnknownHostException e) {
                    // if this happens it means the internet is not working at this moment, so force "offline" state
                    Log.e("Freedom", "BackgroundService doServiceWork rest exception: " + e.toString());
                    // this means we can't talk to the server at this moment
                    MyApp.getInstance().setOnline(false);
                } catch (SocketTimeoutException e) {
                    Log.e("Freedom", "BackgroundService doServiceWork rest exception: " + e.toString());
                    // this means we can't talk to the server at this moment
                    MyApp.getInstance().setOnline(false);
                } catch (FileNotFoundException e) {
                    Log.e("Freedom", "rest exception: " + e.toString());
                    // this means there was a problem talking to the webservice and we got a 404 (not found) response
                    // this assumes the server is not working correctly at this moment
                    // we don't actually process any of the data
                    MyApp.getInstance().setOnline(false);
                } catch (IOException ex) {
                    Log.e("Freedom", "BackgroundService doServiceWork rest exception: " + ex.toString());
                    // this means we can't talk to the server at this moment
                    MyApp.getInstance().setOnline(false);
                } catch (Exception ex) {
                    Log.e("Freedom", "BackgroundService doServiceWork rest exception: " + ex.toString());
                    // this means we can't talk to the server at this moment
                    MyApp.getInstance().setOnline(false);
                } finally {
                    // Each record gets its own connection, closed here whether or not the request
                    // succeeded.
                    if (c != null) {
                        c.disconnect();
                    }
                }
            }
        }
        catch (Exception ex)
        {
            Log.e("Freedom", "BackgroundService doServiceWork " + ex.toString());
        }
    }


    /**
     * Uploads pending chat messages, then, if enabled, downloads new ones per booking, inserts
     * them and broadcasts.
     */
    private void syncChatMessages() {
        try {
            // upload new chat messages (from this device)
            for (Chat chat : db.GetChatNeedUploading()) {
                HttpURLConnection c = null;
                try {
                    URL u = null;
                    u = new URL(getString(R.string.rest_api_url) + "/User/" + MyApp.getInstance().getUserId() + "/" + MyApp.getInstance().getAuthKey() + "/Booking/Chat");
                    c = (HttpURLConnection) u.openConnection();
                    c.setConnectTimeout(_connectionTimeout);
                    c.setReadTimeout(_readTimeout);
                    c.setRequestProperty("Cookie", "appver=" + Utils.getAppVersionNumber(this));
                    c.setRequestMethod("POST");
                    c.setUseCaches(false);
                    c.setRequestProperty("Content-Type", "application/json");
                    c.setRequestProperty("charset", "utf-8");

                    c.setDoInput(true);
                    c.setDoOutput(true);

                    // construct the POST body
                    JSONObject chatJson = chat.toRestJSON();
                    DataOutputStream wr = new DataOutputStream(
                            c.getOutputStream());
                    wr.write(Utils.UTF8ToByteArray(chatJson.toString()));
                    wr.flush();
                    wr.close();

                    int responseCode = c.getResponseCode();

                    // Any other status keeps the message marked so it is sent again on a later
                    // pass.
                    if (responseCode == 200) {
                        // update the local database and set the needs uploading to 0
                        db.SetChatNeedsUploading(chat.getLocalChatID(), 0);
                    }

                    // at this point we know that this device can talk to the server
                    MyApp.getInstance().setOnline(true);

                } catch (MalformedURLException e) {
                    Log.e("Freedom", "BackgroundService doServiceWork rest exception: " + e.toString());
                } catch (UnknownHostException e) {
                    // if this happens it means the internet is not working at this moment, so force "offline" state
                    Log.e("Freedom", "BackgroundService doServiceWork rest exception: " + e.toString());
                    // this means we can't talk to the server at this moment
                    MyApp.getInstance().setOnline(false);
                } catch (SocketTimeoutException e) {
                    Log.e("Freedom", "BackgroundService doServiceWork rest exception: " + e.toString());
                    // this means we can't talk to the server at this moment
                    MyApp.getInstance().setOnline(false);
                } catch (FileNotFoundException e) {
                    Log.e("Freedom", "rest exception: " + e.toString());
                    // this means there was a problem talking to the webservice and we got a 404 (not found) response
                    // this assumes the server is not working correctly at this moment
                    // we don't actually process any of the data
                    MyApp.getInstance().setOnline(false);
                } catch (IOException ex) {
                    Log.e("Freedom", "BackgroundService doServiceWork rest exception: " + ex.toString());
                    // this means we can't talk to the server at this moment
                    MyApp.getInstance().setOnline(false);
                } catch (Exception ex) {
                    Log.e("Freedom", "BackgroundService doServiceWork rest exception: " + ex.toString());
                    // this means we can't talk to the server at this moment
                    MyApp.getInstance().setOnline(false);
                } finally {
                    if (c != null) {
                        c.disconnect();
                    }
                }
            }

            // Pending local messages are uploaded on every pass, but downloading new ones only
            // happens while this flag is on.
            if (!checkForChatMessages)
            {
                // don't go any further unless checking for chat messages has been switched on
                return;
            }

            // check for new chat messages

            // if there is a new message save it to the local database
            // if this is happening then the display (if open) should refresh
            for (Booking booking : db.GetAllBookings()) {
                // The highest chat ID held locally for this booking goes into the request URL, so
                // each booking makes its own request.
                int chatID = db.GetHighestChatID(booking.getBookingID());
                HttpURLConnection c = null;
                try {
                URL u = null;
                u = new URL(getString(R.string.rest_api_url) + "/User/" + MyApp.getInstance().getUserId() + "/" + MyApp.getInstance().getAuthKey() + "/Booking/" + booking.getBookingID() + "/Chat/" + chatID);
                c = (HttpURLConnection) u.openConnection();
                c.setConnectTimeout(_connectionTimeout);
                c.setReadTimeout(_readTimeout);
                c.setRequestProperty("Cookie", "appver=" + Utils.getAppVersionNumber(this));
                c.setRequestMethod("GET");
                c.setUseCaches(false);
                c.setRequestProperty("Content-Type", "application/json");
                c.setRequestProperty("charset", "utf-8");

                c.setDoInput(true);
                c.setDoOutput(false);
                // For a 404 status, getInputStream below throws FileNotFoundException, and for
                // other error statuses IOException, so only a successful response reaches the JSON
                // parsing.
                c.getResponseCode();

                InputStream responseStream = c.getInputStream();

                BufferedInputStream bufferedIn = new BufferedInputStream(responseStream);
                String chatMessagesJSONString = getResponseText(bufferedIn);
                JSONArray chatMessagesJSONArray = new JSONArray((chatMessagesJSONString));
                List<Chat> chatList = Chat.GetChatListFromJSONArray(chatMessagesJSONArray);

                // The broadcast goes out only when at least one message was inserted; receivers
                // filter on NEW_DATA_INTENT_NAME and can check NEWDATA_TYPE to see what changed.
                if (chatList.size() > 0) {
                    db.InsertChatList(chatList);

                    // broadcast an "onNewData" event to let calling activities know that there is new data in the database
                    Intent i = new Intent(NEW_DATA_INTENT_NAME);
                    i.putExtra("NEWDATA_TYPE", "CHAT");
                    MyApp.getAppContext().sendBroadcast(i);
                }

                // at this point we know that this device can talk to the server
                MyApp.getInstance().setOnline(true);

                } catch (MalformedURLException e) {
                    Log.e("Freedom", "BackgroundService doServiceWork rest exception: " + e.toString());
                } catch (UnknownHostException e) {
                    // if this happens it means the internet is not working at this moment, so force "offline" state
                    Log.e("Freedom", "BackgroundService doServiceWork rest exception: " + e.toString());
                    // this means we can't talk to the server at this moment
                    MyApp.getInstance().setOnline(false);
                } catch (SocketTimeoutException e) {
                    Log.e("Freedom", "BackgroundService doServiceWork rest exception: " + e.toString());
                    // this means we can't talk to the server at this moment
                    MyApp.getInstance().setOnline(false);
                } catch (FileNotFoundException e) {
                    Log.e("Freedom", "rest exception: " + e.toString());
                    // this means there was a problem talking to the webservice and we got a 404 (not found) response
                    // this assumes the server is not working correctly at this moment
                    // we don't actually process any of the data
                    MyApp.getInstance().setOnline(false);
                } catch (IOException ex) {
                    Log.e("Freedom", "BackgroundService doServiceWork rest exception: " + ex.toString());
                    // this means we can't talk to the server at this moment
                    MyApp.getInstance().setOnline(false);
                } catch (Exception ex) {
                    Log.e("Freedom", "BackgroundService doServiceWork rest exception: " + ex.toString());
                    // this means we can't talk to the server at this moment
                    MyApp.getInstance().setOnline(false);
                } finally {
                    if (c != null) {
                        c.disconnect();
                    }
                }
            }
        } catch(Exception ex){
                Log.e("Freedom", "BackgroundService doServiceWork " + ex.toString());
        }
    }

    private String getResponseText(InputStream inStream) {
        // The "\A" delimiter matches only the start of input, so next() returns the whole response
        // body as one token; an empty body makes next() throw, which lands in the caller's generic
        // catch and marks the app offline.
        return new Scanner(inStream).useDelimiter("\\A").next();
    }


    @Override
    public void onDestroy() {
        Log.i("Freedom", "BackgroundService onDestroy");
        // Cancelling stops further runs; a pass already in progress still finishes.
        ttask.cancel();
        timer.cancel();
        super.onDestroy();

    }

}
