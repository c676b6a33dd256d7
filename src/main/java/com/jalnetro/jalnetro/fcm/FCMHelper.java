package com.jalnetro.jalnetro.fcm;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.firebase.messaging.FirebaseMessaging;
import com.jalnetro.jalnetro.other.IWLogs;

/**
 * Asks Firebase Messaging for this device's push token and keeps the latest one.
 */
public class FCMHelper {
    private static final String TAG = "FCMHelper";
    private static final String PREFS = "fcm";
    private static final String TOKEN = "token";

    private final Context context;

    public FCMHelper(Context context) {
        // Keeps the application context, so a helper held for long does not keep an activity
        // alive.
        this.context = context.getApplicationContext();
    }

    /** Without a configured Firebase project there is no token; the app goes on without one. */
    public void checkFCMRegistration() {
        try {
            // getInstance() throws IllegalStateException when no Firebase app was initialised. The
            // listeners run later, and each success overwrites the stored token.
            FirebaseMessaging.getInstance().getToken()
                    .addOnSuccessListener(token -> prefs().edit().putString(TOKEN, token).apply())
                    .addOnFailureListener(e -> IWLogs.e(TAG, "No push token: " + e));
        } catch (IllegalStateException e) {
            IWLogs.e(TAG, "Firebase is not set up: " + e.getMessage());
        }
    }

    private SharedPreferences prefs() {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
