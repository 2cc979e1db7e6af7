/*
 * Holds a named image within a picture class, stored as both Base64 text and raw bytes that the
 * setters keep in step. It is built either locally or from JSON and has no serialiser back.
 * isEmpty reports whether any image bytes are present.
 */
package com.pelriza.FreedomApp.Model;

import android.util.Base64;
import android.util.Log;

import com.pelriza.FreedomApp.Utils;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class SquarePic {
    String picClass;
    String picName;
    String imageBase64String;
    byte[] imageRawData;
    Date syncedDate;

    public String getPicClass() {
        return picClass;
    }

    public void setPicClass(String picClass) {
        this.picClass = picClass;
    }

    public String getPicName() {
        return picName;
    }

    public void setPicName(String picName) {
        this.picName = picName;
    }

    public String getImageBase64String(){
        return imageBase64String;
    }

    public void setImageBase64String(String value){
        imageBase64String = value;
        imageRawData = Base64.decode(value, Base64.DEFAULT);
    }

    public byte[] getImageRawData(){
        return imageRawData;
    }

    public void setImageRawData(byte[] value){
        imageRawData = value;
        imageBase64String = Base64.encodeToString(value, Base64.DEFAULT);
    }

    public Date getSyncedDate() {
        return syncedDate;
    }

    public void setSyncedDate(Date syncedDate) {
        this.syncedDate = syncedDate;
    }

    public boolean isEmpty ()
    {
        // A picture built with the no-argument constructor has null bytes and so counts as empty,
        // as does one decoded from an empty string.
        if (imageRawData == null || imageRawData.length == 0)
            return true;
        else
            return false;
    }

    public SquarePic() {
        // Unlike the other models there is no upload flag; only the synced date is set.
        syncedDate = Utils.DefaultSyncedDate();
    }

    public SquarePic(JSONObject JO) {
        try {
            picClass = JO.getString("PicClass");
            picName = JO.getString("PicName");
            // Decodes the image at parse time. A decode failure throws IllegalArgumentException,
            // which the JSONException catch does not stop.
            setImageBase64String(JO.getString("ImageBase64String"));
            syncedDate = new Date();
        }
        catch (JSONException e) {
            Log.e("Freedom", e.toString());
        }
    }
}
