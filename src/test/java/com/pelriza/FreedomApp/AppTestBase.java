package com.pelriza.FreedomApp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.AsyncTask;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.EditText;

import com.google.firebase.FirebaseApp;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.provider.FirebaseInitProvider;
import com.pelriza.FreedomApp.Activities.HomeActivity;
import com.pelriza.FreedomApp.Activities.LoginActivity;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.FreedomRestService;

/**
 * Starts the app as Android would (FirebaseInitProvider, then the launcher activity) against a
 * fresh REST stand-in, and drives it through its own screens.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected FreedomRestService server;
    protected JSONObject data;

    @Before
    public void startServiceAndApp() throws Exception {
        DatabaseHelper.db = null;          // the static handle would outlive each test's database
        data = FreedomRestService.readData(new File("stubs"));
        server = new FreedomRestService(data, new File("stubs")).start(FreedomRestService.DEFAULT_PORT);
        Robolectric.setupContentProvider(FirebaseInitProvider.class, "com.pelriza.FreedomApp.firebaseinitprovider");
        Robolectric.setupContentProvider(MediaScanner.class, MediaStore.AUTHORITY);
    }

    /**
     * Stand-in for the device's media provider: Android's own intent code asks it to scan a file
     * handed to another app (the camera's output) and takes the Uri it answers with.
     */
    public static class MediaScanner extends ContentProvider {
        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            Bundle out = new Bundle();
            out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
            return out;
        }

        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) { return null; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues v) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    @After
    public void stopService() throws InterruptedException {
        settle();   // so no REST call of this test answers into the next one
        server.stop();
        FirebaseApp.clearInstancesForTest();
        // Firebase Messaging and its store of topics joined are kept in static fields, made with
        // the first test's context; let the next test's app make its own
        for (Class<?> c : new Class<?>[]{FirebaseMessaging.class, FirebaseInstanceId.class}) {
            for (Field f : c.getDeclaredFields()) {
                if (Modifier.isStatic(f.getModifiers()) && !Modifier.isFinal(f.getModifiers())
                        && f.getType().getName().startsWith("com.google.firebase.")) {
                    f.setAccessible(true);
                    try {
                        f.set(null, null);
                    } catch (IllegalAccessException e) {
                        throw new IllegalStateException(e);
                    }
                }
            }
        }
    }

    protected MyApp app() {
        return (MyApp) RuntimeEnvironment.getApplication();
    }

    protected static String text(Activity a, int id) {
        return ((android.widget.TextView) a.findViewById(id)).getText().toString();
    }

    /** The address of the page the app last opened in the browser. */
    protected static String websiteOpened() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getDataString();
    }

    /** Lets the REST calls started so far finish and their broadcasts arrive. */
    public static void settle() throws InterruptedException {
        CountDownLatch drained = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(drained::countDown);
        drained.await(30, TimeUnit.SECONDS);
        idle();
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static void idleUntil(BooleanSupplier done) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < deadline) {
            idle();
            Thread.sleep(10);
        }
        idle();
    }

    protected LoginActivity startLogin() {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(RuntimeEnvironment.getApplication(), LoginActivity.class.getName());
        return Robolectric.buildActivity(LoginActivity.class, launcher).setup().get();
    }

    /** Types the details into the login form and clicks Login; returns the next screen's intent. */
    protected Intent login(LoginActivity login, String email, String password) throws InterruptedException {
        ((EditText) login.findViewById(R.id.txtLoginEmail)).setText(email);
        ((EditText) login.findViewById(R.id.txtLoginPassword)).setText(password);
        login.findViewById(R.id.btnLogin).performClick();
        Intent[] next = new Intent[1];
        idleUntil(() -> (next[0] = shadowOf(login).getNextStartedActivity()) != null);
        return next[0];
    }

    /** Follows a started intent into the activity it names, as Android would. */
    protected <T extends Activity> T open(Class<T> cls, Intent intent) {
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    protected <T extends Activity> T next(Activity from, Class<T> cls) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        org.junit.Assert.assertEquals(cls.getName(), intent.getComponent().getClassName());
        return open(cls, intent);
    }

    /** Picks a booking in Home's spinner, as the user would. */
    protected void select(HomeActivity home, int bookingId) throws InterruptedException {
        android.widget.Spinner spinner = home.findViewById(R.id.spnBooking);
        for (int i = 0; i < app().getBookings().size(); i++) {
            if (app().getBookings().get(i).getBookingID() == bookingId) spinner.setSelection(i);
        }
        idleUntil(() -> app().getSelectedBooking() != null && app().getSelectedBooking().getBookingID() == bookingId);
    }

    /** Logs in and waits on Home until the user's bookings are listed. */
    protected HomeActivity home(String email, String password) throws InterruptedException {
        HomeActivity home = open(HomeActivity.class, login(startLogin(), email, password));
        idleUntil(() -> app().isCheckedForBookings());
        return home;
    }
}
