/*
 * Feeds a ListView one row per User in the given list, showing the user's full name and either
 * their stored picture, decoded from raw bytes, or a bundled placeholder image. A row handed back
 * through convertView is reused rather than inflated again. Each call therefore resets both the
 * text and the image of the row it fills.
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

import com.pelriza.FreedomApp.Model.User;
import com.pelriza.FreedomApp.R;

import java.util.List;

/**
 * Lists the users in a booking's chat, each with their picture or the unknown user placeholder.
 */
public class ChatWhoRowAdapter extends BaseAdapter {

    private Context context;
    private List<User> data;
    private LayoutInflater inflater;

    public ChatWhoRowAdapter(Context context, List<User> data) {

        this.context = context;
        this.data = data;
        // The inflater is fetched once here and reused for every new row that getView has to
        // build.
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public int getCount() {
        return this.data.size();
    }

    public Object getItem(int i) {
        return this.data.get(i);
    }

    public long getItemId(int i) {
        // The position doubles as the id, so ids follow list order and change whenever the list is
        // reordered.
        return i;
    }

    public View getView(int position, View convertView, ViewGroup parent) {

        View rowView = convertView;

        if (rowView == null) {
            // Inflated with no parent, so the root's layout params in the row layout are not
            // resolved against the ListView.
            rowView = inflater.inflate(R.layout.row_chat_who, null);
        }

        TextView fullName = (TextView) rowView.findViewById(R.id.tvChatWhoName);
        ImageView profilePicImage = (ImageView) rowView.findViewById(R.id.imgChatWhoPic);

        User user = data.get(position);
        fullName.setText(user.getFullName());
        // The placeholder branch also replaces any picture left on a recycled row.
        if (user.getProfilePic() != null) {
            byte[] tempPic = user.getProfilePic().getImageRawData();
            // The whole stored array is decoded on every call, with nothing cached between rows or
            // redraws.
            Bitmap bmp = BitmapFactory.decodeByteArray(tempPic, 0, tempPic.length);
            profilePicImage.setImageBitmap(bmp);
            // Real pictures are cropped to fill the view, while the placeholder below is stretched
            // to fit it.
            profilePicImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
        } else {
            profilePicImage.setImageDrawable(ResourcesCompat.getDrawable(context.getResources(), R.drawable.unknown_user, null));
            profilePicImage.setScaleType(ImageView.ScaleType.FIT_XY);
        }
        return rowView;
    }
}
