/*
 * Settings screen that shows the member id and lets the user turn the StayLoggedIn preference on
 * or off, saving each change at once to the app's shared preferences. It closes immediately when
 * no user is logged in.
 */
package com.pelriza.FreedomApp.Activities;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.pelriza.FreedomApp.MyApp;
import com.pelriza.FreedomApp.R;

public class SettingsActivity extends AppCompatActivity {

    private MyApp app;
    private TextView tvMemberID;

    private CheckBox chkStayLoggedIn;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        app = (MyApp) this.getApplication();

        if (app.getUserId()==0) app.setFallbackToLogin(true);
        if (app.isFallbackToLogin()) {
            finish();
            return;
        }

        tvMemberID = (TextView) findViewById(R.id.tvMemberID);
        // Shows the user id stored in shared preferences (0 if absent) next to the one the app
        // holds, separated by a space, e.g. "42 42".
        tvMemberID.setText(app.getSharedPref().getInt("UserId", 0) + " " + app.getUserId() );

        chkStayLoggedIn = (CheckBox) findViewById(R.id.chkStayLoggedIn);
        // Defaults to true when the preference has never been saved.
        boolean stayLoggedIn = app.getSharedPref().getBoolean("StayLoggedIn", true);
        chkStayLoggedIn.setChecked(stayLoggedIn);

        chkStayLoggedIn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                SharedPreferences.Editor ed = app.getSharedPref().edit();
                ed.putBoolean("StayLoggedIn", chkStayLoggedIn.isChecked());
                // commit writes synchronously, so the value is on disk before the listener
                // returns.
                ed.commit();
            }
        });


    }

}
