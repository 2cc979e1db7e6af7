/*
 * Makes one HTTP call to the configured REST base URL on an AsyncTask worker thread and reports
 * the outcome as a local broadcast. A constructor fixes the broadcast action, HTTP method, a
 * call-function label and an optional JSON body, and execute then supplies the path.
 * doInBackground sends the request, reads the whole body as a string and sets MyApp's online flag
 * from success or failure. onPostExecute runs back on the main thread and packs the label, status
 * code and body into an Intent with the given action. Bodies over 50000 characters are passed
 * through MyApp's temp data instead of the Intent.
 */
package com.pelriza.FreedomApp;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.google.firebase.iid.FirebaseInstanceId;

import java.io.BufferedInputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.Scanner;

import org.json.JSONObject;

public class RestTask extends AsyncTask<String,Void,String> {

    private Context _context;
    private String _action;
    private String _method;
    private String _callFunction;
    private JSONObject _postData;
    private int _connectionTimeout;
    private int _readTimeout;
    /**
     * Stays 0 unless getResponseCode returns, so a broadcast status of 0 means no HTTP status was
     * read. An error status such as 404 is still kept here, even though the body read then fails
     * and the response is null.
     */
    private int _statusCode;

    /**
     * The timeouts come from integer resources and are passed to HttpURLConnection as
     * milliseconds. The method is upper-cased so that "post" still takes the POST branch.
     */
    public RestTask(Context context, String action, String method, String callFunction, JSONObject postData) {

        this._context = context;
        this._action = action;
        this._method = method.toUpperCase();
        this._callFunction = callFunction;
        this._postData = postData;
        this._connectionTimeout = context.getResources().getInteger(R.integer.connection_timeout);
        this._readTimeout = context.getResources().getInteger(R.integer.read_timeout);
        this._statusCode = 0;
    }

    public RestTask(Context context, String action, String method, String callFunction, HashMap<String,String> postData) {

        this._context = context;
        this._action = action;
        this._method = method.toUpperCase();
        this._callFunction = callFunction;
        this._postData = new JSONObject(postData);
        this._connectionTimeout = context.getResources().getInteger(R.integer.connection_timeout);
        this._readTimeout = context.getResources().getInteger(R.integer.read_timeout);
        this._statusCode = 0;
    }

    public RestTask(Context context, String action, String method, String callFunction) {

        this._context = context;
        this._action = action;
        this._method = method.toUpperCase();
        this._callFunction = callFunction;
        this._postData = null;
        this._connectionTimeout = context.getResources().getInteger(R.integer.connection_timeout);
        this._readTimeout = context.getResources().getInteger(R.integer.read_timeout);
        this._statusCode = 0;
    }

