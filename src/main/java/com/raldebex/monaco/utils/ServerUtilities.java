/*
 * Registers the device with the push server by posting a form with the GCM registration id and the
 * language. It marks the device as registered with GCMRegistrar only when the answer is 200.
 */
package com.raldebex.monaco.utils;

import android.content.Context;
import android.util.Log;

import com.google.android.gcm.GCMRegistrar;

import cz.msebera.android.httpclient.HttpStatus;
import cz.msebera.android.httpclient.NameValuePair;
import cz.msebera.android.httpclient.client.utils.URLEncodedUtils;
import cz.msebera.android.httpclient.message.BasicNameValuePair;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * Talks to the app's push server.
 */
public class ServerUtilities {

    /** The push server, as PushNotification checks it. */
    public static final String SERVER_URL = "http://push-server.example:7777/gcm";

    /**
     * Sends the GCM registration id and the language to the push server. True when it answered
     * 200, and the device then counts as registered on the server; any failure gives false.
     */
    public static boolean register(Context context, String regId, String language) {
        try {
            List<NameValuePair> params = new ArrayList<NameValuePair>();
            params.add(new BasicNameValuePair("regId", regId));
            params.add(new BasicNameValuePair("language", language));
            // Form encoding in UTF-8 gives a body such as regId=abc&language=fr.
            byte[] body = URLEncodedUtils.format(params, "UTF-8").getBytes("UTF-8");

            HttpURLConnection conn = (HttpURLConnection) new URL(SERVER_URL + "/register").openConnection();
            // setDoOutput lets the connection carry a request body, and getOutputStream then opens
            // the request for writing.
            conn.setDoOutput(true);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
            OutputStream out = conn.getOutputStream();
            out.write(body);
            out.close();
            // getResponseCode completes the exchange and reads the status; the second call in the
            // log reuses the same answer.
            if (conn.getResponseCode() != HttpStatus.SC_OK) {
                Log.e("Monaco Foot News", "Push server refused the registration: " + conn.getResponseCode());
                return false;
            }
            // Reached only after a 200, so GCMRegistrar never records a registration that the
            // server refused.
            GCMRegistrar.setRegisteredOnServer(context, true);
            return true;
        } catch (Exception e) {
            // Network and encoding failures land here and return false, with nothing recorded.
            Log.e("Monaco Foot News", "Failed to register on the push server", e);
            return false;
        }
    }
}
