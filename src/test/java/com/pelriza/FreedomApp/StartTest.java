/*
 * Checks the launcher screen under Robolectric: a first start opens the database, shows the login
 * form and a Play services dialog and starts nothing, while a start after one successful login
 * forwards at once to the home screen.
 */
package com.pelriza.FreedomApp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.pelriza.FreedomApp.Activities.HomeActivity;
import com.pelriza.FreedomApp.Activities.LoginActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class StartTest extends AppTestBase {

    @Test
    public void launcherShowsLoginAndRunsPlayServicesCheck() {
        LoginActivity login = startLogin();
        assertTrue(app().getDb() != null);
        assertEquals("Freedom - Login", login.getTitle().toString());
        assertTrue(login.findViewById(R.id.btnLogin).isShown());
        assertTrue("Play services' own dialog", ShadowDialog.getLatestDialog().isShowing());
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void savedLoginGoesStraightToHome() throws Exception {
        login(startLogin(), "alice@example.com", "freedom1");
        // Depends on the login kept from the first activity, so this new instance forwards to home
        // instead of waiting on the form.
        LoginActivity again = startLogin();
        assertEquals(HomeActivity.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
    }
}
