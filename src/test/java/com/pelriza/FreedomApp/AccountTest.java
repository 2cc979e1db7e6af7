/*
 * Drives the screens reached from Home's options menu after a real login against the REST service
 * the tests start. It checks what each screen shows and which intents its buttons start. One test
 * follows the contact screen's phone, email and web buttons. Another checks the account greeting,
 * the website link, and that logout wipes the stored user id and bookings and ends the app. The
 * last checks the member id on the settings screen and that unticking stay-logged-in holds when
 * the screen is opened again.
 */
package com.pelriza.FreedomApp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.CheckBox;

import com.pelriza.FreedomApp.Activities.AttendeesActivity;
import com.pelriza.FreedomApp.Activities.ContactFreedomActivity;
import com.pelriza.FreedomApp.Activities.HomeActivity;
import com.pelriza.FreedomApp.Activities.MyAccountActivity;
import com.pelriza.FreedomApp.Activities.SettingsActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class AccountTest extends AppTestBase {

    @Test
    public void contactFreedomShowsAndUsesPhoneEmailAndWebsite() throws Exception {
        HomeActivity home = home("eve@example.com", "freedom5");
        shadowOf(home).clickMenuItem(R.id.action_contact_freedom);
        ContactFreedomActivity c = next(home, ContactFreedomActivity.class);
        assertEquals("01234 567890", text(c, R.id.tvContactFreedomPhone));
        assertEquals("events@travel-portal.example", text(c, R.id.tvContactFreedomEmailEvents));
        assertEquals("https://www.travel-portal.example/", text(c, R.id.tvContactFreedomByWeb));
        c.findViewById(R.id.btnContactFreedomPhone).performClick();
        Intent dial = shadowOf(c).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:01234 567890", dial.getDataString());
        c.findViewById(R.id.btnContactFreedomEmailEvents).performClick();
        // The started intent wraps the mail intent under EXTRA_INTENT, as a chooser does, so the
        // address is read from the inner intent.
        Intent mail = shadowOf(c).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("events@travel-portal.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        c.findViewById(R.id.btnContactFreedomByWeb).performClick();
        assertEquals("https://www.travel-portal.example/", shadowOf(c).getNextStartedActivity().getDataString());
    }

    @Test
    public void myAccountGreetsAndLogoutClearsEverything() throws Exception {
        HomeActivity home = home("alice@example.com", "freedom1");
        select(home, 5001);
        home.findViewById(R.id.btnAttendees).performClick();
        next(home, AttendeesActivity.class);
        // Opening Attendees makes the app fetch the booking's users; waiting until user 101 is in
        // the local database means the account screen opens with that user stored.
        idleUntil(() -> app().getDb().GetUser(101) != null);
        shadowOf(home).clickMenuItem(R.id.action_my_account);
        MyAccountActivity m = next(home, MyAccountActivity.class);
        assertEquals("Hi Alice", text(m, R.id.tvMyAccountName));
        assertTrue(text(m, R.id.tvMyAccountDetails).startsWith("You are logged in as alice@example.com."));
        m.findViewById(R.id.btnMyAccountFreedomWebsite).performClick();
        assertTrue(websiteOpened().startsWith("https://login.travel-portal.example/?loginref="));
        m.findViewById(R.id.btnMyAccountLogout).performClick();
        // Confirms the logout dialog; until this click nothing is cleared.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Lets the logout work queued on the main looper run before the state is checked.
        idle();
        // Reading 0 rather than the -1 default shows logout wrote a zero id instead of removing
        // the key.
        assertEquals(0, app().getSharedPref().getInt("UserId", -1));
        assertEquals(0, app().getDb().GetAllBookings().size());
        assertTrue(app().isExitApp());
        assertTrue(m.isFinishing());
    }

    @Test
    public void settingsShowTheMemberIdAndKeepStayLoggedIn() throws Exception {
        HomeActivity home = home("alice@example.com", "freedom1");
        shadowOf(home).clickMenuItem(R.id.action_settings);
        SettingsActivity s = next(home, SettingsActivity.class);
        assertEquals("101 101", text(s, R.id.tvMemberID));
        CheckBox stay = s.findViewById(R.id.chkStayLoggedIn);
        assertTrue(stay.isChecked());
        // Clicking toggles the box; the check below runs on a fresh SettingsActivity built from
        // the next started intent, so it passes only if the change was saved.
        stay.performClick();
        shadowOf(home).clickMenuItem(R.id.action_settings);
        assertFalse(((CheckBox) next(home, SettingsActivity.class).findViewById(R.id.chkStayLoggedIn)).isChecked());
    }
}
