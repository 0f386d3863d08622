/*
 * Stand-in for Apptentive (com.apptentive.android.sdk.Apptentive). The served release lacks
 * onStart/onStop, and no feedback service can be reached here: the members the app calls only
 * write to the log.
 */
package com.apptentive.android.sdk;

import android.app.Activity;
import android.util.Log;

public final class Apptentive {
    private static final String TAG = "Apptentive";

    private Apptentive() {
    }

    public static boolean engage(Activity activity, String event) {
        Log.d(TAG, "engage " + event);
        return false;
    }

    public static void onStart(Activity activity) {
        Log.d(TAG, "onStart");
    }

    public static void onStop(Activity activity) {
        Log.d(TAG, "onStop");
    }
}
