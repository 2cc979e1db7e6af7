/*
 * Exercises LoginActivity: email and password login and what it stores, the message for each
 * refusal, the no-network dialog, automatic login from the phone's own number, and that screens
 * deep in the app close at once when nobody is logged in. type fills the form, clicks login and
 * waits until either a toast or a non-progress dialog appears, which is how each attempt's outcome
 * is read. The phone tests grant READ_PHONE_STATE and set the line number before the login screen
 * is created. The refusal test stops the stub server to get the unavailable message and starts it
 * again on the default port.
 */
package com.pelriza.FreedomApp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.telephony.TelephonyManager;
import android.widget.EditText;

import com.pelriza.FreedomApp.Activities.ActivityDetailsActivity;
import com.pelriza.FreedomApp.Activities.AttendeeActivitiesActivity;
import com.pelriza.FreedomApp.Activities.AttendeesActivity;
import com.pelriza.FreedomApp.Activities.ChatActivity;
import com.pelriza.FreedomApp.Activities.ChatWhosOnActivity;
import com.pelriza.FreedomApp.Activities.HomeActivity;
import com.pelriza.FreedomApp.Activities.LoginActivity;
import com.pelriza.FreedomApp.Activities.MyAccountActivity;
import com.pelriza.FreedomApp.Activities.NoTicketsActivity;
import com.pelriza.FreedomApp.Activities.PaymentDetailsActivity;
import com.pelriza.FreedomApp.Activities.PaymentsActivity;
import com.pelriza.FreedomApp.Activities.SettingsActivity;
import com.pelriza.FreedomApp.Activities.TicketDetailsActivity;
import com.pelriza.FreedomApp.Activities.TicketsActivity;

import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class LoginTest extends AppTestBase {

    private void type(LoginActivity login, String email, String password) throws InterruptedException {
        ((EditText) login.findViewById(R.id.txtLoginEmail)).setText(email);
        ((EditText) login.findViewById(R.id.txtLoginPassword)).setText(password);
        // Earlier toasts and dialogs are cleared first, so the wait and the checks see only this
        // attempt's result.
        ShadowToast.reset();
        ShadowAlertDialog.reset();
        login.findViewById(R.id.btnLogin).performClick();
        // A ProgressDialog is itself an AlertDialog, so without the instanceof check a progress
        // dialog would end the wait before the answer arrives.
        idleUntil(() -> ShadowToast.getTextOfLatestToast() != null
                || (ShadowAlertDialog.getLatestAlertDialog() != null && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog)));
    }

    @Test
    public void emailAndPasswordLogInAndOpenHomeWithTheBookings() throws Exception {
        home("alice@example.com", "freedom1");
        SharedPreferences prefs = app().getSharedPref();
        assertEquals(101, prefs.getInt("UserId", 0));
        // "00" is the default passed to getString, so this fails if no AuthKey was stored.
        assertFalse(prefs.getString("AuthKey", "00").equals("00"));
        assertFalse(prefs.getString("UserAutoLoginPassword", "").isEmpty());
        // The five bookings are held both in memory and in the database.
        assertEquals(5, app().getBookings().size());
        assertEquals(5, app().getDb().GetAllBookings().size());
    }

    @Test
    public void eachRefusalHasItsMessage() throws Exception {
        LoginActivity login = startLogin();
        // "a@b" is rejected as an email before the password is looked at; the next attempt has a
        // valid email and an empty password, so it gets the password message.
        type(login, "a@b", "x");
        assertEquals("Please enter a valid email address", ShadowToast.getTextOfLatestToast());
        type(login, "alice@example.com", "");
        assertEquals("Please enter a password", ShadowToast.getTextOfLatestToast());
        type(login, "nobody@example.com", "x");
        assertEquals("Unknown email address", ShadowToast.getTextOfLatestToast());
        type(login, "alice@example.com", "wrong");
        assertEquals("Incorrect password", ShadowToast.getTextOfLatestToast());
        // dave has no password set, so a dialog is shown instead of a toast; its positive button
        // opens the website.
        type(login, "dave@example.com", "x");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Password not set", shadowOf(dialog).getTitle().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(websiteOpened().startsWith("https://login.travel-portal.example/"));
        // With the server stopped, a correct login gets the unavailable toast.
        server.stop();
        type(login, "alice@example.com", "freedom1");
        assertEquals("Service unavailable, please try later", ShadowToast.getTextOfLatestToast());
        server.start(stubs.FreedomRestService.DEFAULT_PORT);
        // None of the attempts above opened another screen.
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void noDataAsksForANetwork() throws Exception {
        LoginActivity login = startLogin();
        ConnectivityManager cm = (ConnectivityManager) login.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Network is removed before typing, so the login shows the "No Internet" dialog.
        shadowOf(cm).setActiveNetworkInfo(null);
        type(login, "alice@example.com", "freedom1");
        assertEquals("No Internet", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
    }

    private LoginActivity startWithPhoneNumber(String number) throws InterruptedException {
        // Permission and line number are set before startLogin so the new LoginActivity can read
        // the number when it starts.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        TelephonyManager tm = (TelephonyManager) RuntimeEnvironment.getApplication().getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(tm).setLine1Number(number);
        ShadowToast.reset();
        LoginActivity login = startLogin();
        // Phone login runs without typing; it ends either by starting a screen or by a toast.
        idleUntil(() -> shadowOf(login).peekNextStartedActivity() != null || ShadowToast.getTextOfLatestToast() != null);
        return login;
    }

    @Test
    public void aKnownPhoneNumberLogsIn() throws Exception {
        LoginActivity login = startWithPhoneNumber("07700900104");
        assertEquals(HomeActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
        assertEquals(104, app().getUserId());
        // After a successful phone login the app no longer counts a phone-number attempt as worth
        // making.
        assertFalse(app().isWorthTryingPhoneNumberLogin());
    }

    @Test
    public void anUnknownPhoneNumberLeavesTheEmailForm() throws Exception {
        LoginActivity login = startWithPhoneNumber("07700900999");
        assertEquals("Phone number not known", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(login).getNextStartedActivity());
        ShadowToast.reset();
        // Opening the login screen a second time must not try the unknown number again, so no
        // toast follows.
        startLogin();
        settle();
        assertNull("tried once only", ShadowToast.getTextOfLatestToast());
    }

    /** As after Android restarts the process on a screen deep in the app: the screen closes. */
    @Test
    public void screensOpenedWithNobodyLoggedInCloseAtOnce() {
        for (Class<? extends Activity> screen : Arrays.asList(ChatWhosOnActivity.class, ChatActivity.class,
                SettingsActivity.class, MyAccountActivity.class, AttendeesActivity.class, AttendeeActivitiesActivity.class,
                ActivityDetailsActivity.class, PaymentsActivity.class, PaymentDetailsActivity.class, TicketsActivity.class,
                TicketDetailsActivity.class, NoTicketsActivity.class)) {
            // Each screen is only created, never started or resumed; the class name is the failure
            // message, so a failure names the screen that stayed open.
            assertTrue(screen.getSimpleName(), Robolectric.buildActivity(screen).create().get().isFinishing());
        }
    }
}
