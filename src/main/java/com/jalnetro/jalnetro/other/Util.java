package com.jalnetro.jalnetro.other;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;

import androidx.appcompat.app.AlertDialog;

import com.jalnetro.jalnetro.beans.RestaurantBean;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Shared helpers: money, times, dialogs, keyboard, links and profile checks. Money strings always
 * use '.' as the decimal separator, whatever the locale, because callers parse them back.
 */
public final class Util {
    private static final String SITE = "https://ordering-backend.example/";
    private static final List<String> DAYS_OF_WEEK = Arrays.asList(
            "Monday", "Tuesday", "Wednesday", "Thursday", "Friday", "Saturday", "Sunday");

    private Util() {
    }

    /** Currency units to cents, rounded to the nearest cent: 12.5 gives 1250. */
    public static float doubleToCents(double amount) {
        // Math.round's long is widened to float, which is exact for whole cents only up to
        // 16,777,216.
        return Math.round(amount * 100.0);
    }

    /** Cents to currency units: 1250 gives 12.5. */
    public static double centsToDouble(double cents) {
        return cents / 100.0;
    }

    /** Cents as an amount with two decimals: 260 gives "2.60". */
    public static String priceInCentsToString(double cents) {
        // BigDecimal with scale 2 and toPlainString never uses an exponent or the locale's
        // separator; -5 gives "-0.05".
        return BigDecimal.valueOf(Math.round(cents), 2).toPlainString();
    }

    /** A price in currency units with the chosen restaurant's currency (Danish: DKK or country DK). */
    public static String getFormattedPrice(double price) {
        IWaiterApplication application = IWaiterApplication.getInstance();
        RestaurantBean restaurant = application != null ? application.getRestaurantBean() : null;
        if (restaurant == null) {
            // Without a chosen restaurant, the amount has no currency.
            return priceInCentsToString(doubleToCents(price));
        }
        return getFormattedPrice(price, restaurant.getCurrency(), RestaurantUtils.isDanishRest(restaurant));
    }

    /**
     * A price in currency units with its currency: after the amount in Danish style ("49.00 kr."),
     * else before it ("£49.00", "EUR 49.00").
     */
    public static String getFormattedPrice(double price, String currency, boolean isDanish) {
        String amount = priceInCentsToString(doubleToCents(price));
        if (currency == null || currency.isEmpty()) {
            return amount;
        }
        if (isDanish) {
            return amount + " " + currency;
        }
        // A one-character currency is a symbol and goes right before the amount; a longer code
        // gets a space.
        return currency.length() > 1 ? currency + " " + amount : currency + amount;
    }

    /** "HH:mm". */
    public static String getFormattedTime(int hour, int minute) {
        // Locale.US keeps the digits ASCII whatever the device locale.
        return String.format(Locale.US, "%02d:%02d", hour, minute);
    }

    /** Milliseconds since midnight as "HH:mm": 36_000_000 gives "10:00". */
    public static String millisTimeToStr(int millis) {
        // Times past midnight wrap: 87_300_000 gives "00:15".
        return getFormattedTime(RestaurantUtils.calculateHourTime(millis), RestaurantUtils.calculateMinuteTime(millis));
    }

    /** The English day names, index 0 = Monday .. 6 = Sunday. */
    public static List<String> daysOfWeek(Context context) {
        // The context is unused; the names are always English.
        return DAYS_OF_WEEK;
    }

    /** A date given as epoch milliseconds, e.g. "3 March 2025". */
    public static String parseDateToString(long epochMillis) {
        // Formats in the device's time zone; Locale.ENGLISH keeps month names in English.
        return new SimpleDateFormat("d MMMM yyyy", Locale.ENGLISH).format(new Date(epochMillis));
    }

    /** Lower-case hex MD5 of the UTF-8 text. */
    public static String getMD5(String text) {
        try {
            // text must be non-null.
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                // Masking with 0xff keeps a negative byte to two hex digits instead of a
                // sign-extended "ffffff..".
                hex.append(String.format(Locale.US, "%02x", b & 0xff));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            // Rethrown unchecked, so callers need no exception handling.
            throw new IllegalStateException(e);
        }
    }

    public static void showDialog(String title, String message, Context context,
                                  DialogInterface.OnClickListener positiveListener, String positiveText,
                                  DialogInterface.OnClickListener negativeListener, String negativeText) {
        buildDialog(title, message, context, positiveListener, positiveText, negativeListener, negativeText, null, true);
    }

    /** As the 7-argument form, with the title and buttons in the given colour. */
    public static void showDialog(String title, String message, Context context,
                                  DialogInterface.OnClickListener positiveListener, String positiveText,
                                  DialogInterface.OnClickListener negativeListener, String negativeText, int color) {
        buildDialog(title, message, context, positiveListener, positiveText, negativeListener, negativeText, color, true);
    }

