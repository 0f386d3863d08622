/*
 * Stand-in for Flurry analytics (com.flurry.android.FlurryAgent). The served releases lack
 * init(Context, String), and no analytics service can be reached here: the members the app calls
 * only write to the log.
 */
package com.flurry.android;

import android.content.Context;
import android.util.Log;

public final class FlurryAgent {
    private static final String TAG = "FlurryAgent";
    private static boolean logEnabled;

    private FlurryAgent() {
    }

    public static void setLogEnabled(boolean enabled) {
        logEnabled = enabled;
    }

    public static void init(Context context, String apiKey) {
        if (logEnabled) Log.d(TAG, "init");
    }

    public static void logEvent(String eventId) {
        if (logEnabled) Log.d(TAG, eventId);
    }
}
