/*
 * Represents one chat message posted on a booking and converts it to and from the REST service's
 * JSON, passing dates through the Utils WCF date helpers in both directions. Locally written
 * messages start flagged for upload and stamped with the current time. Messages parsed from the
 * server are flagged as already uploaded.
 */
package com.pelriza.FreedomApp.Model;

import android.util.Log;

import com.pelriza.FreedomApp.Utils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Chat implements Serializable {
    /**
     * Neither read from nor written to JSON, so it exists only on the device.
     */
    int localChatID;
    int chatID;
    int bookingID;
    int userID;
    Date postDate;
    String message;
    int needsUploading;
    /**
     * Not filled by either constructor.
     */
    User user;

    public int getLocalChatID() {
        return localChatID;
    }

    public void setLocalChatID(int localChatID) {
        this.localChatID = localChatID;
    }

    public int getChatID() {
        return chatID;
    }

    public void setChatID(int chatID) {
        this.chatID = chatID;
    }

    public int getBookingID() {
        return bookingID;
    }

    public void setBookingID(int bookingID) {
        this.bookingID = bookingID;
    }

    public int getUserID() {
        return userID;
    }

    public void setUserID(int userID) {
        this.userID = userID;
    }

    public Date getPostDate() {
        return postDate;
    }

    public void setPostDate(Date postDate) {
        this.postDate = postDate;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public int getNeedsUploading() {
        return needsUploading;
    }

    public void setNeedsUploading(int needsUploading) {
        this.needsUploading = needsUploading;
    }

    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }

    public Chat() {
        // The post time is the moment the object is created, not when it is uploaded.
        postDate = new Date();
        needsUploading = 1;
    }

    public Chat(JSONObject JO) {
        // If any key is missing, the catch only logs and later fields keep their defaults; for
        // example, a missing PostDate key leaves postDate null and needsUploading 0.
        try {
            chatID = JO.getInt("ChatID");
                bookingID = JO.getInt("BookingID");
            userID = JO.getInt("UserID");
            message = JO.getString("Message");
            postDate = Utils.WCFJSONToDate(JO.getString("PostDate"));
            needsUploading = 0;
        }
        catch (JSONException e) {
            Log.e("Freedom", e.toString());
        }
    }

    public static List<Chat> GetChatListFromJSONArray (JSONArray JA) {
        List<Chat> result = new ArrayList<Chat>();
        try {
            // Stops at the first index that is not an object and returns the messages gathered
            // before it.
            for (int i = 0; i < JA.length(); i++) {
                JSONObject b = JA.getJSONObject(i);
                Chat chat = new Chat(b);
                result.add(chat);
            }
        } catch (JSONException e) {
            Log.e("Freedom", e.toString());
        }
        return result;
    }

    public JSONObject toRestJSON() {
        JSONObject JO = new JSONObject();
        try {
            // localChatID, needsUploading and user are not sent. A message built with the
            // no-argument constructor goes out with chatID 0 unless it was set.
            JO.put("ChatID", getChatID());
            JO.put("UserID", getUserID());
            JO.put("BookingID", getBookingID());
            JO.put("Message", getMessage());
            JO.put("PostDate", Utils.DateToWCFJSON(getPostDate()));
            return JO;
        }
        catch (JSONException e) {
            Log.e("Freedom", e.toString());
            return null;
        }
    }

    @Override
    public String toString () {
        // Returns null when no message was set, as on a fresh object.
        return getMessage();
    }
}
