/*
 * Stand-in for Google's GCM client library (com.google.android.gcm), which no registry serves.
 * It is not Google's code: it keeps the registration id in SharedPreferences of its own and hands
 * the device a new random id where GCM would ask Google's servers for one.
 */
package com.google.android.gcm;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public final class GCMRegistrar {
    private static final String PREFS = "gcm-stand-in";

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /** Every device of the stand-in can use GCM. */
    public static void checkDevice(Context context) {
    }

    /** The stand-in needs no receiver or service in the manifest. */
    public static void checkManifest(Context context) {
    }

    /** The registration id, or "" until the device is registered. */
    public static String getRegistrationId(Context context) {
        return prefs(context).getString("regId", "");
    }

    /** Registers the device, which receives a new registration id. */
    public static void register(Context context, String... senderIds) {
        // The id is stored at once. In the GCM library, register only sends a request to the GCM
        // service, and the id arrives later through the app's intent service.
        prefs(context).edit().putString("regId", UUID.randomUUID().toString()).apply();
    }

    /** Forgets the registration id and the server registration. */
    public static void unregister(Context context) {
        prefs(context).edit().remove("regId").remove("onServer").apply();
    }

    public static boolean isRegisteredOnServer(Context context) {
        return prefs(context).getBoolean("onServer", false);
    }

    public static void setRegisteredOnServer(Context context, boolean flag) {
        prefs(context).edit().putBoolean("onServer", flag).apply();
    }
}
