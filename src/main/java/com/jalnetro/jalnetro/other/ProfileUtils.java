/*
 * Keeps the signed-in or guest user in the private preference file "profile", and a first-launch
 * flag in a separate file "app_state". Getters go through get, which turns a missing value into
 * the "null" marker. differs and normalized treat null, "" and "null" as equal and ignore
 * surrounding spaces when checking new contact values against the saved ones. Every write uses
 * apply, which updates the in-memory values at once and writes to disk later. Every access with a
 * null context falls back to the application object.
 */
package com.jalnetro.jalnetro.other;

import android.content.Context;
import android.content.SharedPreferences;

import com.jalnetro.jalnetro.beans.OptInOptionBean;
import com.jalnetro.jalnetro.beans.UserInfoBean;

/**
 * The saved user (signed-in or guest) and its token, in shared preferences. An unset value reads
 * as the string "null", as the screens expect.
 */
public final class ProfileUtils {
    private static final String PROFILE_PREFS = "profile";
    private static final String APP_PREFS = "app_state";
    /**
     * Package-visible so that Util.isEmptyProfileString can recognise the marker.
     */
    static final String UNSET = "null";
    /**
     * Whether a value is saved under this key decides Util.isNeedLogin.
     */
    private static final String TOKEN = "token";
    private static final String EMAIL = "email";
    private static final String NAME = "name";
    private static final String SURNAME = "surname";
    private static final String PHONE = "phone";
    private static final String POSTCODE = "postcode";
    private static final String ADDRESS = "address";
    private static final String FLOOR = "floor";
    private static final String WISH_HEAR_NEWS = "wish_hear_news";
    /**
     * Stored in "app_state" so that deleteUserData, which clears only "profile", does not reset
     * it.
     */
    private static final String APP_OPENED = "app_opened";

    private ProfileUtils() {
    }

    public static String getProfileToken(Context context) {
        return get(context, TOKEN);
    }

    public static String getProfileName(Context context) {
        return get(context, NAME);
    }

    public static String getProfileAddress(Context context) {
        return get(context, ADDRESS);
    }

    public static String getProfileFloor(Context context) {
        return get(context, FLOOR);
    }

    public static String getProfilePhone(Context context) {
        return get(context, PHONE);
    }

    public static String getProfilePostcode(Context context) {
        return get(context, POSTCODE);
    }

    /** The saved marketing consent; null (no user saved yet) leaves the server's consent unchanged. */
    public static OptInOptionBean getOptInData(Context context) {
        SharedPreferences prefs = prefs(context);
        // contains tells "never saved" from a saved false; saveUser always writes this key, so
        // after any saved user the result is non-null.
        return prefs.contains(WISH_HEAR_NEWS) ? new OptInOptionBean(prefs.getBoolean(WISH_HEAR_NEWS, false)) : null;
    }

    /** True when any of the given contact values differs from the saved profile. */
    public static boolean needUpdateData(Context context, String phone, String address, String postcode, String floor) {
        // Stops at the first difference. For example, a saved phone that reads "null" and a given
        // "" both normalize to "", so they match; " 0851 " and "0851" also match after trimming.
        return differs(phone, getProfilePhone(context)) || differs(address, getProfileAddress(context))
                || differs(postcode, getProfilePostcode(context)) || differs(floor, getProfileFloor(context));
    }

    public static void saveGuestUser(Context context, UserInfoBean user) {
        saveUser(context, user);
    }

    /** Saves the user's details; the saved token stays when the answer carries none. */
    public static void saveUser(Context context, UserInfoBean user) {
        if (user == null) {
            return;
        }
        // On Android, putString with a null value removes the key, so a null field reads back as
        // "null".
        SharedPreferences.Editor editor = prefs(context).edit()
                .putString(EMAIL, user.getEmail())
                .putString(NAME, user.getName())
                .putString(SURNAME, user.getSurname())
                .putString(PHONE, user.getPhone())
                .putString(POSTCODE, user.getPostcode())
                .putString(ADDRESS, user.getAddress())
                .putString(FLOOR, user.getFloor())
                .putBoolean(WISH_HEAR_NEWS, user.isWishHearNews());
        // A response whose token is null, "" or "null" leaves the earlier token in place, so the
        // user stays signed in.
        if (!Util.isEmptyProfileString(user.getToken())) {
            editor.putString(TOKEN, user.getToken());
        }
        editor.apply();
    }

    /** Saves a login answer; both flags are false at the only call and change nothing saved. */
    public static void saveUserByUserLogin2Response(Context context, UserInfoBean user, boolean isSocialLogin, boolean isNewUser) {
        saveUser(context, user);
    }

    public static void saveProfilePhone(Context context, String phone) {
        prefs(context).edit().putString(PHONE, phone).apply();
    }

    public static void saveProfileName(Context context, String name) {
        prefs(context).edit().putString(NAME, name).apply();
    }

    /** Forgets the saved user and its token. */
    public static void deleteUserData(Context context) {
        // Removes every key in "profile", including the token, so isNeedLogin turns true.
        prefs(context).edit().clear().apply();
    }

    /** True only on the first call after installation. */
    public static boolean isFirstTimeAppOpen(Context context) {
        SharedPreferences state = appContext(context).getSharedPreferences(APP_PREFS, Context.MODE_PRIVATE);
        if (state.getBoolean(APP_OPENED, false)) {
            return false;
        }
        // apply updates memory at once, so a second call in the same process already returns
        // false.
        state.edit().putBoolean(APP_OPENED, true).apply();
        return true;
    }

    private static boolean differs(String value, String saved) {
        return !normalized(value).equals(normalized(saved));
    }

    private static String normalized(String value) {
        // Maps all three empty forms to "" so that they compare equal.
        return Util.isEmptyProfileString(value) ? "" : value.trim();
    }

    private static String get(Context context, String key) {
        String value = prefs(context).getString(key, UNSET);
        // Keeps the "null" contract even if the store yields null.
        return value == null ? UNSET : value;
    }

    private static SharedPreferences prefs(Context context) {
        return appContext(context).getSharedPreferences(PROFILE_PREFS, Context.MODE_PRIVATE);
    }

    private static Context appContext(Context context) {
        return context != null ? context : IWaiterApplication.getInstance();
    }
}
