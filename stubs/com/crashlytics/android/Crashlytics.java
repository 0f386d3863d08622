/*
 * Stand-in for Crashlytics (com.crashlytics.android.Crashlytics), which is not served: no crash
 * reporting service can be reached here, so the members the app calls only write to the log.
 */
package com.crashlytics.android;

import android.content.Context;
import android.util.Log;

public final class Crashlytics {
    private static final String TAG = "Crashlytics";

    private Crashlytics() {
    }

    public static void start(Context context) {
        Log.d(TAG, "start");
    }

    public static void log(String message) {
        Log.d(TAG, String.valueOf(message));
    }

    public static void log(int priority, String tag, String message) {
        Log.println(Log.DEBUG, TAG, tag + " " + message);
    }

    public static void logException(Throwable throwable) {
        Log.w(TAG, throwable);
    }
}
