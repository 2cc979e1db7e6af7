package com.pelriza.FreedomApp.Model;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The server's verdict on this app's version: 0 current, 1 a newer version exists, 2 this one is
 * too old to use.
 */
public class VersionCheck {
    int checkResult;
    String checkMessage;

    public int getCheckResult() {
        return checkResult;
    }

    public String getCheckMessage() {
        return checkMessage;
    }

    public VersionCheck(JSONObject JO) {
        try {
            checkResult = JO.getInt("CheckResult");
            checkMessage = JO.getString("CheckMessage");
        }
        catch (JSONException e) {
            Log.e("Freedom", e.toString());
        }
    }
}
