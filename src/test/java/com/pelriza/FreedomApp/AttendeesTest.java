/*
 * Tests the attendees screen of booking 5001 for a logged-in booker. It covers the listed rows,
 * the sharing preferences, setting the user's own picture from the gallery or the camera, and the
 * links to the website for adding attendees. Each test logs in, picks the booking and opens the
 * screen through the helper. The helper waits until user 102's picture is in the local database.
 * The photo tests write a solid red JPEG and feed it back as the picker's or camera's result. They
 * then check that the stored copy is scaled, shown and marked as uploaded.
 */
package com.pelriza.FreedomApp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.pelriza.FreedomApp.Activities.AttendeesActivity;
import com.pelriza.FreedomApp.Activities.HomeActivity;
import com.pelriza.FreedomApp.Model.ProfilePic;

import java.io.File;
import java.io.FileOutputStream;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

public class AttendeesTest extends AppTestBase {

    private AttendeesActivity attendees(String email, String password, int bookingId) throws Exception {
        HomeActivity home = home(email, password);
        select(home, bookingId);
        home.findViewById(R.id.btnAttendees).performClick();
        AttendeesActivity attendees = next(home, AttendeesActivity.class);
        idleUntil(() -> app().getDb().GetUserProfilePic(102) != null);
        return attendees;
    }

