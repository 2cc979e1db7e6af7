/*
 * Shows what is owed on the selected booking and slot, first from the local database and again
 * once the server replies. onCreate binds the stored data at once and, when data is enabled,
 * starts a PAYMENT_DUE GET. The receiver writes a successful reply into the database and calls
 * bindPaymentDetails, which always reads back from the database rather than from the reply.
 * Credential errors close the screen, and MyApp's fallback flag closes it when the user is no
 * longer signed in.
 */
package com.pelriza.FreedomApp.Activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.pelriza.FreedomApp.DatabaseHelper;
import com.pelriza.FreedomApp.Model.PaymentDue;
import com.pelriza.FreedomApp.MyApp;
import com.pelriza.FreedomApp.R;
import com.pelriza.FreedomApp.RestTask;
import com.pelriza.FreedomApp.Utils;

import java.text.SimpleDateFormat;

import org.json.JSONException;
import org.json.JSONObject;

public class PaymentDetailsActivity extends AppCompatActivity {
    /**
     * Used both for the RestTask and for the receiver's filter, so replies meant for other screens
     * are ignored.
     */
    private static final String INTENT_ACTION = "com.pelriza.FreedomApp.Activities.PaymentDetailsActivity";

    private MyApp app;
    private DatabaseHelper db;
	private RestTask paymentTask;

	private TextView tvAmount;
    private TextView tvOutstanding;

	private TextView lblTotalCost;
    private TextView tvTotalCost;

	private TextView lblAmountPaid;
    private TextView tvAmountPaid;

	private TextView lblDateDue;
    private TextView tvDateDue;

	private TextView tvPaymentDetailsNote;

    private Button btnMakePayment;


	// receives the broadcast from the REST task
	private BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String function = intent.getStringExtra("RESTCALL_FUNCTION");
			String response = intent.getStringExtra("RESTCALL_RESPONSE");
            int statusCode = intent.getIntExtra("RESTCALL_STATUSCODE", 0);

			Log.d("Freedom", "REST response PaymentDetailsActivity received " + response);

            // The general status-based update comes first; each case below then sets online state
            // explicitly.
            app.setOnlineByStatusCode(statusCode);

