package com.safedk.android.utils;

import android.util.Log;

/**
 * Stand-in for SafeDK's Logger (com.safedk.android.utils.Logger), which the SafeDK build plugin
 * injects into instrumented apps. SafeDK is not served here; this one hands the messages to
 * android.util.Log under the "SafeDK" tag.
 */
public class Logger {

    private static final String TAG = "SafeDK";

    private Logger() {
    }

    public static void d(String... messages) {
        if (messages == null) {
            return;
        }
        StringBuilder line = new StringBuilder();
        for (String message : messages) {
            if (line.length() > 0) {
                line.append(' ');
            }
            line.append(message);
        }
        Log.d(TAG, line.toString());
    }
}
