/*
 * Plain stand-in for the Crashlytics crash-reporting service: everything goes to android.util.Log
 * and nothing is sent anywhere.
 */
package com.crashlytics.android;

import android.util.Log;

public class Crashlytics {
    private static final String TAG = "Crashlytics";

    public static void log(String message) {
        Log.d(TAG, message);
    }

    public static void logException(Throwable t) {
        Log.e(TAG, "exception", t);
    }

    public static void setString(String key, String value) {
        Log.v(TAG, key + " = " + value);
    }
}