    /**
     * Only url[0] is used, and it is joined to the rest_api_url resource with a single slash. The
     * method returns the body text, or null after any exception, and the finally block disconnects
     * on both paths.
     */
    @Override
    protected String doInBackground(String... url) {
        Log.d("Freedom", "Enter RestTask.doInBackground method is " + this._method + " for " + this._callFunction);
        HttpURLConnection urlConnection = null;
        try {
            URL requesturl = new URL(this._context.getString(R.string.rest_api_url) + "/" + url[0]);
            urlConnection = (HttpURLConnection) requesturl.openConnection();

            urlConnection.setConnectTimeout(this._connectionTimeout);
            urlConnection.setReadTimeout(this._readTimeout);

            // Every request sends the app version and the current Firebase registration token as
            // cookies.
            urlConnection.setRequestProperty("Cookie", "appver=" + Utils.getAppVersionNumber(this._context) + ";" +
                                                       "firebasetoken=" + FirebaseInstanceId.getInstance().getToken());

            urlConnection.setRequestMethod(this._method);
            urlConnection.setUseCaches(false);
            urlConnection.setRequestProperty("Content-Type", "application/json");
            urlConnection.setRequestProperty("charset", "utf-8");
            Log.d("Freedom", "rest request to " + requesturl.toString());
            // The body is written and the output stream closed before getResponseCode, because the
            // response is read only after the request is complete.
            if (_method.equals("POST")) {
                urlConnection.setDoInput(true);
                urlConnection.setDoOutput(true);
                DataOutputStream output = new DataOutputStream(urlConnection.getOutputStream());
                Log.d("Freedom", "posting " + (this._postData.length() > 100 ? this._postData.toString().substring(0,99) + "..." : this._postData.toString()));
                output.write(Utils.UTF8ToByteArray(this._postData.toString()));
                output.flush();
                output.close();
            } else {
                urlConnection.setDoInput(true);
                urlConnection.setDoOutput(false);
            }
            // The status is recorded before the body is read, so it survives if getInputStream
            // then throws for an error status.
            this._statusCode = urlConnection.getResponseCode();
            Log.d("Freedom", "response code " + this._statusCode);
            InputStream in = new BufferedInputStream(urlConnection.getInputStream());
            String resultText = getResponseText(in);
            ((MyApp)this._context.getApplicationContext()).setOnline(true);
            Log.d("Freedom", "Exit RestTask.doInBackground result " + (resultText.length() > 100 ? resultText.substring(0,99) + "..." : resultText));
            return resultText;
        } catch (MalformedURLException ex) {
            Log.e("Freedom", "rest exception: " + ex.toString());
        } catch (UnknownHostException ex) {
            Log.e("Freedom", "rest exception: " + ex.toString());
            ((MyApp) this._context.getApplicationContext()).setOnline(false);
        } catch (SocketTimeoutException ex) {
            Log.e("Freedom", "rest exception: " + ex.toString());
            ((MyApp) this._context.getApplicationContext()).setOnline(false);
        } catch (FileNotFoundException ex) {
            Log.e("Freedom", "rest exception: " + ex.toString());
            ((MyApp)this._context.getApplicationContext()).setOnline(false);
        } catch (IOException ex) {
            Log.e("Freedom", "rest exception: " + ex.toString());
            ((MyApp) this._context.getApplicationContext()).setOnline(false);
        } catch (Exception ex) {
            Log.e("Freedom", "rest exception: " + ex.toString());
            ((MyApp) this._context.getApplicationContext()).setOnline(false);
        } finally {
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }
        Log.d("Freedom", "Exit RestTask.doInBackground no result");
        return null;
    }

    /**
     * The \A delimiter matches only at the start of input, so next() returns the entire stream as
     * one token. An empty body makes next() throw NoSuchElementException, which the generic
     * handler catches, yielding null and offline.
     */
    private static String getResponseText(InputStream inStream) {
        return new Scanner(inStream).useDelimiter("\\A").next();
    }

    /**
     * s is null whenever the request failed, and receivers tell calls apart by RESTCALL_FUNCTION.
     */
    @Override
    protected void onPostExecute(String s) {

        if (s != null) {
            Log.d("Freedom", "Enter RestTask.onPostExecute RESTCALL_FUNCTION " + this._callFunction + " RESTCALL_STATUSCODE " + this._statusCode + " RESTCALL_RESPONSE " + s.length() + " bytes");
        } else {
            Log.d("Freedom", "Enter RestTask.onPostExecute RESTCALL_FUNCTION " + this._callFunction + " RESTCALL_STATUSCODE " + this._statusCode + " RESTCALL_RESPONSE is null ");
        }
        Intent broadCastIntent = new Intent(_action);
        broadCastIntent.putExtra("RESTCALL_FUNCTION", this._callFunction);
        broadCastIntent.putExtra("RESTCALL_STATUSCODE", this._statusCode);
        // large responses are handed over through MyApp's temp data instead of the intent
        if (s != null && s.length() > 50000) {
            // The body is stored under the call-function label, so a receiver that sees BIG_DATA
            // reads it with getTempData on RESTCALL_FUNCTION. MyApp holds it only weakly, so it
            // stays readable only while something else still references the string.
            MyApp.getInstance().putTempData(this._callFunction, s);
            broadCastIntent.putExtra("RESTCALL_RESPONSE", "BIG_DATA");
        } else {
            broadCastIntent.putExtra("RESTCALL_RESPONSE", s);
        }

        // setPackage limits the Intent to this app, and LocalBroadcastManager delivers it only to
        // receivers registered with it in this process.
        if (this._context != null) {
            broadCastIntent.setPackage(this._context.getPackageName());
            LocalBroadcastManager.getInstance(this._context).sendBroadcast(broadCastIntent);
        }
        Log.d("Freedom", "Exit RestTask.onPostExecute");
    }
}
