/*
 * Fills chat rows. A message with user ID 0 is drawn with the logo, the special bubble and a fixed
 * sender label. Every other message gets the sender's name and profile picture, or defaults when
 * these are missing, in the normal bubble. Both branches set the picture, the bubble and the
 * sender text, so recycled rows do not keep the previous message's look.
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
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelriza.FreedomApp.Model.Chat;
import com.pelriza.FreedomApp.R;
import com.pelriza.FreedomApp.Utils;

import java.util.List;

public class ChatRowAdapter extends BaseAdapter {

    private Context context;
    private List<Chat> data;
    private LayoutInflater inflater = null;

    public ChatRowAdapter (Context context, List<Chat> data) {

        this.context = context;
        this.data = data;
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return this.data.size();
    }

    @Override
    public Object getItem(int i) {
        return this.data.get(i);
    }

    @Override
    public long getItemId(int i) {
        // The position doubles as the row ID.
        return i;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View rowView = convertView;

        if (rowView == null) {
            rowView = inflater.inflate(R.layout.row_chat, null);
        }

        RelativeLayout chatArea = (RelativeLayout) rowView.findViewById(R.id.rlChatBubble);
        TextView chatWho = (TextView) rowView.findViewById(R.id.tvChatWho);
        TextView chatMessage = (TextView) rowView.findViewById(R.id.tvChatMessage);
        ImageView chatPic = (ImageView) rowView.findViewById(R.id.imgChatPic);

        Chat chat = data.get(position);
        // User ID 0 takes the special branch even if a user object is attached.
        if (chat.getUserID() == 0) {
            chatPic.setImageDrawable(ResourcesCompat.getDrawable(context.getResources(), R.drawable.do_logo, null));
            chatPic.setScaleType(ImageView.ScaleType.FIT_XY);
            Utils.updateBackgroundResourceKeepPadding(chatArea, R.drawable.chat_bubble_special);
            chatWho.setText("Freedom:");
        } else {
            if (chat.getUser()!=null) {
                chatWho.setText(chat.getUser().getFullName() + ":");
                if (chat.getUser().getProfilePic() != null) {
                    byte[] tempPic = chat.getUser().getProfilePic().getImageRawData();
                    // The picture bytes are decoded again on each bind.
                    Bitmap bmp = BitmapFactory.decodeByteArray(tempPic, 0, tempPic.length);
                    chatPic.setImageBitmap(bmp);
                    chatPic.setScaleType(ImageView.ScaleType.CENTER_CROP);
                } else {
                    // clear any picture left over from a recycled row
                    chatPic.setImageDrawable(ResourcesCompat.getDrawable(context.getResources(), R.drawable.unknown_user, null));
                    chatPic.setScaleType(ImageView.ScaleType.FIT_XY);
                }
            } else {
                // Without a user object the sender label is blanked rather than left over from a
                // recycled row.
                chatWho.setText("");
                chatPic.setImageDrawable(ResourcesCompat.getDrawable(context.getResources(), R.drawable.unknown_user, null));
                chatPic.setScaleType(ImageView.ScaleType.FIT_XY);
            }
            Utils.updateBackgroundResourceKeepPadding(chatArea, R.drawable.chat_bubble);
        }

        // The message text is the chat's toString.
        chatMessage.setText(data.get(position).toString());
        return rowView;
    }

}
