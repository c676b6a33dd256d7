/*
 * Checks the static Util helpers under Robolectric, one behaviour group per test. The
 * locale-sensitive tests loop over LOCALES, setting each as the JVM default before asserting fixed
 * output. restoreLocale puts back the locale captured when the instance was built. The price test
 * also sets a restaurant on the IWaiterApplication instance.
 */
package com.jalnetro.jalnetro.other;

import com.google.gson.Gson;
import com.jalnetro.jalnetro.beans.RestaurantBean;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Locale;

import static com.jalnetro.jalnetro.other.Util.*;
import static org.junit.Assert.*;

/** Util's money, time and profile rules; money and times must not follow the device's locale. */
@RunWith(RobolectricTestRunner.class)
public class UtilTest {
    /**
     * Danish writes decimals with a comma, so a formatter that followed the default locale would
     * fail the dot-based checks below.
     */
    private static final Locale[] LOCALES = {new Locale("da", "DK"), new Locale("ar", "EG")};
    private final Locale saved = Locale.getDefault();

    @After
    public void restoreLocale() {
        // Locale.setDefault is JVM-wide, so without this a test's last locale would carry into
        // later tests.
        Locale.setDefault(saved);
    }

    @Test
    public void money_centsRoundingAndDotInEveryLocale() {
        for (Locale locale : LOCALES) {
            Locale.setDefault(locale);
            assertEquals(1250, doubleToCents(12.5), 0);
            assertEquals(250, doubleToCents(2.5), 0);
            // 0.29 * 100 is 28.999999999999996 as a double, so expecting 29 shows that
            // doubleToCents rounds rather than truncates.
            assertEquals("0.29 is 28.999.. cents", 29, doubleToCents(0.29), 0);
            assertEquals("2.60", priceInCentsToString(260));
            assertEquals("0.05", priceInCentsToString(5));
            // 1234.5 cents becomes 12.345, and a half cent rounds up to 12.35.
            assertEquals("half cent rounded", "12.35", priceInCentsToString(1234.5));
            assertEquals("49.00 DKK", getFormattedPrice(49, "DKK", true));
        }
    }

    @Test
    public void formattedPrice_currencyPlacementAndChosenRestaurant() {
        assertEquals("£4.50", getFormattedPrice(4.5, "£", false));
        assertEquals("EUR 4.50", getFormattedPrice(4.5, "EUR", false));
        assertEquals("4.50", getFormattedPrice(4.5, null, false));
        // With no restaurant set, the one-argument form adds no currency.
        assertEquals("no restaurant chosen", "4.50", getFormattedPrice(4.5));
        IWaiterApplication.getInstance().setRestaurantBean(new Gson().fromJson(
                "{\"currency\":\"EUR\",\"country\":{\"code\":\"DK\"}}", RestaurantBean.class));
        assertEquals("4.50 EUR", getFormattedPrice(4.5));
    }

    @Test
    public void times_twoDigitsInEveryLocale() {
        for (Locale locale : LOCALES) {
            Locale.setDefault(locale);
            assertEquals("00:00", millisTimeToStr(0));
            // 45,900,000 ms is 12.75 h, which gives 12:45.
            assertEquals("12:45", millisTimeToStr(45_900_000));
            // 87,300,000 ms is 24.25 h, past a day, so the hour wraps to 00.
            assertEquals("pre-order start 23:45 + 30 min", "00:15", millisTimeToStr(87_300_000));
            assertEquals("09:05", getFormattedTime(9, 5));
        }
    }

    @Test
    public void profileString_nullEmptyAndStoredNullAreEmpty() {
        assertTrue(isEmptyProfileString(null));
        assertTrue(isEmptyProfileString(""));
        assertTrue(isEmptyProfileString("null"));
        assertFalse(isEmptyProfileString("Anna"));
    }

    @Test
    public void md5_lowerHexPaddedUtf8() {
        assertEquals("d41d8cd98f00b204e9800998ecf8427e", getMD5(""));
        assertEquals("900150983cd24fb0d6963f7d28e17f72", getMD5("abc"));
        // A non-ASCII character checks that the text is hashed as UTF-8 bytes.
        assertEquals("c12c228e498cc4b0e2918e9af2d95480", getMD5("æ"));
    }
}
