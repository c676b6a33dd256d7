/*
 * Sends analytics events through the Mixpanel library from one process-wide instance that is built
 * on first use. Each public method turns a screen action into a fixed event name with at most one
 * property, which the three-argument track wraps in a JSON object before handing it to the
 * two-argument track, the only place that calls the client. The client is made once, from the
 * application context and a token string resource.
 */
package com.jalnetro.jalnetro.other;

import android.app.Activity;
import android.content.Context;

import com.jalnetro.jalnetro.R;
import com.jalnetro.jalnetro.beans.RestaurantBean;
import com.mixpanel.android.mpmetrics.MixpanelAPI;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Events to Mixpanel. It never stops a screen: when Mixpanel is unavailable the calls do nothing.
 */
public class MixpanelHelper {
    private static final String TAG = "MixpanelHelper";
    private static MixpanelHelper instance;

    private final MixpanelAPI mixpanel;

    private MixpanelHelper(Context context) {
        MixpanelAPI api = null;
        try {
            if (context != null) {
                // A RuntimeException here is only logged; the field then stays null for the life
                // of the process, because the instance is kept and never rebuilt.
                api = MixpanelAPI.getInstance(context, context.getString(R.string.mixpanel_token));
            }
        } catch (RuntimeException e) {
            IWLogs.e(TAG, "Mixpanel unavailable: " + e);
        }
        mixpanel = api;
    }

    public static synchronized MixpanelHelper getInstance(Context context) {
        if (instance == null) {
            // The application context stops the instance from holding an activity; a null context
            // falls back to the application object.
            instance = new MixpanelHelper(context != null ? context.getApplicationContext() : IWaiterApplication.getInstance());
        }
        return instance;
    }

    public void trackScreenNameFirebase(Activity activity, String screenName) {
        track("Screen View", "Screen", screenName);
    }

    public void logEventWithoutProps(String event) {
        track(event, null);
    }

    public void trackRestaurantSelectedEvent(RestaurantBean restaurant) {
        if (restaurant != null) {
            track("Restaurant Selected", "Restaurant", restaurant.getName());
        }
    }

    public void trackGuestEvent() {
        track("Guest", null);
    }

    public void trackContactInfoEvent(boolean wishHearNews) {
        track("Contact Info", "Wish Hear News", wishHearNews);
    }

    private void track(String event, String property, Object value) {
        try {
            // With org.json a null value removes the key, so a null screen name sends the event
            // with empty properties.
            track(event, new JSONObject().put(property, value));
        } catch (JSONException e) {
            IWLogs.e(TAG, "Event " + event + " not tracked: " + e);
        }
    }

    private void track(String event, JSONObject properties) {
        if (mixpanel == null) {
            return;
        }
        try {
            mixpanel.track(event, properties);
        } catch (RuntimeException e) {
            IWLogs.e(TAG, "Event " + event + " not tracked: " + e);
        }
    }
}
