/*
 * Signs a user in, either with an email and password typed into the form or, once, with the
 * device's own phone number, and then opens HomeActivity. Each request goes out through RestTask
 * tagged with INTENT_ACTION and a function name. The local broadcast receiver, registered only
 * between onResume and onPause, uses that name and the status code to choose between an error
 * message and finalizeLogin. The user id and auth key are kept both in MyApp and in this
 * activity's preferences file, which onCreate hands to MyApp so other screens share the same
 * store. MyApp's exit and fallback flags let other screens close this one or return to it.
 */
package com.pelriza.FreedomApp.Activities;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.pelriza.FreedomApp.MyApp;
import com.pelriza.FreedomApp.R;
import com.pelriza.FreedomApp.RestTask;
import com.pelriza.FreedomApp.Utils;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;

public class LoginActivity extends AppCompatActivity {
    /**
     * Passed to every RestTask started here and also used as the receiver's filter, so only
     * replies to this screen's own requests are delivered.
     */
    private static final String INTENT_ACTION = "com.pelriza.FreedomApp.Activities.LoginActivity";

    private boolean canTryLoginByPhone = false;

    private ProgressDialog loginProgress;
	private RestTask loginTask;
	private MyApp app;

	/**
	 * The function extra says which request replied (LOGIN or LOGIN_BYPHONE). Both branches
	 * dismiss the progress dialog before acting on the status code, so the dialog never outlives
	 * its request.
	 */
	private BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			Log.d("Freedom", "in the broadcast receiver");

			String function = intent.getStringExtra("RESTCALL_FUNCTION");
			String response = intent.getStringExtra("RESTCALL_RESPONSE");
            int statusCode = intent.getIntExtra("RESTCALL_STATUSCODE", 0);

            Log.d("Freedom", "LoginActivity received " + statusCode + " for " + function);

            // Online state is updated from every reply, whatever the function, before any branch
            // runs.
            app.setOnlineByStatusCode(statusCode);

