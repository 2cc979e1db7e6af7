/*
 * Shows the attendees of the booking currently selected in the app, together with the current
 * user's profile picture and that user's per-booking email and phone sharing choices. onCreate
 * first fills the screen from the local database and then, when data is enabled, starts RestTask
 * calls whose responses come back as local broadcasts that receiver handles by function tag,
 * writes to the database and reloads from it. State is shared through MyApp: the selected booking
 * and its participant list, which the adapter also holds, the cached profile picture and this
 * user's preferences. A new picture comes from the gallery or the camera after a runtime
 * permission check, is rotated by its EXIF orientation, scaled, JPEG-compressed, stored with a
 * needs-uploading flag and then uploaded.
 */
package com.pelriza.FreedomApp.Activities;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.pelriza.FreedomApp.Adapters.AttendeeRowAdapter;
import com.pelriza.FreedomApp.DatabaseHelper;
import com.pelriza.FreedomApp.Model.BookingParticipant;
import com.pelriza.FreedomApp.Model.MobilePreferences;
import com.pelriza.FreedomApp.Model.ProfilePic;
import com.pelriza.FreedomApp.MyApp;
import com.pelriza.FreedomApp.R;
import com.pelriza.FreedomApp.RestTask;
import com.pelriza.FreedomApp.Utils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AttendeesActivity extends AppCompatActivity {

    /**
     * Request code for the runtime permission request, matched in onRequestPermissionsResult; it
     * differs from SELECT_PHOTO and CAMERA_REQUEST, which are matched in onActivityResult.
     */
    private static final int CAMERA_REQUEST_PERMISSION = 1888;
    private MyApp app;
    private DatabaseHelper db;
    private TextView tvAttendeesUserName;
    private ImageView imgProfilePic;
    private ProgressDialog downloadProgress;
    /**
     * Each field holds only the task of its kind that was started last; a new start replaces the
     * reference, and results arrive through receiver, not through these fields.
     */
    private RestTask bookingAttendeesTask, uploadPicTask, downloadPicTask, mobilePreferencesTask;
    private ListView lvwAttendees;
    private AttendeeRowAdapter attendeesAdapter;
    private CheckBox chkShareEmail, chkSharePhone;
    private TextView tvAttendeesAdd;
    private Button btnAddAttendees;
    private static final int SELECT_PHOTO = 100;
    private static final int CAMERA_REQUEST = 188;
    /**
     * Guard for onActivityResult: set to true while a returned image is being processed and back
     * to false at the end, so a second RESULT_OK arriving meanwhile returns at once.
     */
    private boolean snappedPhoto;
    /**
     * Passed to every RestTask created here and used as the IntentFilter action in onResume, so
     * the tasks and the receiver must keep using the same string.
     */
    private static final String INTENT_ACTION = "com.pelriza.FreedomApp.Activities.AttendeesActivity";
    /**
     * Every response first updates the app's online state from its status code, then is dispatched
     * by the RESTCALL_FUNCTION extra to one of four independent blocks. The receiver is registered
     * only between onResume and onPause, so LocalBroadcastManager does not deliver responses sent
     * while the activity is paused.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver()  {
        @Override
        public void onReceive(Context context, Intent intent) {
            String RestCallFunction = intent.getStringExtra("RESTCALL_FUNCTION");
            String RestCallResponse = intent.getStringExtra("RESTCALL_RESPONSE");
            // Defaults to 0 when the extra is absent; 0 matches no HTTP case, so it reaches the
            // attendee list's default toast and is ignored by the other three blocks.
            int statusCode = intent.getIntExtra("RESTCALL_STATUSCODE", 0);
            Log.d("Freedom", "REST response AttendeesActivity received " + RestCallResponse);
            app.setOnlineByStatusCode(statusCode);

            if (RestCallFunction.equals("BOOKING_ATTENDEES_LIST")) {
                // Dismissed before the status is checked, so the spinner goes away on success, on
                // expired credentials and on errors alike.
                if (downloadProgress.isShowing()) downloadProgress.dismiss();

                switch (statusCode) {
                    case HttpURLConnection.HTTP_OK:
                        try {
                            // The literal "BIG_DATA" means the payload was left in MyApp's temp
                            // store under the function name; it is read and then removed, so each
                            // stored payload is used once.
                            if ("BIG_DATA".equals(RestCallResponse)) {
                                RestCallResponse = MyApp.getInstance().getTempData(RestCallFunction).toString();
                                MyApp.getInstance().removeTempData(RestCallFunction);
                            }
                            List<BookingParticipant> participants = BookingParticipant.GetBookingParticipantListFromJSONArray(new JSONArray(RestCallResponse));
                            // The database is updated first and the in-memory list is then rebuilt
                            // from it by getAttendeesFromDB, so the screen always shows what the
                            // database holds, not the raw response.
                            db.RefreshSelectedBookingParticipants(participants);
                            Log.d("Freedom", "got " + app.getSelectedBooking().getParticipants().size() + " attendees");
                            getAttendeesFromDB();

                        } catch (JSONException e) {
                            Log.e("Freedom", e.toString());
                        }
                        break;
                    // Expired credentials set the app-wide fallback flag and close this screen;
                    // onCreate and onResume here both finish when that flag is set.
                    case HttpURLConnection.HTTP_UNAUTHORIZED:
                        Toast.makeText(getApplicationContext(), "Your login credentials have expired", Toast.LENGTH_SHORT).show();
                        app.setFallbackToLogin(true);
                        finish();
                        break;
                    default:
                        // Any other status, including the 0 default, only shows a toast and keeps
                        // the list already loaded from the database.
                        Toast.makeText(getApplicationContext(), "Service unavailable, please try later", Toast.LENGTH_SHORT).show();
                }
            }

            if (RestCallFunction.equals("UPLOAD_PROFILE_PIC")) {
                // On 200 the needs-uploading flag is cleared in both the database and the cached
                // picture and the sync time is stamped. Other failures change nothing, so the flag
                // stays 1 and getProfilePicFromDB posts the picture again the next time it runs.
                switch (statusCode) {
                    case HttpURLConnection.HTTP_OK:
                        Log.d("Freedom", "profile pic uploaded");
                        db.SetUserProfilePicNeedsUploading(app.getUserId(), 0);
                        app.getProfilePic().setNeedsUploading(0);
                        app.getProfilePic().setSyncedDate(new Date());
                    break;
                case HttpURLConnection.HTTP_UNAUTHORIZED:
                    Toast.makeText(getApplicationContext(), "Your login credentials have expired", Toast.LENGTH_SHORT).show();
                    app.setFallbackToLogin(true);
                    finish();
                }
            }

            if (RestCallFunction.equals("DOWNLOAD_PROFILE_PIC")) {
                switch (statusCode) {
                    case HttpURLConnection.HTTP_OK:
                        try {
                            JSONObject pic = new JSONObject(RestCallResponse);
                            ProfilePic p = new ProfilePic(pic);

                            //only save it if the data is big enough (not blank)
                            if (p.getImageRawData().length > 134) {
                                Log.d("Freedom", "got profilepic for user " + p.getUserID());
                                db.RefreshUserProfilePic(p.getUserID(), p.getImageRawData(), p.getSyncedDate());

                                // Every participant in the selected booking whose user id matches
                                // gets the new picture, and the list is redrawn for each match.
                                for (BookingParticipant bp : app.getSelectedBooking().getParticipants()) {
                                    if (bp.getUser() != null) {
                                        if (bp.getUserID() == p.getUserID()) {
                                            bp.getUser().setProfilePic(p);
                                            attendeesAdapter.notifyDataSetChanged();
                                        }
                                    }
                                }
                                // When the downloaded picture is the current user's own, the
                                // header image is replaced as well.
                                if (p.getUserID() == app.getUserId()) {
                                    imgProfilePic.setImageBitmap(BitmapFactory.decodeByteArray(p.getImageRawData(), 0, p.getImageRawData().length));
                                    imgProfilePic.setScaleType(ImageView.ScaleType.CENTER_CROP);
                                }
                            } else {
                                Log.d("Freedom", "empty profilepic for user " + p.getUserID());
                            }
                        } catch (JSONException e) {
                            Log.e("Freedom", e.toString());
                        }
                        break;
                    case HttpURLConnection.HTTP_UNAUTHORIZED:
                        Toast.makeText(getApplicationContext(), "Your login credentials have expired", Toast.LENGTH_SHORT).show();
                        app.setFallbackToLogin(true);
                        finish();
                }
            }
            // On 200 the response body is parsed as preferences, marked as synced, stored, and
            // then reloaded by getMobilePreferencesFromDB. The setChecked calls there fire the
            // checkbox listeners whenever the checked state actually changes, and those listeners
            // mark the preferences for upload again.
            if (RestCallFunction.equals("UPLOAD_MOBILE_PREFERENCES")) {
                switch (statusCode) {
                    case HttpURLConnection.HTTP_OK:
                        Log.d("Freedom", "mobile preferences uploaded");
                        try {
                            JSONObject response = new JSONObject(RestCallResponse);
                            MobilePreferences mp = new MobilePreferences(response);
                            mp.setNeedsUploading(0);
                            mp.setSyncedDate(new Date());
                            db.RefreshMobilePreferences(mp, true);
                            getMobilePreferencesFromDB();
                        } catch (JSONException e) {
                            Log.e("Freedom", e.toString());
                        }
                        break;
                    case HttpURLConnection.HTTP_UNAUTHORIZED:
                        Toast.makeText(getApplicationContext(), "Your login credentials have expired", Toast.LENGTH_SHORT).show();
                        app.setFallbackToLogin(true);
                        finish();
                }
            }
        }
    };

        @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_attendees);
        setTitle("Attendees");
        this.app = (MyApp) getApplication();
            // A user id of 0 is treated as not logged in: it sets the fallback flag, and the next
            // check closes the screen before any view is set up.
            if (app.getUserId() == 0) app.setFallbackToLogin(true);
            if (app.isFallbackToLogin()) {
                this.finish();
                return;
            }

        this.db = app.getDb();
        this.downloadProgress = new ProgressDialog(this);
        this.downloadProgress.setMessage("Downloading data...");

        this.imgProfilePic = (ImageView) findViewById(R.id.imgProfilePic);
        this.tvAttendeesUserName = (TextView) findViewById(R.id.tvAttendeesUserName);
        this.tvAttendeesUserName.setText("");
        this.tvAttendeesAdd = (TextView) findViewById(R.id.tvAttendeesAdd);
        this.chkShareEmail = (CheckBox) findViewById(R.id.chkShareEmail);
        this.chkSharePhone = (CheckBox) findViewById(R.id.chkSharePhone);
        this.btnAddAttendees = (Button) findViewById(R.id.btnAddAttendees);
        this.snappedPhoto = false;

        // The add controls are shown only to the user who booked, and only while the booking's
        // start time is strictly later than Utils.Today(); every other user, and every booking
        // already started, sees them hidden.
        if (app.getSelectedBooking().getBookedByUserID() == app.getUserId() && app.getSelectedBooking().getStartDate().getTime() > Utils.Today().getTime()) {
            this.tvAttendeesAdd.setVisibility(View.VISIBLE);
            this.btnAddAttendees.setVisibility(View.VISIBLE);
        } else {
            this.tvAttendeesAdd.setVisibility(View.GONE);
            this.btnAddAttendees.setVisibility(View.GONE);
        }
        // The listeners are attached before getMobilePreferencesFromDB sets the boxes, so if a
        // stored value differs from a box's current state, that first setChecked runs the
        // listener, which saves and uploads.
        SetupCheckboxes();
        // Must run before getAttendeesFromDB, which calls notifyDataSetChanged on the adapter
        // created here.
        SetupAttendees();
        getMobilePreferencesFromDB();
        getAttendeesFromDB();

        // Without data enabled, the screen shows only what the database already holds and starts
        // no list or preference calls.
        if (Utils.IsDataEnabled()) {
            // The blocking spinner is shown only when no participants are cached, so a cached list
            // stays usable while the refresh runs.
            if  (app.getSelectedBooking().getParticipants() == null || app.getSelectedBooking().getParticipants().size() == 0) {
                this.downloadProgress.show();
            }

            bookingAttendeesTask = new RestTask(this, AttendeesActivity.INTENT_ACTION,"GET", "BOOKING_ATTENDEES_LIST");
            // Builds the path User/{userId}/{authKey}/Booking/{bookingId}/Participants; user 7 and
            // booking 42 give "User/7/<authKey>/Booking/42/Participants".
            bookingAttendeesTask.execute("User" + "/" + app.getUserId() + "/" + app.getAuthKey() + "/" + "Booking/" + app.getSelectedBooking().getBookingID() + "/" + "Participants");

            Log.d("Freedom", "onCreate app.getThisUserMobilePreferences() " + app.getThisUserMobilePreferences().toString());
            // Preferences still flagged 1, such as the defaults that getMobilePreferencesFromDB
            // has just created, are posted at start-up.
            if (app.getThisUserMobilePreferences().getNeedsUploading() == 1) {
                Log.d("Freedom", "uploading unsaved preferences");
                mobilePreferencesTask = new RestTask(this, AttendeesActivity.INTENT_ACTION, "POST", "UPLOAD_MOBILE_PREFERENCES", app.getThisUserMobilePreferences().toRestJSON());
                mobilePreferencesTask.execute("User/" + app.getUserId() + "/" + app.getAuthKey() + "/Booking/" + app.getSelectedBooking().getBookingID() + "/MobilePreferences");
            }
        }

        // Runs last; if the cached picture is still flagged for upload, getProfilePicFromDB starts
        // that upload itself.
        getProfilePicFromDB();

    }

    /**
     * Both listeners follow the same order: change the in-memory preferences, flag them for
     * upload, save them to the database, then post them if data is enabled. When offline, the
     * saved flag stays 1 and onCreate posts them the next time the screen opens.
     */
    private void SetupCheckboxes() {
        this.chkShareEmail.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                Log.d("Freedom", "setting shareEmail to " + isChecked);
                app.getThisUserMobilePreferences().setShareEmail(isChecked ? 1 : 0);
                app.getThisUserMobilePreferences().setNeedsUploading(1);
                db.RefreshMobilePreferences(app.getThisUserMobilePreferences(), true);
                Log.d("Freedom", "uploading preferences");
                if (Utils.IsDataEnabled()) {
                    mobilePreferencesTask = new RestTask(buttonView.getContext(), AttendeesActivity.INTENT_ACTION, "POST", "UPLOAD_MOBILE_PREFERENCES", app.getThisUserMobilePreferences().toRestJSON());
                    mobilePreferencesTask.execute("User/" + app.getUserId() + "/" + app.getAuthKey() + "/Booking/" + app.getSelectedBooking().getBookingID() + "/MobilePreferences");
                }

            }
        });

        this.chkSharePhone.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                Log.d("Freedom", "setting chkSharePhone to " + isChecked);
                app.getThisUserMobilePreferences().setSharePhone(isChecked ? 1 : 0);
                app.getThisUserMobilePreferences().setNeedsUploading(1);
                db.RefreshMobilePreferences(app.getThisUserMobilePreferences(), true);
                Log.d("Freedom", "uploading preferences");
                if (Utils.IsDataEnabled()) {
                    mobilePreferencesTask = new RestTask(buttonView.getContext(), AttendeesActivity.INTENT_ACTION, "POST", "UPLOAD_MOBILE_PREFERENCES", app.getThisUserMobilePreferences().toRestJSON());
                    mobilePreferencesTask.execute("User/" + app.getUserId() + "/" + app.getAuthKey() + "/Booking/" + app.getSelectedBooking().getBookingID() + "/MobilePreferences");
                }
            }
        });
    }

    private void SetupAttendees() {
        this.lvwAttendees = (ListView) findViewById(R.id.lvwAttendees);
        // The adapter gets the booking's participant list object; getAttendeesFromDB clears and
        // refills that same list instead of assigning a new one, so a notifyDataSetChanged call is
        // enough to show changes.
        attendeesAdapter = new AttendeeRowAdapter(this, app.getSelectedBooking().getParticipants());
        lvwAttendees.setAdapter(attendeesAdapter);
        lvwAttendees.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {

                // Stored in the app before the branch, so the tapped participant is recorded even
                // when no screen opens.
                app.setSelectedBookingParticipant((BookingParticipant) adapterView.getItemAtPosition(position));

                // A positive user id opens the participant's detail screen. For an id of 0 or
                // less, only the booker of an unlocked booking gets the website prompt, and every
                // other user gets no response.
                if (((BookingParticipant) adapterView.getItemAtPosition(position)).getUserID() > 0) {
                    Intent intent = new Intent(getBaseContext(), AttendeeActivitiesActivity.class);
                    startActivity(intent);

                } else if (app.getUserId() == app.getSelectedBooking().getBookedByUserID() && ! app.getSelectedBooking().isLocked()) {
                    // for the person who created the booking, if the booking is not locked
                    // direct the user to the freedom website to add attendees
                    new AlertDialog.Builder(view.getContext())
                            .setMessage("Attendees can be added from the Freedom website, go there now?")
                            .setTitle("Add attendee")
                            .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    Utils.freedomWebsite(true, true, "goto=aa&bid=" + app.getSelectedBooking().getBookingID());
                                }
                            })
                            .setNegativeButton(android.R.string.no, null).show();
                }
            }
        });
    }

    @Override
    public void onResume() {
        // finish() does not return, so super.onResume and the registration still run; the
        // registration is undone in onPause.
        if (app.isFallbackToLogin()) this.finish();
        super.onResume();
        // Paired with the unregister call in onPause, so broadcasts on INTENT_ACTION reach only
        // this screen while it is in the foreground.
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, new IntentFilter(AttendeesActivity.INTENT_ACTION));
    }

    @Override
    public void onPause() {
        super.onPause();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
    }

    /**
     * The database is read only when the app has no cached picture, so later calls reuse the
     * cached object. While that picture is flagged 1, each call posts it again; its raw bytes are
     * then decoded into the header image.
     */
    public void getProfilePicFromDB() {
        Log.d("Freedom", "enter getProfilePicFromDB");

        if (app.getProfilePic() == null) {
            app.setProfilePic(db.GetUserProfilePic(app.getUserId()));
        }

        ProfilePic profilePic = app.getProfilePic();

        if (profilePic != null) {
            Log.d("Freedom", "found profile pic in local db");

            if (profilePic.getNeedsUploading() == 1) {
                uploadPicTask = new RestTask(this, AttendeesActivity.INTENT_ACTION, "POST", "UPLOAD_PROFILE_PIC", profilePic.toRestJSON());
                uploadPicTask.execute("User/" + app.getUserId() + "/" + app.getAuthKey() + "/ProfilePic");
            }

            imgProfilePic.setImageBitmap(BitmapFactory.decodeByteArray(profilePic.getImageRawData(), 0, profilePic.getImageRawData().length));
            imgProfilePic.setScaleType(ImageView.ScaleType.CENTER_CROP);
        }
        Log.d("Freedom", "exit getProfilePicFromDB");
    }

    /**
     * With no stored record for this booking and user, defaults are created with both sharing
     * choices on and flagged for upload, then saved through the one-argument overload. The result
     * becomes the app's current preferences, and the boxes show checked only for the value 1.
     */
    public void getMobilePreferencesFromDB() {
        Log.d("Freedom", "enter getMobilePreferencesFromDB");
        MobilePreferences mp = db.GetMobilePreferences(app.getSelectedBooking().getBookingID(),app.getUserId());
        if (mp == null) {
            Log.d("Freedom", "no record found");
            mp = new MobilePreferences();
            mp.setBookingID(app.getSelectedBooking().getBookingID());
            mp.setUserID(app.getUserId());
            mp.setShareEmail(1);
            mp.setSharePhone(1);
            mp.setNeedsUploading(1);
            db.RefreshMobilePreferences(mp);
        }
        Log.d("Freedom", mp.toString());
        app.setThisUserMobilePreferences(mp);

        this.chkShareEmail.setChecked(app.getThisUserMobilePreferences().getShareEmail() == 1);
        this.chkSharePhone.setChecked(app.getThisUserMobilePreferences().getSharePhone() == 1);

        Log.d("Freedom", "exit getMobilePreferencesFromDB");
    }

    /**
     * Rebuilds the shared participant list from the database in place. Each participant with a
     * positive user id and a loaded user gets a download request when they have no picture or one
     * synced before Utils.OneMonthAgo(). With three such users, one of them with a fresh picture,
     * two downloads start, and downloadPicTask holds only the second. The row for the current user
     * also sets the header name.
     */
    private void getAttendeesFromDB() {
        Log.d("Freedom", "enter getAttendeesFromDB");
        List<BookingParticipant> participants = db.GetBookingParticipantsByBookingID(app.getSelectedBooking().getBookingID(), true);
        app.getSelectedBooking().getParticipants().clear();

        for (BookingParticipant bp : participants) {
            app.getSelectedBooking().getParticipants().add(bp);

            if (bp.getUserID() > 0) {

                //get the profile pic if possible
                if (bp.getUser() != null) {
                    // as long as they aren't very out of date
                    if (bp.getUser().getProfilePic() == null || bp.getUser().getProfilePic().getSyncedDate().getTime() < Utils.OneMonthAgo().getTime()) {
                        downloadPicTask = new RestTask(this, AttendeesActivity.INTENT_ACTION, "GET", "DOWNLOAD_PROFILE_PIC");
                        downloadPicTask.execute("User" + "/" + app.getUserId() + "/" + app.getAuthKey() + "/ProfilePicOtherUser/" + bp.getUserID());
                    }
                }

                if (bp.getUserID() == app.getUserId() && bp.getUser() != null) {
                    tvAttendeesUserName.setText(bp.getUser().getFullName());
                }
            }
        }

        attendeesAdapter.notifyDataSetChanged();
        Log.d("Freedom", "exit getAttendeesFromDB");
    }

    /**
     * "Add Photo" opens a picker for any image type; "Take Photo" opens the camera at once when
     * both permissions are held, and otherwise asks for them.
     */
    public void imgProfilePic_Click(View v) {
        Log.d("Freedom", "imgProfilePic_Click");
        new AlertDialog.Builder(v.getContext())
                .setMessage("Add a photo from your phone or take a new one?")
                .setTitle("Change Profile Picture")
                .setPositiveButton("Add Photo", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface arg0, int arg1) {
                            Intent intent = new Intent(Intent.ACTION_PICK);
                            intent.setType("image/*");
                            startActivityForResult(intent, SELECT_PHOTO);
                    }
                })
                .setNeutralButton("Take Photo", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                            if (haveCameraPermission()) {
                                launchCamera();
                            } else {
                                Log.d("Freedom", "making in app permission request to access camera");
                                // Both branches request the permissions; when the system advises a
                                // rationale, a toast explaining the need is shown first.
                                if (needCameraPermission()) {
                                    Toast.makeText(getApplicationContext(),"App needs access to the camera and permission to save the photo",Toast.LENGTH_SHORT).show();
                                    askForCameraPermission();
                                } else {
                                    askForCameraPermission();
                                }
                            }
                    }
                }).show();
    }

    /**
     * True only when both CAMERA and WRITE_EXTERNAL_STORAGE are granted; if either is missing, the
     * camera path asks again.
     */
    private boolean haveCameraPermission() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED &&
            ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * True when the system advises showing a rationale for either permission, which it does after
     * an earlier denial that did not suppress further prompts.
     */
    private boolean needCameraPermission() {
        if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CAMERA) ||
           ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            return true;
        } else {
            return false;
        }
    }

    private void askForCameraPermission() {
        // Three permissions are requested, but onRequestPermissionsResult checks only result
        // indexes 0 and 1, so CAMERA and WRITE_EXTERNAL_STORAGE must stay first and second.
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE}, CAMERA_REQUEST_PERMISSION);
    }

    /**
     * Goes straight to the website with the query goto=aa&bid=<bookingId>, with no confirmation
     * dialog.
     */
    public void tvAttendeesAdd_Click(View v){
        Utils.freedomWebsite(true, true, "goto=aa&bid=" + app.getSelectedBooking().getBookingID());
    }

    /**
     * The camera writes to a fixed file in the public DCIM folder, and the CAMERA_REQUEST branch
     * of onActivityResult reads from the same path, so the two strings must match; each new photo
     * overwrites the last.
     */
    public void launchCamera() {
        Log.d("Freedom", "launchCamera");
        Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

        String imageFilePath =  Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM) + File.separator + "FreedomProfilePicture.jpg";
        Log.d("Freedom","imageFilePath is " + imageFilePath);

        File imageFile = new File(imageFilePath);
        cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(imageFile));
        cameraIntent.putExtra("android.intent.extras.CAMERA_FACING", 1);
        startActivityForResult(cameraIntent, CAMERA_REQUEST);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull  String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {
            case CAMERA_REQUEST_PERMISSION:
                // Both results must be granted to launch the camera. The READ_EXTERNAL_STORAGE
                // result at index 2 is not checked, and a denial does nothing more.
                if (grantResults.length > 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
                    Log.d("Freedom", "camera permission granted in app");
                    //camera permission has been granted
                    launchCamera();
                } else {
                    Log.d("Freedom", "camera permission denied in app");
                    //camera permission has been denied

                }
                return;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent imageReturnedIntent) {
        super.onActivityResult(requestCode, resultCode, imageReturnedIntent);
        Log.d("Freedom", "onActivityResult resultCode " + resultCode + " requestCode " + requestCode);

        // Cancelled or failed results skip all processing and leave snappedPhoto unchanged.
        if (resultCode == Activity.RESULT_OK) {

            if (snappedPhoto) {
                Log.d("Freedom", "onActivityResult already processing photo");
                return;
            }

            snappedPhoto = true;
            Bitmap pickedBitmap = null;
            Uri selectedImage;
            String savePath;

            switch (requestCode) {
                case SELECT_PHOTO:
                    Log.d("Freedom", "onActivityResult SELECT_PHOTO");

                    // A null intent leaves pickedBitmap null; control reaches the end, skips
                    // saving and resets snappedPhoto.
                    if (imageReturnedIntent == null) {
                        Log.d("Freedom", "onActivityResult received null");
                        break;
                    }

                    int ivOr;
                    selectedImage = imageReturnedIntent.getData();
                    try {
                        // The orientation is read from a file path resolved from the content URI.
                        // Any exception in this block, not only a missing file, ends with the
                        // toast, and nothing is saved.
                        ExifInterface ei = new ExifInterface( Utils.getRealPathFromURI(selectedImage, this));
                        ivOr = ei.getAttributeInt(ExifInterface.TAG_ORIENTATION,
                                ExifInterface.ORIENTATION_NORMAL);
                        BitmapFactory.Options options = new BitmapFactory.Options();
                        options.inJustDecodeBounds = false;
                        InputStream pickedStream = getContentResolver().openInputStream(selectedImage);
                        pickedBitmap = BitmapFactory.decodeStream(pickedStream);
                        pickedStream.close();

                        // Only the 90, 180 and 270 EXIF values lead to a rotation; every other
                        // orientation value, including mirrored ones, leaves the bitmap as
                        // decoded.
                        switch(ivOr) {
                            case ExifInterface.ORIENTATION_ROTATE_90:
                                Log.d("Freedom", "SELECT_PHOTO 90 rotation");
                                pickedBitmap = RotateBitMap(pickedBitmap, 90);
                                break;

                            case ExifInterface.ORIENTATION_ROTATE_180:
                                Log.d("Freedom", "SELECT_PHOTO 180 rotation");
                                pickedBitmap = RotateBitMap(pickedBitmap, 180);
                                break;

                            case ExifInterface.ORIENTATION_ROTATE_270:
                                Log.d("Freedom", "SELECT_PHOTO 270 rotation");
                                pickedBitmap = RotateBitMap(pickedBitmap, 270);
                                break;

                            default:
                                Log.d("Freedom", "SELECT_PHOTO no rotation");
                        }

                    } catch (Exception fnf) {
                        Log.d("Freedom", "onActivityResult selected image threw FileNotFoundException");
                        Toast.makeText(getApplicationContext(), "Error loading file, try another", Toast.LENGTH_SHORT).show();
                        break;
                    }
                break;

                case CAMERA_REQUEST:
                    Log.d("Freedom", "onActivityResult CAMERA_REQUEST");
                    savePath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM) + File.separator + "FreedomProfilePicture.jpg";
                    try {
                        ExifInterface ei2 = new ExifInterface(savePath);
                        // ivOr is declared in the SELECT_PHOTO case; switch cases share one scope,
                        // so it is visible here and is assigned before it is used.
                        ivOr = ei2.getAttributeInt(ExifInterface.TAG_ORIENTATION,
                                ExifInterface.ORIENTATION_NORMAL);
                        BitmapFactory.Options options2 = new BitmapFactory.Options();
                        options2.inJustDecodeBounds = false;

                        // If the file cannot be decoded, the result is null. With no rotation the
                        // save step is skipped; with a rotation, RotateBitMap throws, and the
                        // catch below shows the toast.
                        pickedBitmap = BitmapFactory.decodeFile(savePath, options2);

                        switch(ivOr) {
                            case ExifInterface.ORIENTATION_ROTATE_90:
                                Log.d("Freedom", "CAMERA_REQUEST 90 rotation");
                                pickedBitmap = RotateBitMap(pickedBitmap, 90);
                                break;

                            case ExifInterface.ORIENTATION_ROTATE_180:
                                Log.d("Freedom", "CAMERA_REQUEST 180 rotation");
                                pickedBitmap = RotateBitMap(pickedBitmap, 180);
                                break;

                            case ExifInterface.ORIENTATION_ROTATE_270:
                                Log.d("Freedom", "CAMERA_REQUEST 270 rotation");
                                pickedBitmap = RotateBitMap(pickedBitmap, 270);
                                break;

                            default:
                                Log.d("Freedom", "CAMERA_REQUEST no rotation");
                        }
                    } catch (Exception cr) {
                        Log.d("Freedom", "onActivityResult camera_request returned invalid image");
                        Toast.makeText(getApplicationContext(), "Error loading photo, try again", Toast.LENGTH_SHORT).show();
                    }

                break;

                default:
                    break;
            }

            // Rotation happens before this point, so the portrait test uses the corrected
            // orientation. The image is scaled to exact target sizes without keeping its aspect
            // ratio. With bigger 640 and smaller 480, a 3000x4000 portrait becomes 480x640, and a
            // 1000x1000 square takes the landscape path and becomes 640x480.
            if (pickedBitmap != null) {
                Log.d("Freedom", "selected image " + pickedBitmap.getWidth() + " x " + pickedBitmap.getHeight());

                try {
                    int targetW = getResources().getInteger(R.integer.profile_pic_dimension_bigger);
                    int targetH = getResources().getInteger(R.integer.profile_pic_dimension_smaller);
                    int quality = getResources().getInteger(R.integer.profile_pic_quality);
                    Bitmap scaledBitmap;
                    if (pickedBitmap.getHeight() > pickedBitmap.getWidth()) { //portrait
                        scaledBitmap = Bitmap.createScaledBitmap(pickedBitmap, targetH, targetW, false);
                    } else {
                        scaledBitmap = Bitmap.createScaledBitmap(pickedBitmap, targetW, targetH, false);
                    }
                    Log.d("Freedom", "profile pic resize to " + scaledBitmap.getWidth() + " x " + scaledBitmap.getHeight());

                    ByteArrayOutputStream bStream = new ByteArrayOutputStream();
                    scaledBitmap.compress(Bitmap.CompressFormat.JPEG, quality , bStream);

                    byte[] byteArray = bStream.toByteArray();
                    // The header shows the decoded JPEG, so what the user sees matches the bytes
                    // that are stored and uploaded.
                    imgProfilePic.setImageBitmap(BitmapFactory.decodeByteArray(byteArray, 0, byteArray.length));
                    Log.d("Freedom", "set profile pic on activity screen");

                    // The bytes are saved first and then flagged 1, so if the upload does not
                    // succeed, the database still marks the picture for a later retry.
                    db.RefreshUserProfilePic(app.getUserId(), byteArray, new Date());

                    db.SetUserProfilePicNeedsUploading(app.getUserId(), 1);
                    Log.d("Freedom", "profile pic saved to db");

                    // The new in-memory picture has no synced date; a successful upload response
                    // sets it, along with clearing the flag.
                    ProfilePic p = new ProfilePic();
                    p.setImageRawData(byteArray);
                    p.setNeedsUploading(1);
                    p.setUserID(app.getUserId());

                    app.setProfilePic(p);

                    for (BookingParticipant bp : app.getSelectedBooking().getParticipants()) {
                        if (bp.getUser() != null) {
                            if (bp.getUserID() == p.getUserID()) {
                                bp.getUser().setProfilePic(p);
                                attendeesAdapter.notifyDataSetChanged();
                            }
                        }
                    }

                    // Offline, the flag left at 1 in both the database and the app cache makes
                    // getProfilePicFromDB post the picture on a later call.
                    if (Utils.IsDataEnabled()) {
                        uploadPicTask = new RestTask(this, AttendeesActivity.INTENT_ACTION, "POST", "UPLOAD_PROFILE_PIC", p.toRestJSON());
                        uploadPicTask.execute("User/" + app.getUserId() + "/" + app.getAuthKey() + "/ProfilePic");
                    }

                } catch (Exception ex) {
                    Log.d("Freedom", "onActivityResult unhandled exception " + ex.getMessage());
                    Toast.makeText(getApplicationContext(), "Error saving image, try another", Toast.LENGTH_SHORT).show();
                }
            }
            // Reached after success, a caught error or a null bitmap, so the next returned image
            // is always processed.
            snappedPhoto = false;
        }
    }

    /**
     * Rotates about the origin and lets createBitmap fit the result, with filtering on; at 90 or
     * 270 degrees width and height swap, so 4000x3000 becomes 3000x4000.
     */
    private Bitmap RotateBitMap(Bitmap src, float degree)
    {
        Matrix matrix = new Matrix();
        matrix.postRotate(degree);
        Bitmap  bitmap = Bitmap.createBitmap(src, 0, 0, src.getWidth(), src.getHeight(), matrix, true);
        return bitmap;
    }


    /**
     * Saves nothing beyond the superclass; after recreation, onCreate rebuilds everything from the
     * app object and the database.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        Log.d("Freedom","onSaveInstanceState");
   }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        Log.d("Freedom","onRestoreInstanceState");
    }

    /**
     * Shows the same prompt as tapping a participant without a user, but checks neither booker nor
     * lock here; whether the user can reach it depends on the button visibility set in onCreate.
     */
    public void btnAddAttendees_Click(View view) {
        // direct the user to the freedom website to add attendees
            new AlertDialog.Builder(view.getContext())
                    .setMessage("Attendees can be added from the Freedom website, go there now?")
                    .setTitle("Add attendee")
                    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            Utils.freedomWebsite(true, true, "goto=aa&bid=" + app.getSelectedBooking().getBookingID());
                        }
                    })
                    .setNegativeButton(android.R.string.no, null).show();
    }
}
