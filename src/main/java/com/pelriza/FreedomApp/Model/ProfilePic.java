/*
 * Holds a user's profile image and keeps a Base64 text copy and a raw byte copy in step, so either
 * can be read. The image moves to and from the REST service's JSON as Base64. Pictures built with
 * the no-argument constructor are flagged for upload; parsed ones are flagged as unchanged and
 * stamped with the parse time.
 */
package com.pelriza.FreedomApp.Model;

import android.util.Base64;
import android.util.Log;

import com.pelriza.FreedomApp.Utils;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class ProfilePic {
    int userID;
    String imageBase64String;
    byte[] imageRawData;
    Date syncedDate;
    int needsUploading;

    public int getUserID() {
        return userID;
    }

    public void setUserID(int userID) {
        this.userID = userID;
    }

    public String getImageBase64String(){
        return imageBase64String;
    }

    public void setImageBase64String(String value){
        imageBase64String = value;
        // Decoding on every set keeps the byte copy matching the text. Badly padded Base64 makes
        // Base64.decode throw IllegalArgumentException, which the JSON constructor does not catch.
        imageRawData = Base64.decode(value, Base64.DEFAULT);
    }

    public byte[] getImageRawData(){
        return imageRawData;
    }

    public void setImageRawData(byte[] value){
        imageRawData = value;
        // The DEFAULT flags wrap the encoded text into lines, so the stored string can contain
        // line breaks.
        imageBase64String = Base64.encodeToString(value, Base64.DEFAULT);
    }

    public Date getSyncedDate() {
        return syncedDate;
    }

    public void setSyncedDate(Date syncedDate) {
        this.syncedDate = syncedDate;
    }

    public int getNeedsUploading() {
        return needsUploading;
    }

    public void setNeedsUploading(int needsUploading) {
        this.needsUploading = needsUploading;
    }

    /**
     * Both image copies stay null until one of the image setters is called.
     */
    public ProfilePic() {
        syncedDate = Utils.DefaultSyncedDate();
        needsUploading = 1;
    }

    public ProfilePic(JSONObject JO) {
        try {
            userID = JO.getInt("UserID");
            // Goes through the setter so the raw bytes are decoded at parse time as well.
            setImageBase64String(JO.getString("ImageBase64String"));
            syncedDate = new Date();
            needsUploading = 0;
        }
        catch (JSONException e) {
            Log.e("Freedom", e.toString());
        }
    }

    public JSONObject toRestJSON() {
        JSONObject JO = new JSONObject();
        try {
            JO.put("UserID", getUserID());
            JO.put("ImageBase64String", getImageBase64String());
            return JO;
        }
        catch (JSONException e) {
            Log.e("Freedom", e.toString());
            return null;
        }
    }
}
