/*
 * Sends screen views and events to Firebase Analytics through one shared instance whose client may
 * be null. sendScreenName and the three-argument logEvent each build a Bundle and pass it to
 * logEvent(name, params). That method cleans the event name and catches runtime errors.
 */
package com.jalnetro.jalnetro.other;

import android.content.Context;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;

/**
 * Screen views and events to Firebase Analytics. It never stops a screen: without Firebase the
 * calls do nothing.
 */
public class AnalyticsHelper {
    private static final String TAG = "AnalyticsHelper";
    private static final int MAX_NAME_LENGTH = 40;
    private static AnalyticsHelper instance;

    /**
     * Null when Firebase could not start or no context was available, in which case logEvent
     * returns at once.
     */
    private final FirebaseAnalytics analytics;

    private AnalyticsHelper(Context context) {
        FirebaseAnalytics firebase = null;
        try {
            if (context != null) {
                firebase = FirebaseAnalytics.getInstance(context);
            }
        } catch (RuntimeException e) {
            IWLogs.e(TAG, "Firebase Analytics unavailable: " + e);
        }
        analytics = firebase;
    }

    public static synchronized AnalyticsHelper getInstance(Context context) {
        if (instance == null) {
            // Only the first call's context is used, and later contexts are ignored.
            instance = new AnalyticsHelper(context != null ? context.getApplicationContext() : IWaiterApplication.getInstance());
        }
        return instance;
    }

    public void sendScreenName(String screenName) {
        Bundle params = new Bundle();
        params.putString("screen_name", screenName);
        logEvent("screen_view", params);
    }

    public void logEvent(String name, Bundle params) {
        if (analytics == null || name == null) {
            return;
        }
        try {
            analytics.logEvent(eventName(name), params);
        } catch (RuntimeException e) {
            IWLogs.e(TAG, "Event " + name + " not logged: " + e);
        }
    }

    public void logEvent(String category, String action, String label) {
        Bundle params = new Bundle();
        params.putString("action", action);
        params.putString("label", label);
        // The category becomes the event name, and action and label become its parameters.
        logEvent(category, params);
    }

    /** Firebase takes letters, digits and '_' only, at most 40 characters: "Home screen" is "Home_screen". */
    private static String eventName(String name) {
        // Trimming first keeps outer spaces from becoming underscores: " Order sent! " becomes
        // "Order_sent_".
        String cleaned = name.trim().replaceAll("[^A-Za-z0-9_]", "_");
        return cleaned.length() > MAX_NAME_LENGTH ? cleaned.substring(0, MAX_NAME_LENGTH) : cleaned;
    }
}