    /** A restaurant information dialog: it closes only through its buttons. */
    public static void showRestInfoDialog(String title, String message, Context context,
                                          DialogInterface.OnClickListener positiveListener, String positiveText,
                                          DialogInterface.OnClickListener negativeListener, String negativeText) {
        buildDialog(title, message, context, positiveListener, positiveText, negativeListener, negativeText, null, false);
    }

    /** The dialog offering collection when delivery is not possible. */
    public static void createDeliveryCollectionInfoMessage(String title, String message, Context context,
                                                           DialogInterface.OnClickListener positiveListener, String positiveText,
                                                           DialogInterface.OnClickListener negativeListener, String negativeText, int color) {
        buildDialog(title, message, context, positiveListener, positiveText, negativeListener, negativeText, color, true);
    }

    /** The dialog listing the postcodes a restaurant delivers to. */
    public static void buildDialogWhereDoWeDeliver(String title, String message, Context context,
                                                   DialogInterface.OnClickListener positiveListener, String positiveText,
                                                   DialogInterface.OnClickListener negativeListener, String negativeText) {
        buildDialog(title, message, context, positiveListener, positiveText, negativeListener, negativeText, null, true);
    }

    /** Null title or button texts leave that part out; a finishing activity gets no dialog. */
    private static void buildDialog(String title, String message, Context context,
                                    DialogInterface.OnClickListener positiveListener, String positiveText,
                                    DialogInterface.OnClickListener negativeListener, String negativeText,
                                    Integer color, boolean cancelable) {
        // A finishing activity has no window left for the dialog, so this returns quietly.
        if (context == null || (context instanceof Activity && ((Activity) context).isFinishing())) {
            return;
        }
        // With cancelable false, neither the back key nor a tap outside closes the dialog.
        AlertDialog.Builder builder = new AlertDialog.Builder(context).setMessage(message).setCancelable(cancelable);
        if (title != null) {
            // Without a colour the title stays plain text; with one, a span colours the whole
            // title.
            builder.setTitle(color == null ? title : colored(title, color));
        }
        if (positiveText != null) {
            builder.setPositiveButton(positiveText, positiveListener);
        }
        if (negativeText != null) {
            builder.setNegativeButton(negativeText, negativeListener);
        }
        // The buttons exist only once the dialog is shown, so colouring must come after show().
        AlertDialog dialog = builder.show();
        if (color != null) {
            for (int which : new int[]{DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE}) {
                Button button = dialog.getButton(which);
                // A button whose text was null was never added and comes back null.
                if (button != null) {
                    button.setTextColor(color);
                }
            }
        }
    }

    private static CharSequence colored(String text, int color) {
        SpannableString span = new SpannableString(text);
        span.setSpan(new ForegroundColorSpan(color), 0, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return span;
    }

    public static void hideKeyboard(Context context, View view) {
        if (context == null || view == null) {
            return;
        }
        InputMethodManager manager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (manager != null) {
            manager.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /** The text with the first occurrence of {@code bold} in bold. */
    public static SpannableStringBuilder boldSectionOfText(String text, String bold) {
        SpannableStringBuilder builder = new SpannableStringBuilder(text);
        // An empty bold text is skipped; otherwise indexOf finds only the first occurrence. text
        // must be non-null.
        int start = bold == null || bold.isEmpty() ? -1 : text.indexOf(bold);
        if (start >= 0) {
            builder.setSpan(new StyleSpan(Typeface.BOLD), start, start + bold.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return builder;
    }

    public static String getTermsAndConditionsLink(Context context, String countryCode) {
        return countryPage(countryCode, "terms");
    }

    public static String getPrivacyPolicyLink(Context context, String countryCode) {
        return countryPage(countryCode, "privacy");
    }

    private static String countryPage(String countryCode, String page) {
        // Example: "IE" gives SITE + "ie/terms"; Locale.US keeps "I" from lower-casing to a
        // dotless i in Turkish locales.
        return SITE + (countryCode == null || countryCode.isEmpty() ? "" : countryCode.toLowerCase(Locale.US) + "/") + page;
    }

    /** True for null, "" and the "null" that the profile store returns for unset values. */
    public static boolean isEmptyProfileString(String value) {
        // Equality with the placeholder also makes a real value spelled "null" count as empty.
        return value == null || value.isEmpty() || ProfileUtils.UNSET.equals(value);
    }

    /** True while no user (signed-in or guest) token is saved. */
    public static boolean isNeedLogin(Context context) {
        // deleteUserData clears the token, which makes this true again.
        return isEmptyProfileString(ProfileUtils.getProfileToken(context));
    }

    /** Screenshot-automation mode; this build never runs in it. */
    public static boolean isScreenGrab() {
        return false;
    }

    public static boolean isBundleExtrasValid(Bundle extras) {
        // An empty bundle counts as invalid, the same as null.
        return extras != null && !extras.isEmpty();
    }
}
