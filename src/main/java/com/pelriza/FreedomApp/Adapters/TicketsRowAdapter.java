/*
 * Feeds a list view with one row per booked activity, showing the activity name and adding a day
 * heading whenever the assigned day differs from the row before. The headings are only right if
 * the list is ordered by assigned day. Each activity's start date must already be set, because the
 * heading formats getStartDate().
 */
package com.pelriza.FreedomApp.Adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelriza.FreedomApp.Model.BookingActivity;
import com.pelriza.FreedomApp.Model.BookingParticipantActivity;
import com.pelriza.FreedomApp.R;

import java.text.SimpleDateFormat;
import java.util.List;

public class TicketsRowAdapter extends BaseAdapter {
	private Context context;
	private List<BookingParticipantActivity> data;
	private LayoutInflater inflater = null;
	
	public TicketsRowAdapter(Context context, List<BookingParticipantActivity> data) {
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
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final View vi;
		if (convertView == null) {
			vi = inflater.inflate(R.layout.row_ticket, null);
		} else {
			vi = convertView;
		} 
		
		TextView tvDay = (TextView)vi.findViewById(R.id.tvTicketsDay);
		TextView tvTitle = (TextView)vi.findViewById(R.id.tvTicketTitle);
		ImageView image = (ImageView)vi.findViewById(R.id.imgTicketPic);
		
		BookingParticipantActivity bpa = data.get(position);
		SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
		BookingActivity ba = bpa.getBookingActivity();
		
		// The first row always gets a heading, and later rows compare with the row before them, so
		// days 1, 1, 2 give headings on rows 0 and 2 only.
		if (position == 0){
			tvDay.setVisibility(View.VISIBLE);
			tvDay.setText("Day " + ba.getAssignedDay() + " : " + sdf.format(ba.getStartDate()));
		} else {
			BookingParticipantActivity bpaPrev = data.get(position - 1);
			BookingActivity baPrev = bpaPrev.getBookingActivity();
			if (ba.getAssignedDay() != baPrev.getAssignedDay()) {
				tvDay.setVisibility(View.VISIBLE);
				tvDay.setText("Day " + ba.getAssignedDay() + " : " + sdf.format(ba.getStartDate()));
			} else {
				// The heading has to be hidden here because a recycled row may still show one from
				// its previous position.
				tvDay.setVisibility(View.GONE);
			}
		}

		tvTitle.setText(bpa.getBookingActivity().getActivityName());
		
		return vi;
	}
}
