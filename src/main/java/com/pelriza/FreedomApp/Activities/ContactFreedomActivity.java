/*
 * Shows the phone number, events email address and website from string resources, each with a
 * button that calls, emails or opens it. The labels and the button actions use the same resources,
 * so what is shown is what gets used. The same login check as the chat screens runs first.
 */
package com.pelriza.FreedomApp.Activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.pelriza.FreedomApp.MyApp;
import com.pelriza.FreedomApp.R;
import com.pelriza.FreedomApp.Utils;

public class ContactFreedomActivity extends AppCompatActivity
{
    private MyApp app;
    private TextView tvContactFreedomPhone;
    private TextView tvContactFreedomEmailEvents;
    private TextView tvContactFreedomByWeb;
    private ImageButton btnContactFreedomPhone;
    private ImageButton btnContactFreedomEmailEvents;
    private ImageButton btnContactFreedomByWeb;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contact_freedom);
        setTitle("Contact Freedom");
        app = (MyApp)getApplication();
        if (app.getUserId() == 0)
            app.setFallbackToLogin(true);
        // finish() only marks the activity to close; with no return after it, the views below are
        // still set up before it goes.
        if (app.isFallbackToLogin())
        {
            finish();
        }
        // Each label shows the string resource that its button next to it acts on.
        tvContactFreedomPhone = (TextView) findViewById(R.id.tvContactFreedomPhone);
        tvContactFreedomPhone.setText(getString(R.string.freedom_phone));
        tvContactFreedomEmailEvents = (TextView) findViewById(R.id.tvContactFreedomEmailEvents);
        tvContactFreedomEmailEvents.setText(getString(R.string.freedom_email_events));
        tvContactFreedomByWeb = (TextView) findViewById(R.id.tvContactFreedomByWeb);
        tvContactFreedomByWeb.setText(getString(R.string.freedom_website));

        btnContactFreedomPhone = (ImageButton) findViewById(R.id.btnContactFreedomPhone);
        btnContactFreedomPhone.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Asks Utils to place a call to the configured phone number, using the context of
                // the tapped view.
                Utils.callPhone(v.getContext(), app.getApplicationContext().getString(R.string.freedom_phone));
            }
        });

        btnContactFreedomEmailEvents = (ImageButton) findViewById(R.id.btnContactFreedomEmailEvents);
        btnContactFreedomEmailEvents.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Asks Utils to send an email to the events address, with two empty strings for
                // the remaining arguments.
                Utils.sendMail(v.getContext(), app.getApplicationContext().getString(R.string.freedom_email_events), "", "");
            }
        });

        btnContactFreedomByWeb = (ImageButton) findViewById(R.id.btnContactFreedomByWeb);
        btnContactFreedomByWeb.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // launch the default browser with the freedom website in it
                Intent browser = new Intent(Intent.ACTION_VIEW, Uri.parse(app.getApplicationContext().getString(R.string.freedom_website)));
                // FLAG_ACTIVITY_NEW_TASK lets the browser start in its own task, whatever kind of
                // context the view has.
                browser.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // The browser is started from the tapped view's context.
                v.getContext().startActivity(browser);
            }
        });
    }
}
