/*
 * Explains why the selected booking has no tickets, choosing the message from the booking held in
 * MyApp. It offers the website or the contact screen instead, and closes at once when nobody is
 * signed in.
 */
package com.pelriza.FreedomApp.Activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.TextView;

import com.pelriza.FreedomApp.MyApp;
import com.pelriza.FreedomApp.R;
import com.pelriza.FreedomApp.Utils;

public class NoTicketsActivity extends AppCompatActivity {
	private MyApp app;
	private TextView tvNoTickets;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_no_tickets);
		setTitle("Tickets");

		app = ((MyApp)getApplication());

		if (app.getUserId() == 0) {
			app.setFallbackToLogin(true);
		}

		if (app.isFallbackToLogin()) {
			this.finish();
			return;
		}

		tvNoTickets = (TextView)findViewById(R.id.tvNoTickets);
		// Unpaid takes precedence over agent bookings. When tickets are available and there is no
		// agent, the layout's own text stays.
		if (!app.getSelectedBooking().isTicketsAvailable()) {
			tvNoTickets.setText(getString(R.string.no_tickets_not_paid));
		}
		else if (app.getSelectedBooking().getAgentID() > 0) {
			tvNoTickets.setText(getString(R.string.no_tickets_agent));
		}
	}

	public void btnNoTicketsLoginFreedom_Click(View view) {
		Utils.freedomWebsite();
	}

	public void btnNoTicketsContactFreedom_Click(View view) {
		Intent intent = new Intent(getBaseContext(), ContactFreedomActivity.class);
		startActivity(intent);
	}
}
