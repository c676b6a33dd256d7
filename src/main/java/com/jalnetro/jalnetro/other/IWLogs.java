/*
 * Forwards debug and error messages to Android's Log; String.valueOf turns a null message into the
 * text null.
 */
package com.jalnetro.jalnetro.other;

import android.util.Log;

/**
 * The app's log calls.
 */
public final class IWLogs {
    private IWLogs() {
    }

    public static void d(String tag, String message) {
        Log.d(tag, String.valueOf(message));
    }

    public static void e(String tag, String message) {
        Log.e(tag, String.valueOf(message));
    }
}
