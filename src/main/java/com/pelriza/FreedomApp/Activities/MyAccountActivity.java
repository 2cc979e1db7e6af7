/*
 * Shows who is signed in and lets them log out. It closes at once when no user is signed in.
 * Logout clears the stored credentials and the local tables, then sets MyApp's exit and fallback
 * flags so the other open screens close.
 */
package com.pelriza.FreedomApp.Activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.pelriza.FreedomApp.Model.User;
import com.pelriza.FreedomApp.MyApp;
import com.pelriza.FreedomApp.R;
import com.pelriza.FreedomApp.Utils;

public class MyAccountActivity extends AppCompatActivity {
	private MyApp app;

	private TextView tvMyAccountName;
	private TextView tvMyAccountDetails;

    private ImageButton btnContactFreedomPhone;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_my_account);
		setTitle("My Account");

		app = ((MyApp)getApplication());

		// User id 0 means logged out. Raising the fallback flag and finishing sends the user back
		// down the stack towards LoginActivity.
		if (app.getUserId() == 0) {
			app.setFallbackToLogin(true);
		}

		if (app.isFallbackToLogin()) {
			this.finish();
			return;
		}


		tvMyAccountName = (TextView)findViewById(R.id.tvMyAccountName);

		// The greeting is shown only when the local database holds a record for this user;
		// otherwise the name view takes no space.
		User user = app.getDb().GetUser(app.getUserId());
		if (user != null) {
			tvMyAccountName.setText("Hi " + user.getFirstName());
			tvMyAccountName.setVisibility(View.VISIBLE);
		}
		else {
			tvMyAccountName.setVisibility(View.GONE);
		}

		tvMyAccountDetails = (TextView)findViewById(R.id.tvMyAccountDetails);
		// The email is the one LoginActivity saved from the login form. A placeholder is shown if
		// none was saved.
		String myAccountText = "You are logged in as " + app.getSharedPref().getString("UserEmail", "(unknown user)") + ". You can change your personal details from the Freedom website.";
		tvMyAccountDetails.setText(myAccountText);
	}

	public void btnMyAccountLogout_Click(View v) {
		new AlertDialog.Builder(this)
				.setMessage("You will need your Freedom password to log back in again")
				.setTitle("Logout?")
				.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						// Resets memory and preferences to the same defaults LoginActivity reads
						// when nothing is stored, so a later launch shows the login form.
						app.setUserId(0);
						app.setAuthKey("00");

						// clear the stored login
						SharedPreferences.Editor editor = app.getSharedPref().edit();
						editor.putInt("UserId", 0);
						editor.putString("AuthKey", "00");
						editor.putBoolean("ShowedChatWelcome", false);
						editor.commit();

						// Local tables are emptied so the next user does not see this user's data.
						app.getDb().TruncateTables();

						// tell the starting activity to finish
						app.setExitApp(true);
						// exitApp makes LoginActivity end the process when it resumes, and
						// fallbackToLogin makes screens that check it on resume, such as
						// PaymentDetailsActivity, finish on the way down.
						app.setFallbackToLogin(true);

						finish();
					}})
				.setNegativeButton(android.R.string.no, null)
				.show();
	}

	public void btnMyAccountFreedomWebsite_Click(View v) {
		Utils.freedomWebsite();
	}
}
