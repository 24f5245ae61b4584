/*
 * Reads the app's language and keeps the session cookie in private shared preferences, so
 * AccountsActivity can store it and later requests can read it.
 */
package com.raldebex.monaco.utils;

import android.content.Context;

public class Util {

    /** The app's language code, e.g. "fr", sent in every request. */
    public static String getLanguage(Context context) {
        // Takes the first entry of the configuration's locale list.
        return context.getResources().getConfiguration().getLocales().get(0).getLanguage();
    }

    /** The session cookie that AccountsActivity stored, or "" when there is none. */
    public static String getCookie(Context context) {
        return context.getSharedPreferences("Monaco RaldeBexPrefsFile", Context.MODE_PRIVATE).getString("cookie", "");
    }

    /** Keeps the session cookie that sign-in gave, for getCookie. */
    public static void setCookie(Context context, String cookie) {
        // commit writes synchronously and blocks, which the background sign-in thread can afford.
        context.getSharedPreferences("Monaco RaldeBexPrefsFile", Context.MODE_PRIVATE).edit().putString("cookie", cookie).commit();
    }
}