			if (function.equals("PAYMENT_DUE")) {
				switch (statusCode) {
					case 200:
				        try {
				            app.setOnline(true);

				            // A JSON parse failure is only logged, and the screen keeps showing
				            // what the database already held.
				            JSONObject json = new JSONObject(response);
				            PaymentDue paymentDue = new PaymentDue(json);

							// put the data into the database
					        db.InsertOrUpdatePaymentDue(paymentDue);

					        bindPaymentDetails();
				        }
				        catch (JSONException ex) {
				            Log.e("Freedom", ex.toString());
				        }
						break;
					// Both 401 and 404 are treated as expired credentials, and the screen closes.
					case 401:
					case 404:
						app.setOnline(true);
						Toast.makeText(getApplicationContext(), "Your login credentials have expired", Toast.LENGTH_SHORT).show();
						finish();
						break;
					default:
						app.setOnline(false);
						break;
				}
			}
		}
	};


	@Override
	protected void onCreate(Bundle savedInstanceState) {
   		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_paymentdetails);
		setTitle("Payments Due");

		app = ((MyApp)getApplication());

		// User id 0 means logged out, so the screen closes before any view or database access.
		if (app.getUserId() == 0) {
			app.setFallbackToLogin(true);
		}

		if (app.isFallbackToLogin()) {
			this.finish();
			return;
		}

		db = app.getDb();

		tvAmount = (TextView)findViewById(R.id.tvAmount);
        tvOutstanding = (TextView)findViewById(R.id.tvOutstanding);

		lblTotalCost = (TextView)findViewById(R.id.lblTotalCost);
		tvTotalCost = (TextView)findViewById(R.id.tvTotalCost);

		lblAmountPaid = (TextView)findViewById(R.id.lblAmountPaid);
		tvAmountPaid = (TextView)findViewById(R.id.tvAmountPaid);

		lblDateDue = (TextView)findViewById(R.id.lblDateDue);
		tvDateDue = (TextView)findViewById(R.id.tvDateDue);

		tvPaymentDetailsNote = (TextView)findViewById(R.id.tvPaymentDetailsNote);
        tvPaymentDetailsNote.setVisibility(View.GONE);

        btnMakePayment = (Button)findViewById(R.id.btnMakePayment);

		// aggressively display details from local database, REST call will update
		bindPaymentDetails();

		// fetch the payment due details from the server
		if (Utils.IsDataEnabled()) {
			paymentTask = new RestTask(PaymentDetailsActivity.this, INTENT_ACTION,"GET", "PAYMENT_DUE");
			// For user 42 and booking 7, the path is "User/42/" followed by the auth key, then
			// "/Booking/7/PaymentDue".
			String path = "User/" + app.getUserId() + "/" + app.getAuthKey() + "/Booking/" + app.getSelectedBooking().getBookingID() + "/PaymentDue";
			paymentTask.execute(path);
		}
		else {
			Log.d("Freedom", "offline");
			app.setOnline(false);
		}
	}


	@Override
	public void onResume() {
		Log.d("Freedom", "onResume");

		// Set by logout, so this screen closes as the stack unwinds towards login.
		if (app.isFallbackToLogin()) {
			this.finish();
		}

		super.onResume();
		LocalBroadcastManager.getInstance(this).registerReceiver(receiver, new IntentFilter(INTENT_ACTION));
	}

	@Override
	public void onPause() {
		Log.d("Freedom", "onPause");

		super.onPause();
		LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
	}


	private void bindPaymentDetails() {
		Log.d("Freedom", "bindPaymentDetails");

		Log.d("Freedom", "bookingID " + app.getSelectedBooking().getBookingID() + " slotID " + app.getSelectedSlotID());
		// The record is looked up by both booking id and selected slot, so a reply saved for
		// another slot would not show here.
		PaymentDue paymentDue = db.GetPaymentDueByBookingAndSlotID(app.getSelectedBooking().getBookingID(), app.getSelectedSlotID());
		// With no record stored, the screen shows £0.00 and hides every other figure and the
		// payment button.
		if (paymentDue == null) {
            tvTotalCost.setVisibility(View.GONE);
            lblTotalCost.setVisibility(View.GONE);

            tvAmountPaid.setVisibility(View.GONE);
            lblAmountPaid.setVisibility(View.GONE);

            tvDateDue.setVisibility(View.GONE);
            lblDateDue.setVisibility(View.GONE);

            btnMakePayment.setVisibility(View.GONE);

            tvAmount.setText("£0.00");
            tvOutstanding.setText("nothing owed");
		}
        else {
			// Nothing is owed when the amount is zero or negative, or when the balance is flagged
			// as paid, even if an amount remains.
			if (paymentDue.getAmountOwed() <= 0 || paymentDue.getBalancePaid() == 1) {
				tvTotalCost.setVisibility(View.VISIBLE);
				lblTotalCost.setVisibility(View.VISIBLE);

				tvAmountPaid.setVisibility(View.VISIBLE);
				lblAmountPaid.setVisibility(View.VISIBLE);

				tvDateDue.setVisibility(View.GONE);
				lblDateDue.setVisibility(View.GONE);

				btnMakePayment.setVisibility(View.VISIBLE);

				tvAmount.setText("£0.00");
				tvOutstanding.setText("nothing owed");
				tvTotalCost.setText(String.format("£%.2f", paymentDue.getTotalCost()));
				tvAmountPaid.setText(String.format("£%.2f", paymentDue.getAmountPaid()));
			}
			else {
				tvTotalCost.setVisibility(View.VISIBLE);
				lblTotalCost.setVisibility(View.VISIBLE);

				tvAmountPaid.setVisibility(View.VISIBLE);
				lblAmountPaid.setVisibility(View.VISIBLE);


				// "%.2f" rounds to two places, so an amount owed of 120.5 shows as "£120.50".
				tvAmount.setText(String.format("£%.2f", paymentDue.getAmountOwed()));
				tvOutstanding.setText("outstanding");
				tvTotalCost.setText(String.format("£%.2f", paymentDue.getTotalCost()));
				tvAmountPaid.setText(String.format("£%.2f", paymentDue.getAmountPaid()));

				// A due date is shown only for non-provisional bookings.
				if (paymentDue.getProvisionalPayment() == 0) {
					tvDateDue.setVisibility(View.VISIBLE);
					lblDateDue.setVisibility(View.VISIBLE);

					SimpleDateFormat format = new SimpleDateFormat("dd/MM/yyyy");
					tvDateDue.setText(format.format(paymentDue.getDueDate()));
				}
				else {
					// INVISIBLE rather than GONE keeps the space the date rows take up, so the
					// layout does not shift.
					tvDateDue.setVisibility(View.INVISIBLE);
					lblDateDue.setVisibility(View.INVISIBLE);
				}
			}

            // This block runs after both branches above, so its button visibility overrides the
            // one set in the nothing-owed branch.
            if (paymentDue.getProvisionalPayment() == 1 || paymentDue.getBalancePaid() == 1) {
                btnMakePayment.setVisibility(View.GONE);

				if (paymentDue.getProvisionalPayment() == 1) {
					tvPaymentDetailsNote.setText("This is a provisional booking. Once the booking is confirmed with our suppliers, you will be able to make payments");
				}
				// Set after the provisional text, so when both flags are 1 the balance-paid
				// message is the one shown.
				if (paymentDue.getBalancePaid() == 1) {
					tvPaymentDetailsNote.setText("You can no longer make payments as the balance has now been paid");
				}

				tvPaymentDetailsNote.setVisibility(View.VISIBLE);
            }
            else {
                btnMakePayment.setVisibility(View.VISIBLE);
                tvPaymentDetailsNote.setVisibility(View.GONE);
            }
        }
	}

    public void btnMakePayment_Click(View v) {
        // The booking id goes in the query, e.g. "goto=mp&bid=7" for booking 7.
        Utils.freedomWebsite(true, true, "goto=mp&bid=" + app.getSelectedBooking().getBookingID());
    }

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The up arrow acts like back, returning to the previous screen rather than starting a new
		// copy of the parent.
		if (item.getItemId() == android.R.id.home) {
			onBackPressed();
			return true;
		}

		return super.onOptionsItemSelected(item);
	}
}