			if (function.equals("LOGIN")) {
                loginProgress.dismiss();

                switch (statusCode) {
                    case 204:  // email address not on system
                        Toast toast = Toast.makeText(getApplicationContext(), "Unknown email address", Toast.LENGTH_SHORT);
                        toast.setGravity(Gravity.CENTER, 0, 0);
                        toast.show();
                        break;
                    case 200: // login succeeded
                        // A 200 body is JSON holding UserID, AuthKey and AutoLoginPassword. The id
                        // is parsed to an int before finalizeLogin stores it.
                        HashMap<String, String> hash = Utils.JSONStringToHashMap(response);
                        finalizeLogin(Integer.parseInt(hash.get("UserID")), hash.get("AuthKey"), hash.get("AutoLoginPassword"));
                        break;
                    case 401:  // incorrect password
                        toast = Toast.makeText(getApplicationContext(), "Incorrect password", Toast.LENGTH_SHORT);
                        toast.setGravity(Gravity.CENTER, 0, 0);
                        toast.show();
                        break;
                    case 412:  // password not set up
                        // The dialog is built on the receiver's context. Because it is not
                        // cancelable, its single button, which calls Utils.freedomWebsite, is the
                        // only way to close it.
                        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
                        alertDialogBuilder.setTitle("Password not set")
                                .setMessage("You don't have a password for Freedom yet, please visit our website and set one up")
                                .setCancelable(false)
                                .setPositiveButton("ok", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        Utils.freedomWebsite(true, false, "");
                                    }
                                });
                        AlertDialog alertDialog = alertDialogBuilder.create();
                        alertDialog.show();
                        break;
                    default: // 503 or something non specific
                        toast = Toast.makeText(getApplicationContext(), "Service unavailable, please try later", Toast.LENGTH_SHORT);
                        toast.setGravity(Gravity.CENTER, 0, 0);
                        toast.show();
                        break;
                }
            }

			if (function.equals("LOGIN_BYPHONE")) {
				loginProgress.dismiss();

				switch (statusCode) {
					// Unlike email login, a 401 here gives the same message as 204, an unknown
					// number.
					case 204:  // phone number not known on system
						Toast.makeText(getApplicationContext(), "Phone number not known", Toast.LENGTH_SHORT).show();
						break;
					case 200:
						HashMap<String, String> hash = Utils.JSONStringToHashMap(response);
						finalizeLogin(Integer.parseInt(hash.get("UserID")), hash.get("AuthKey"), hash.get("AutoLoginPassword"));
						break;
					case 401:
						Toast.makeText(getApplicationContext(), "Phone number not known", Toast.LENGTH_SHORT).show();
						break;
					default: // 503 or something non specific
						Toast.makeText(getApplicationContext(), "Service unavailable, please try later", Toast.LENGTH_SHORT).show();
						break;
				}
			}
		}
	};


	@Override
	protected void onCreate(Bundle savedInstanceState) {
   		super.onCreate(savedInstanceState);

		Log.d("Freedom", "login onCreate");

        // A launcher tap that lands in a task which already has other activities finishes at once,
        // so the running task comes forward instead of a second login screen opening on top.
        if (!isTaskRoot()) {
            final Intent intent = getIntent();
            final String intentAction = intent.getAction();
            if (intent.hasCategory(Intent.CATEGORY_LAUNCHER) && intentAction != null && intentAction.equals(Intent.ACTION_MAIN)) {
                Log.d("Freedom", "login onCreate another instance already running");
                finish();
                return;
            }
        }

		// An error dialog is shown only for user-recoverable Play services errors; any other
		// failure lets startup go on without it.
		int statusCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
		if (statusCode != ConnectionResult.SUCCESS) {
			if (GooglePlayServicesUtil.isUserRecoverableError(statusCode)) {
				GooglePlayServicesUtil.getErrorDialog(statusCode, this, 9000).show();
			}
		}

		app = ((MyApp)getApplication());

		setContentView(R.layout.activity_login);
		setTitle("Freedom - Login");

		// getPreferences returns this activity's own private file. Handing it to MyApp makes every
		// other screen read and write the same store.
		app.setSharedPref(getPreferences(Context.MODE_PRIVATE));
		// When nothing is stored, the user id defaults to 0, which this and the other screens
		// treat as not logged in.
		app.setUserId(app.getSharedPref().getInt("UserId", 0));
		app.setAuthKey(app.getSharedPref().getString("AuthKey", "00"));

		// mark profile pictures as last synced a day ago
		Calendar today = GregorianCalendar.getInstance();
		// Adding -1 to DATE rolls back across month and year ends, so the first of a month becomes
		// the last day of the month before.
		today.add(Calendar.DATE, -1);
		app.setWhenProfilePicsLastSynced(today);

		Log.i("Freedom", "app userid is " + app.getUserId());

		// if login details already exist, go straight to the home screen
		if (app.getUserId() > 0) {
			Log.d("Freedom", "login details on record");

			// Login is not finished here, so it stays beneath HomeActivity and is resumed when the
			// user backs out. That resume is when the exit and fallback handling in onResume runs.
			Intent intent = new Intent(getBaseContext(), HomeActivity.class);
			startActivity(intent);
		}

		// is the network available?
		app.setOnline(Utils.IsDataEnabled());

        // Built before the phone-login attempt below, because loginByPhone shows this dialog.
        loginProgress = new ProgressDialog(this);
        loginProgress.setTitle("Please Wait");
        loginProgress.setMessage("Logging in...");

		// with no saved login, try the device's own phone number once
		if (app.getUserId() == 0 && app.isWorthTryingPhoneNumberLogin()) {
			String phoneNumber = Utils.getMyPhoneNumber(this);
			canTryLoginByPhone = phoneNumber != null && phoneNumber.length() > 0;
			if (canTryLoginByPhone) {
				// The flag is cleared before the request is sent, so the automatic attempt happens
				// at most once even if it fails and onCreate runs again.
				app.setWorthTryingPhoneNumberLogin(false);
				loginByPhone(phoneNumber);
			}
		}

		TextView tvLoginPrompt = (TextView)findViewById(R.id.tvLoginPrompt);
		// LinkMovementMethod makes the links inside these texts clickable.
		tvLoginPrompt.setMovementMethod(LinkMovementMethod.getInstance());

		TextView tvLoginForgotPassword = (TextView)findViewById(R.id.tvLoginForgotPassword);
		tvLoginForgotPassword.setMovementMethod(LinkMovementMethod.getInstance());
	}

	public void btnLogin_Click(View v) {
		// check the customer is online before allowing them to login
		if (!Utils.IsDataEnabled()) {
			// With no data connection, a dialog whose OK does nothing is shown, and the method
			// returns before any input is read.
			AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(v.getContext());
			alertDialogBuilder.setTitle("No Internet")
					.setMessage("Please enable mobile data or find a WiFi hotspot to login")
					.setCancelable(false)
					.setPositiveButton("OK", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							// nothing happens
						}
					});
			AlertDialog alertDialog = alertDialogBuilder.create();
			alertDialog.show();
			return;
		}

		EditText txtLoginEmail = (EditText)findViewById(R.id.txtLoginEmail);
		String loginEmail = txtLoginEmail.getText().toString().trim();

		EditText txtLoginPassword = (EditText)findViewById(R.id.txtLoginPassword);
		String loginPassword = txtLoginPassword.getText().toString().trim();

		if (loginEmail.length() < 5) {
			Toast toast = Toast.makeText(getApplicationContext(), "Please enter a valid email address", Toast.LENGTH_SHORT);
			toast.setGravity(Gravity.CENTER, 0, 0);
			toast.show();

			return;
		}

		if (loginPassword.length() == 0) {
			Toast toast = Toast.makeText(getApplicationContext(), "Please enter a password", Toast.LENGTH_SHORT);
			toast.setGravity(Gravity.CENTER, 0, 0);
			toast.show();

			return;
		}

		// save the user's email address
		SharedPreferences.Editor editor = app.getSharedPref().edit();
		// The email is saved before the request is sent, so it is kept even when login fails.
		// MyAccountActivity displays this value later.
		editor.putString("UserEmail", loginEmail);
		editor.commit();

		Log.d("Freedom", "Attempting login of " + loginEmail);
		loginProgress.setMessage("Logging in...");
		loginProgress.show();

		HashMap<String, String> data = new HashMap<>();
		data.put("Email", loginEmail);
		data.put("Password", loginPassword);

		// The reply comes back as a broadcast with function LOGIN, which the receiver handles.
		loginTask = new RestTask(LoginActivity.this, INTENT_ACTION,"POST", "LOGIN", data);
		loginTask.execute("Login");
	}

	/**
	 * Sends the phone number with a hash for the server to check; the reply arrives in the
	 * receiver as LOGIN_BYPHONE.
	 */
	private void loginByPhone(String phoneNumber) {
		Log.d("Freedom", "Attempting login of " + phoneNumber);
		loginProgress.setMessage("Trying to login with your phone number");
		loginProgress.show();

		HashMap<String, String> data = new HashMap<>();
		data.put("PhoneNumber", phoneNumber);
		// The salt is prepended before hashing: salt S and number N give SHA-1 of the string S
		// followed by N.
		data.put("PhoneHash", Utils.SHA1HashStringForUTF8String(app.getPhoneLoginSalt() + phoneNumber));

		loginTask = new RestTask(LoginActivity.this, INTENT_ACTION,"POST", "LOGIN_BYPHONE", data);
		loginTask.execute("LoginByPhone");
	}


	@Override
	public void onResume() {
		// MyAccountActivity's logout sets exitApp. When this screen next resumes, it finishes and
		// ends the process rather than showing the login form.
		Log.d("Freedom", "login on resume exitapp is " + app.isExitApp());

		if (app.isExitApp()) {
			Log.d("Freedom", "onResume exiting app");
			this.finish();
			System.exit(0);
		}

		super.onResume();
		// Registered on resume and removed on pause. Replies that arrive while the screen is
		// paused are not handled.
		LocalBroadcastManager.getInstance(this).registerReceiver(receiver, new IntentFilter(INTENT_ACTION));

        // Other screens finish themselves while this flag is set. Clearing it once login is
        // visible lets them open normally again.
        app.setFallbackToLogin(false);
	}

	@Override
	public void onPause() {
		super.onPause();
		LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
	}


	/**
	 * Stores the id and key in MyApp for this session and in preferences under the keys onCreate
	 * reads, so the next launch goes straight to HomeActivity.
	 */
	private void finalizeLogin(int userID, String authKey, String userAutoLoginPassword) {
		Log.d("Freedom", "logging in user " + userID);

		app.setUserId(userID);
		app.setAuthKey(authKey);

		// save the user id, auth key and auto login password for future visits
		SharedPreferences.Editor editor = app.getSharedPref().edit();
		editor.putInt("UserId", userID);
		editor.putString("AuthKey", authKey);
		editor.putString("UserAutoLoginPassword", userAutoLoginPassword);
		editor.commit();

		Intent intent = new Intent(getBaseContext(), HomeActivity.class);
		startActivity(intent);
	}
}
