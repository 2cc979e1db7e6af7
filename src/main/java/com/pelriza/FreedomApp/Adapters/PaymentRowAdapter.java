/*
 * Feeds a list view with one row per PaymentDue, showing whose place the row is and how much is
 * still owed, with a button that opens the payment details screen. getView reuses a recycled row
 * view when one is given and fills the name and owed text from the item at that position. A button
 * tap stores the item's slot ID on the shared MyApp instance and then starts
 * PaymentDetailsActivity; the intent itself carries no extras.
 */
package com.pelriza.FreedomApp.Adapters;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.TextView;

import com.pelriza.FreedomApp.Activities.PaymentDetailsActivity;
import com.pelriza.FreedomApp.Model.PaymentDue;
import com.pelriza.FreedomApp.MyApp;
import com.pelriza.FreedomApp.R;

import java.util.List;

public class PaymentRowAdapter extends BaseAdapter {
	private Context context;
	private List<PaymentDue> data;
	private LayoutInflater inflater = null;
	
	public PaymentRowAdapter(Context context, List<PaymentDue> data) {
		this.context = context;
		this.data = data;
		
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public int getCount() {
		return data.size();
	}

	@Override
	public Object getItem(int position) {
		return data.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the ID, so IDs only stay stable while the list is unchanged.
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		final View vi;
		if (convertView == null) {
			vi = inflater.inflate(R.layout.row_paymentdue, null);
		} else {
			vi = convertView;
		} 
		
		TextView tvName = (TextView)vi.findViewById(R.id.tvPaymentDueName);
		TextView tvOwed = (TextView)vi.findViewById(R.id.tvPaymentOwes);
		ImageButton btnMore = (ImageButton)vi.findViewById(R.id.btnPaymentDueMoreDetails);
		
		final PaymentDue pd = data.get(position);
		// Only rows with a user ID above zero show the item's own text; zero or below shows the
		// placeholder tba.
		if (pd.getUserID() > 0) {
			tvName.setText(data.get(position).toString());
		} else {
			tvName.setText("tba");
		}

        // An unassigned row whose balance is paid shows no amount. Otherwise anything under a
        // penny counts as settled: 0.004 shows Paid in full in green, while 12.5 shows £12.50 owed
        // in dark grey.
        if (pd.getUserID() == 0 && pd.getBalancePaid() == 1) {
            tvOwed.setText("");
        } else if (pd.getAmountOwed() < 0.01) {
            tvOwed.setText("Paid in full");
            tvOwed.setTextColor(MyApp.getAppContext().getResources().getColor(R.color.colorGreen));
        } else {
            tvOwed.setText(String.format("\u00a3%.2f", pd.getAmountOwed())  + " owed");
            tvOwed.setTextColor(MyApp.getAppContext().getResources().getColor(R.color.colorDarkGrey));
        }
		
		btnMore.setOnClickListener(new View.OnClickListener() { 
			public void onClick(View v) {
				MyApp.getInstance().setSelectedSlotID(pd.getSlotID());
				Intent intent = new Intent(context, PaymentDetailsActivity.class);
				context.startActivity(intent);
			}
        });
		
		return vi;
	}
}
