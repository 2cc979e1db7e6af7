/*
 * Fills list rows for booking participants with a name, profile picture and markers. A participant
 * with a user and a positive user ID is drawn as a filled slot: blue text, a chevron, a
 * group-leader label when they made the selected booking, and a star when their special-person
 * value is positive. Any other participant is drawn as a greyed-out empty slot. Both branches set
 * every view, so recycled rows do not keep the previous item's look.
 */
package com.pelriza.FreedomApp.Adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v4.content.res.ResourcesCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelriza.FreedomApp.Model.BookingParticipant;
import com.pelriza.FreedomApp.MyApp;
import com.pelriza.FreedomApp.R;

import java.util.List;

public class AttendeeRowAdapter extends BaseAdapter {

    private Context context;
    private List<BookingParticipant> data;
    private LayoutInflater inflater = null;

    public AttendeeRowAdapter (Context context, List<BookingParticipant> data) {

        this.context = context;
        this.data = data;
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public int getCount() {
        return this.data.size();
    }

    public Object getItem(int i) {
        return this.data.get(i);
    }

    public long getItemId(int i) {
        // The position doubles as the row ID.
        return i;
    }

    public View getView(int position, View convertView, ViewGroup parent) {

        View rowView = convertView;

        if (rowView == null) {
            rowView = inflater.inflate(R.layout.row_attendee, null);
        }

        TextView fullName = (TextView) rowView.findViewById(R.id.tvAttendeeName);
        // The shown name is the participant's toString.
        fullName.setText(data.get(position).toString());
        TextView groupLeader = (TextView) rowView.findViewById(R.id.tvAttendeeGroupLeader);
        ImageView profilePicImage = (ImageView) rowView.findViewById(R.id.imgAttProfilePic);
        ImageView chevron = (ImageView) rowView.findViewById(R.id.imgAttChevron);
        ImageView imgAttendeeStar = (ImageView) rowView.findViewById(R.id.imgAttendeeStar);

        BookingParticipant bp = data.get(position);
        // The picture is decoded from raw bytes on every bind; without a user or a picture the
        // default image is stretched with FIT_XY rather than cropped.
        if (bp.getUser() != null && bp.getUser().getProfilePic() != null) {
            byte[] tempPic = bp.getUser().getProfilePic().getImageRawData();
            Bitmap bmp = BitmapFactory.decodeByteArray(tempPic, 0, tempPic.length);
            profilePicImage.setImageBitmap(bmp);
            profilePicImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
        } else {
            profilePicImage.setImageDrawable(ResourcesCompat.getDrawable(context.getResources(), R.drawable.unknown_user, null));
            profilePicImage.setScaleType(ImageView.ScaleType.FIT_XY);
        }

        if (bp.getUser() != null && bp.getUserID() > 0) {
            // non-empty slot so we make it colourful
            chevron.setVisibility(View.VISIBLE);
            fullName.setTextColor(context.getResources().getColor(R.color.freedomBlue));
            // Compared with the booker of the booking currently selected in the app object, so the
            // label follows that selection.
            if (((MyApp) context.getApplicationContext()).getSelectedBooking().getBookedByUserID() == bp.getUserID()) {
                groupLeader.setVisibility(View.VISIBLE);
            } else {
                groupLeader.setVisibility(View.GONE);
            }
            if (bp.getSpecialPerson() > 0) {
                imgAttendeeStar.setVisibility(View.VISIBLE);
            } else {
                imgAttendeeStar.setVisibility(View.GONE);
            }
        } else {
            // slot without a user, shown greyed out
            chevron.setVisibility(View.GONE);
            fullName.setTextColor(context.getResources().getColor(R.color.colorGreyedOut));
            groupLeader.setVisibility(View.GONE);
            imgAttendeeStar.setVisibility(View.GONE);
        }
        return rowView;
    }
}