    private static void writePhoto(File photo, int width, int height) throws Exception {
        Bitmap bmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bmp.eraseColor(Color.RED);
        // Try-with-resources closes the file before the app reads it; the JPEG is written at
        // quality 90.
        try (FileOutputStream out = new FileOutputStream(photo)) {
            bmp.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
    }

    private void assertPictureStoredScaledShownAndUploaded(AttendeesActivity a, String message) throws Exception {
        ProfilePic stored = app().getDb().GetUserProfilePic(101);
        assertNotNull(message, stored);
        // Both sources are 4:3, 800x600 picked and 1200x900 taken, and both must come out 320x240,
        // so the app scales each down to that size before storing it.
        Bitmap scaled = android.graphics.BitmapFactory.decodeByteArray(stored.getImageRawData(), 0, stored.getImageRawData().length);
        assertEquals(320, scaled.getWidth());
        assertEquals(240, scaled.getHeight());
        assertNotNull(((android.widget.ImageView) a.findViewById(R.id.imgProfilePic)).getDrawable());
        // Waiting for the stored flag to reach 0 and then checking the app's in-memory picture
        // shows that both were updated once the upload finished.
        idleUntil(() -> app().getDb().GetUserProfilePic(101).getNeedsUploading() == 0);
        assertEquals(0, app().getProfilePic().getNeedsUploading());
    }

    private static View row(AttendeesActivity a, int position) {
        ListView list = a.findViewById(R.id.lvwAttendees);
        // A fresh row from the adapter, built with no convertView, so the checks do not depend on
        // which rows the ListView has laid out.
        return list.getAdapter().getView(position, null, list);
    }

    @Test
    public void attendeesAreListedWithLeaderStarPicturesAndOpenPlaces() throws Exception {
        AttendeesActivity a = attendees("alice@example.com", "freedom1", 5001);
        ListView list = a.findViewById(R.id.lvwAttendees);
        assertEquals(3, list.getAdapter().getCount());
        assertEquals("Alice Archer", ((TextView) a.findViewById(R.id.tvAttendeesUserName)).getText().toString());
        assertEquals(View.VISIBLE, row(a, 0).findViewById(R.id.tvAttendeeGroupLeader).getVisibility());
        assertEquals(View.GONE, row(a, 0).findViewById(R.id.imgAttendeeStar).getVisibility());
        assertEquals(View.VISIBLE, row(a, 1).findViewById(R.id.imgAttendeeStar).getVisibility());
        assertNotNull("Bob's picture downloaded", app().getSelectedBooking().getParticipants().get(1).getUser().getProfilePic());
        TextView open = row(a, 2).findViewById(R.id.tvAttendeeName);
        assertEquals("(open place)", open.getText().toString());
        // The open place is greyed out: its text colour must equal the colorGreyedOut resource.
        assertEquals(a.getResources().getColor(R.color.colorGreyedOut), open.getCurrentTextColor());
        assertEquals(View.GONE, row(a, 2).findViewById(R.id.imgAttChevron).getVisibility());
    }

    @Test
    public void sharingPreferencesAreStoredAndUploaded() throws Exception {
        AttendeesActivity a = attendees("alice@example.com", "freedom1", 5001);
        idleUntil(() -> app().getDb().GetMobilePreferences(5001, 101).getNeedsUploading() == 0);
        ((CheckBox) a.findViewById(R.id.chkSharePhone)).setChecked(false);
        assertEquals(0, app().getDb().GetMobilePreferences(5001, 101).getSharePhone());
        // Waits for the upload, then searches the service's data for the entry of this user and
        // booking.
        idleUntil(() -> app().getDb().GetMobilePreferences(5001, 101).getNeedsUploading() == 0);
        assertEquals(0, app().getDb().GetMobilePreferences(5001, 101).getNeedsUploading());
        JSONObject stored = null;
        for (int i = 0; i < data.getJSONArray("MobilePreferences").length(); i++) {
            JSONObject m = data.getJSONArray("MobilePreferences").getJSONObject(i);
            // If several entries match, the last one is kept.
            if (m.getInt("UserID") == 101 && m.getInt("BookingID") == 5001) stored = m;
        }
        assertEquals(0, stored.getInt("SharePhone"));
        assertEquals(1, stored.getInt("ShareEmail"));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aPickedPhotoIsScaledStoredShownAndUploaded() throws Exception {
        AttendeesActivity a = attendees("alice@example.com", "freedom1", 5001);
        File photo = new File(RuntimeEnvironment.getApplication().getCacheDir(), "photo.jpg");
        writePhoto(photo, 800, 600);
        a.findViewById(R.id.imgProfilePic).performClick();
        // The positive button of the dialog chooses the gallery; the camera test uses the neutral
        // button.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        Intent pick = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        // The result carries the photo's file Uri as its data, as a gallery picker returns it.
        shadowOf(a).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        assertPictureStoredScaledShownAndUploaded(a, "picked photo stored");
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void takingAPhotoAsksForTheCameraThenStoresShowsAndUploadsIt() throws Exception {
        AttendeesActivity a = attendees("alice@example.com", "freedom1", 5001);
        a.findViewById(R.id.imgProfilePic).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        idle();
        ShadowActivity.PermissionsRequest asked = shadowOf(a).getLastRequestedPermission();
        assertEquals(Manifest.permission.CAMERA, asked.requestedPermissions[0]);
        shadowOf(app()).grantPermissions(asked.requestedPermissions);
        // The permission is granted in the shadow first, then the callback is called by hand, as
        // the system would after the user agreed.
        a.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        Intent camera = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // EXTRA_OUTPUT names where the app expects the photo. The test writes the file there
        // itself, creating its folder first, and returns null data because the app reads the file,
        // not the result.
        File photo = new File(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
        photo.getParentFile().mkdirs();
        writePhoto(photo, 1200, 900);
        shadowOf(a).receiveResult(camera, Activity.RESULT_OK, null);
        assertPictureStoredScaledShownAndUploaded(a, "camera photo stored");
    }

    @Test
    public void addingAttendeesGoesToTheWebsite() throws Exception {
        AttendeesActivity a = attendees("alice@example.com", "freedom1", 5001);
        a.findViewById(R.id.tvAttendeesAdd).performClick();
        // The add link and a tap on the open place in row 2, once the dialog is confirmed, both
        // open the same page, whose address ends with the booking id.
        assertTrue(websiteOpened().endsWith("&goto=aa&bid=5001"));
        ListView list = a.findViewById(R.id.lvwAttendees);
        shadowOf(list).populateItems();
        shadowOf(list).performItemClick(2);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(websiteOpened().endsWith("&goto=aa&bid=5001"));
    }
}
