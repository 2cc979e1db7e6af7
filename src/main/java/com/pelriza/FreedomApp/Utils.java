/*
 * Static helpers shared across the app. They cover checking connectivity, converting between text
 * and bytes, and SHA-1 hex hashing. They also parse and write "/Date(milliseconds+offset)/"
 * strings, compute dates relative to now and flatten JSON into string maps. Others resolve content
 * URIs to image file paths, decode Base64 bitmaps, and start email, dialer and browser intents.
 * Many helpers catch their own exceptions and return a default (null, 0, the URI's own path, or an
 * empty or partly filled collection) instead of throwing, so callers have to check the result.
 * Several reach MyApp through its static accessors, so the application object must exist before
 * they are called.
 */
package com.pelriza.FreedomApp;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.provider.MediaStore;
import android.telephony.TelephonyManager;
import android.util.Base64;
import android.util.Log;
import android.view.View;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Utils {
    /**
     * Returns true when the active network is connected or connecting. A false result also marks
     * the app offline, but a true result never sets it back online.
     */
    public static boolean IsDataEnabled() {
        ConnectivityManager cm = (ConnectivityManager) MyApp.getAppContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        boolean isConnected = activeNetwork != null &&
                activeNetwork.isConnectedOrConnecting();

        if (!isConnected){
            MyApp.getInstance().setOnline(false);
        }

        return isConnected;
    }

    public static byte[] UTF8ToByteArray(String input) throws UnsupportedEncodingException {
        return input.getBytes("UTF-8");
    }

    public static String ByteArrayToUTF8(byte[] input) throws UnsupportedEncodingException {
        return new String(input, "UTF-8");
    }

    public static String ByteArrayToHexString(byte[] input) {
        StringBuilder sb = new StringBuilder();
        // Each byte becomes two uppercase hex digits, with negative bytes shown as their unsigned
        // value, so (byte)-1 gives "FF". A SHA-1 digest of 20 bytes gives 40 characters.
        for (byte b : input) sb.append(String.format("%02X", b));
        return sb.toString();
    }

    /**
     * Returns null if encoding or hashing throws, since the exception is swallowed.
     */
    public static String SHA1HashStringForUTF8String(String value) {
        String result = null;
        try {
            byte[] bytes = UTF8ToByteArray(value);
            MessageDigest md = MessageDigest.getInstance("SHA-1");
            byte[] digest = md.digest(bytes);
            result = ByteArrayToHexString(digest);
        } catch (Exception ex) {
        }

        return result;
    }

    public static Date WCFJSONToDate(String WCFJSONDate) {
        // /Date(-1741330767890+0100)/
        Long i = Long.valueOf(WCFJSONDate.substring(WCFJSONDate.indexOf("(") + 1, WCFJSONDate.indexOf(")") - 5));
        return new Date(i);
    }

    /**
     * Always writes a +0000 offset after the epoch milliseconds, so WCFJSONToDate gives back the
     * same instant.
     */
    public static String DateToWCFJSON(Date date) {
        // /Date(-1741330767890+0100)/
        return "/Date(" + date.getTime() + "+0000)/";
    }

    public static String DateToLocalString(Date date) {
        SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
        return sdf.format(date);
    }

    /**
     * Ten years before now is used as a starting point older than any real sync time.
     */
    public static Date DefaultSyncedDate() {
        Calendar cal = GregorianCalendar.getInstance();
        cal.add(Calendar.YEAR, -10);
        return new Date(cal.getTimeInMillis());
    }

    public static Date Today() {
        return GregorianCalendar.getInstance().getTime();
    }

    /**
     * This is exactly 24 hours back from the current moment in the calendar's time zone, not the
     * start of the previous day.
     */
    public static Date Yesterday() {
        Calendar cal = GregorianCalendar.getInstance();
        cal.add(Calendar.DATE, -1);
        return cal.getTime();
    }

    public static Date OneMonthAgo() {
        Calendar cal = GregorianCalendar.getInstance();
        cal.add(Calendar.MONTH, -1);
        return cal.getTime();
    }




    /**
     * On a parse error the error is logged and the map is returned with whatever keys were read
     * before the failure, which may be none. Every value is read through getString, so the map
     * holds strings only.
     */
    public static HashMap<String,String> JSONStringToHashMap(String json) {
        HashMap<String,String> kvPairs = new HashMap<String, String>();
        try {
            JSONObject jObject = new JSONObject(json);
            Iterator<?> keys = jObject.keys();

            while( keys.hasNext() ){
                String key = (String)keys.next();
                String value = jObject.getString(key);
                kvPairs.put(key, value);
            }

        } catch (JSONException e) {
            Log.e("Freedom", e.toString());
        }

        return kvPairs;
    }

    /**
     * Each array element must be an object. If one fails, the list keeps only the maps completed
     * before it.
     */
    public static List<HashMap<String,String>> JSONStringToListOfHashMap(String json) {
        List<HashMap<String,String>> ls = new ArrayList<HashMap<String, String>>();
        try {
            JSONArray jArray = new JSONArray(json);
            for (int i = 0; i < jArray.length(); i++) {
                HashMap<String,String> kvPairs = new HashMap<String, String>();
                JSONObject jObject = jArray.getJSONObject(i);
                Iterator<?> keys = jObject.keys();

                while( keys.hasNext() ){
                    String key = (String)keys.next();
                    String value = jObject.getString(key);
                    kvPairs.put(key, value);
                }
                ls.add(kvPairs);
            }

        } catch (JSONException e) {
            Log.e("Freedom", e.toString());
        }

        return ls;
    }

    /**
     * Looks up the URI once and keeps the text after the last ':' in the first column of the first
     * row as an image id. It then reads that image's DATA column from the external images table.
     * Any failure leaves the result as the URI's own path.
     */
    public static String getRealPathFromURI(Uri contentUri, Context context) {
        String path = contentUri.getPath(); //Safer default than null
        Cursor cursor = null;

        try {
            cursor = context.getContentResolver().query(contentUri, null, null, null, null);
            cursor.moveToFirst();
            String document_id = cursor.getString(0);
            document_id = document_id.substring(document_id.lastIndexOf(":")+1);
            cursor.close();

            cursor = context.getContentResolver().query(
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null, MediaStore.Images.Media._ID + " = ? ", new String[]{document_id}, null);
            cursor.moveToFirst();
            path = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA));
            cursor.close();
        } catch (Exception ex) {
            //silently fail
            if (cursor != null) cursor.close();
        }

        return path;
    }

    /**
     * Returns null when the Base64 is invalid, and also when the bytes are not an image that
     * BitmapFactory can decode.
     */
    public static Bitmap base64StringToBitmap(String base64ImageString) {
        Bitmap result = null;
        try {
            byte[] decodedString = Base64.decode(base64ImageString, Base64.DEFAULT);
            result = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
        } catch (Exception ex) {
            Log.e("Freedom", "error decoding base64 into bitmap " + ex.toString());
        }

        return result;
    }

    public static void sendMail(Context ctx, String emailAddress, String subject, String message) {
        Log.d("Freedom", "emailing " + emailAddress);

        Intent i = new Intent(Intent.ACTION_SEND);
        i.setType("message/rfc822");
        i.putExtra(Intent.EXTRA_EMAIL, new String[]{emailAddress});
        i.putExtra(Intent.EXTRA_SUBJECT, subject);
        i.putExtra(Intent.EXTRA_TEXT, message);
        // The chooser has an empty title and lets the user pick which mail app handles the
        // message.
        ctx.startActivity(Intent.createChooser(i, ""));
    }

    public static void callPhone(Context ctx, String phoneNumber) {
        Log.d("Freedom", "calling " + phoneNumber);

        // ACTION_DIAL only opens the dialer with the number filled in; the user still has to start
        // the call.
        Intent call = new Intent(Intent.ACTION_DIAL);
        call.setData(Uri.parse("tel:" + phoneNumber));
        ctx.startActivity(call);
    }

    /**
     * Returns null if the telephony lookup throws.
     */
    public static String getMyPhoneNumber(Context ctx) {
        String result = null;
        try {
            TelephonyManager tMgr = (TelephonyManager) ctx.getSystemService(ctx.TELEPHONY_SERVICE);
            result = tMgr.getLine1Number();
        } catch (Exception ex) {
            Log.e("Freedom", "unable to get phone number");
        }

        return result;
    }

    /**
     * Returns 0 when the package info cannot be read.
     */
    public static int getAppVersionNumber(Context ctx) {
        int version = 0;

        try {
            PackageManager manager = ctx.getPackageManager();
            PackageInfo info = manager.getPackageInfo(ctx.getPackageName(), 0);
            version = info.versionCode;
        } catch (Exception ex) {
        }

        return version;
    }

    /**
     * setBackgroundResource can replace the view's padding with the drawable's own padding, so the
     * four values are saved first and restored afterwards.
     */
    public static void updateBackgroundResourceKeepPadding(View v, int resId) {
        int pb = v.getPaddingBottom();
        int pt = v.getPaddingTop();
        int pr = v.getPaddingRight();
        int pl = v.getPaddingLeft();

        v.setBackgroundResource(resId);

        v.setPadding(pl, pt, pr, pb);
    }

    /**
     * furtherQueryString must not be null, and it is appended without encoding, so it must already
     * be a valid query fragment. With autoLogin, the stored login reference and email are added
     * only when withRef is true and both are non-empty. The reference is fully encoded and the
     * email keeps '@' as is. Otherwise the extra query starts the query string after '?'.
     */
    public static void freedomWebsite(boolean autoLogin, boolean withRef, String furtherQueryString) {
        String url = "";
        if (autoLogin) {
            String email = MyApp.getInstance().getSharedPref().getString("UserEmail", "");
            String ref = MyApp.getInstance().getSharedPref().getString("UserAutoLoginPassword", "");
            url = "https://login.travel-portal.example/";
            if (withRef && !email.equals("") && !ref.equals("")) {
                url = url + "?loginref=" + Uri.encode(ref) + "&account=" + Uri.encode(email, "@");
                if (!furtherQueryString.equals(""))
                    url = url + "&" + furtherQueryString;
            } else {
                //send to login page
                if (!furtherQueryString.equals(""))
                    url = url + "?" + furtherQueryString;
            }
        } else {
            //send to website as guest
            url = MyApp.getInstance().getString(R.string.freedom_website);
            if (!furtherQueryString.equals(""))
                url = url + "?" + furtherQueryString;
        }


        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // The intent is started from the application context rather than an Activity, so
        // FLAG_ACTIVITY_NEW_TASK is required.
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        MyApp.getAppContext().startActivity(i);
    }

    /**
     * Opens the site with automatic login and the stored reference, and adds no extra query.
     */
    public static void freedomWebsite() {
        freedomWebsite(true, true, "");
    }
}
