/*
 * Checks RestaurantUtils' rules for one restaurant on restaurants built from JSON by the helpers
 * here, which FamilyUtilsTest also imports. The rules covered are opening windows at a given ms
 * since midnight, the last-hour countdown, temporary closings, header and banner texts, time
 * parts, the Ireland check and distances. Calls that take no time read the real clock, so those
 * tests use 00:00-24:00 hours or closings set relative to now.
 */
package com.jalnetro.jalnetro.other;

import android.content.Context;
import android.location.Location;

import com.google.gson.Gson;
import com.jalnetro.jalnetro.beans.RestaurantBean;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.LocalDate;
import java.time.format.TextStyle;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

import static com.jalnetro.jalnetro.other.RestaurantUtils.*;
import static org.junit.Assert.*;

/** Opening rules of one restaurant; t is passed explicitly except where the rule reads the clock. */
@RunWith(RobolectricTestRunner.class)
public class RestaurantUtilsTest {
    static final Gson GSON = new Gson();
    /**
     * One day in milliseconds, 86,400,000; the long literal keeps the product in long arithmetic.
     */
    static final long DAY = 24 * 3600 * 1000L;
    /**
     * Runs from a day ago to a day ahead of its creation, so it is current whenever a test reads
     * it, and it carries a header and a message.
     */
    static final String VACATION = closing(-DAY, DAY, "\"messageHeader\":\"Holiday\",\"message\":\"Back soon\"");
    private final Context ctx = RuntimeEnvironment.getApplication();

    /** ms since midnight. */
    static int hm(int h, int m) {
        // For example, hm(21, 15) = 1275 minutes × 60,000 = 76,500,000.
        return (h * 60 + m) * 60_000;
    }

    /** A temporary closing from now+from to now+to (null = open-ended) as JSON. */
    static String closing(Long from, Long to, String extra) {
        // The offsets are taken from the moment the JSON is built.
        long now = System.currentTimeMillis();
        // Every part starts with a comma, which substring(1) then drops, so at least one of from,
        // to or extra must be given.
        String json = (from == null ? "" : ",\"closedFromLong\":" + (now + from))
                + (to == null ? "" : ",\"closedToLong\":" + (now + to)) + (extra.isEmpty() ? "" : "," + extra);
        return "{" + json.substring(1) + "}";
    }

    private static RestaurantBean.TemporaryClosing closingBean(Long from, Long to) {
        return GSON.fromJson(closing(from, to, ""), RestaurantBean.TemporaryClosing.class);
    }

    /** Same hours ("HH:mm-HH:mm", null = not offered) on the ISO days given, else all 7; extra JSON last. */
    static RestaurantBean restaurant(String delivery, String collection, String extra, int... days) {
        StringBuilder hours = new StringBuilder();
        // An empty days array means all seven ISO days, each given the same windows.
        for (int d : days.length == 0 ? new int[]{1, 2, 3, 4, 5, 6, 7} : days) {
            hours.append(hours.length() == 0 ? "" : ",").append("{\"dayOfWeek\":").append(d)
                    .append(hours("delivery", delivery)).append(hours("takeaway", collection)).append("}");
        }
        // canDelivery and canTakeaway follow whether a window was given. The extra JSON comes
        // last, so its fields are read after the ones built here.
        return GSON.fromJson("{\"canDelivery\":" + (delivery != null) + ",\"canTakeaway\":" + (collection != null)
                + ",\"openingHours\":[" + hours + "]" + (extra.isEmpty() ? "" : "," + extra) + "}", RestaurantBean.class);
    }

    private static String hours(String mode, String window) {
        if (window == null) {
            return "";
        }
        // "18:00-22:00" splits into from "18:00" and to "22:00".
        String[] p = window.split("-");
        return ",\"" + mode + "From\":\"" + p[0] + "\",\"" + mode + "To\":\"" + p[1] + "\"";
    }

    static String todayName() {
        // English full day name, the same form the banner and next-day texts are compared with.
        return LocalDate.now().getDayOfWeek().getDisplayName(TextStyle.FULL, Locale.ENGLISH);
    }

    @Test
    public void openingWindows_beforeInsideAfterPastMidnightAndVacation() {
        RestaurantBean r = restaurant("18:00-22:00", "17:00-21:30", "");
        // At 12:00 both windows are later today, so the restaurant is pre-order and open today but
        // not delivering now.
        assertTrue(checkIsDeliveryOpenLater(r, ctx, hm(12, 0)));
        assertTrue(checkIsTakeAwayOpenLater(r, ctx, hm(12, 0)));
        assertTrue(isPreOrder(r, ctx, hm(12, 0), false, true));
        assertFalse(isDeliveryAvailableNow(r, ctx, hm(12, 0)));
        assertTrue(isOpenToday(r, ctx, hm(12, 0)));

        // 19:00 is inside 18:00-22:00. 22:00 no longer counts for delivery, and 22:30 is past both
        // windows.
        assertTrue(isDeliveryAvailableNow(r, ctx, hm(19, 0)));
        assertFalse(isPreOrder(r, ctx, hm(19, 0), true, true));
        assertFalse(isDeliveryAvailableNow(r, ctx, hm(22, 0)));
        assertTrue(isRestaurantClosed(r, ctx, hm(22, 30)));

        RestaurantBean collectionOnly = restaurant(null, "17:00-21:30", "");
        assertFalse(isDeliveryAvailableNow(collectionOnly, ctx, hm(19, 0)));
        // With no delivery hours, delivery is never available now, but collection alone makes the
        // day an open one.
        assertTrue(isOpenToday(collectionOnly, ctx, hm(19, 0)));
        // A window from 18:00 to 02:00 runs past midnight, and 23:30 counts as inside it.
        assertTrue("closing past midnight", isDeliveryAvailableNow(restaurant("18:00-02:00", null, ""), ctx, hm(23, 30)));

        RestaurantBean away = restaurant("18:00-22:00", "17:00-21:30", "\"temporaryClosing\":[" + VACATION + "]");
        // The running vacation closes the restaurant even at noon and rules out pre-ordering.
        assertTrue(isRestaurantClosed(away, ctx, hm(12, 0)));
        assertFalse(isPreOrder(away, ctx, hm(12, 0), true, true));
    }

    @Test
    public void lastOrderingCountdown_lastHourOnlyWhileOpen() {
        RestaurantBean r = restaurant("18:00-22:00", "17:00-21:30", "");
        // At 21:15 delivery ends at 22:00 (45 minutes) and collection at 21:30 (15). 21:00 gives
        // exactly 60, while 20:59 leaves 61 and gives -1. 21:59:30 leaves 30 seconds, rounded up
        // to 1.
        assertEquals(45, lastOrderingMinutes(r, true, hm(21, 15)));
        assertEquals(15, lastOrderingMinutes(r, false, hm(21, 15)));
        assertEquals(60, lastOrderingMinutes(r, true, hm(21, 0)));
        assertEquals(-1, lastOrderingMinutes(r, true, hm(20, 59)));
        assertEquals("rounded up", 1, lastOrderingMinutes(r, true, hm(21, 59) + 30_000));
        assertEquals(-1, lastOrderingMinutes(r, true, hm(22, 0)));
        assertEquals("not open yet", -1, lastOrderingMinutes(restaurant("21:30-22:00", null, ""), true, hm(21, 15)));
    }

    @Test
    public void realClock_openNowAndSortByAvailability() {
        RestaurantBean allDay = restaurant("00:00-24:00", "00:00-24:00", "");
        // The extra turns both modes on, but there are no opening hours at all, so the restaurant
        // is never open now.
        RestaurantBean noHours = restaurant(null, null, "\"canDelivery\":true,\"canTakeaway\":true");
        RestaurantBean away = restaurant("00:00-24:00", "00:00-24:00", "\"temporaryClosing\":[" + VACATION + "]");
        assertTrue(isOpenNow(allDay, ctx));
        assertFalse(isOpenNow(noHours, ctx));
        assertFalse(isOpenNow(away, ctx));

        // After sorting, the open restaurant comes first and the one on vacation comes before the
        // one without hours.
        ArrayList<RestaurantBean> list = new ArrayList<>(Arrays.asList(away, noHours, allDay));
        sortRestaurantsByAvailable(list, ctx);
        assertEquals(Arrays.asList(allDay, away, noHours), list);
    }

    @Test
    public void vacation_currentClosingHeaderAndInfoBanner() {
        // One closing lies wholly in the past and one wholly ahead; only the running one counts as
        // current.
        RestaurantBean.TemporaryClosing running = closingBean(-DAY, DAY);
        ArrayList<RestaurantBean.TemporaryClosing> list = new ArrayList<>(Arrays.asList(
                closingBean(-2 * DAY, -DAY), closingBean(DAY, 2 * DAY)));
        assertNull(getCurrentVacationObject(list));
        list.add(running);
        assertSame(running, getCurrentVacationObject(list));
        assertNull(getCurrentVacationObject(null));
        // A closing with no start, or with no end, is still current when its other bound does not
        // exclude now.
        assertNotNull("no start", getCurrentVacationObject(Arrays.asList(closingBean(null, DAY))));
        assertNotNull("no end", getCurrentVacationObject(Arrays.asList(closingBean(-DAY, null))));
        // The running closing in the list has no messageHeader, and the header is the fixed
        // holiday text.
        assertEquals("We are on holiday.", getVacationHeaderText(list));

        RestaurantBean away = restaurant("00:00-24:00", null, "\"temporaryClosing\":[" + VACATION + "]");
        assertEquals("Holiday", getVacationHeaderText(away.getTemporaryClosing()));
        // The vacation's header and message are joined by a newline.
        assertEquals("Holiday\nBack soon", getInfoBannerStatus(away, ctx));
        assertEquals("Sorry, we are closed. We open again on " + todayName() + ".",
                getInfoBannerStatus(restaurant("00:00-24:00", null, ""), ctx));
    }

    @Test
    public void timeParts_irelandAndDistance() {
        // 87,300,000 ms is 24 h 15 min; the hour part comes out as 0 and the minute part as 15.
        assertEquals(0, calculateHourTime(87_300_000));
        assertEquals(15, calculateMinuteTime(87_300_000));

        // The lower-case "ie" still counts as Ireland, while another country or no country at all
        // does not.
        assertTrue(isIrelandRest(GSON.fromJson("{\"country\":{\"code\":\"ie\"}}", RestaurantBean.class)));
        assertFalse(isIrelandRest(GSON.fromJson("{\"country\":{\"code\":\"DK\"}}", RestaurantBean.class)));
        assertFalse(isIrelandRest(new RestaurantBean()));

        RestaurantBean near = GSON.fromJson("{\"latitude\":55.6761,\"longitude\":12.5683}", RestaurantBean.class);
        // 0.016° of longitude at about 55.68° north is roughly 111.32 km × cos(55.68°) × 0.016 ≈
        // 1.0 km, hence 1000 m within 50.
        RestaurantBean far = GSON.fromJson("{\"latitude\":55.6761,\"longitude\":12.5843}", RestaurantBean.class);
        RestaurantBean unknown = new RestaurantBean();
        // Without a user location every restaurant's distance is set to -1.
        setDistanceToRestaurantList(new ArrayList<>(Arrays.asList(unknown)), null);
        assertEquals(-1, unknown.getDistanceToUser(), 0);
        Location user = new Location("test");
        user.setLatitude(55.6761);
        user.setLongitude(12.5683);
        setDistanceToRestaurantList(new ArrayList<>(Arrays.asList(far, near)), user);
        assertEquals(1000, far.getDistanceToUser(), 50);
        ArrayList<RestaurantBean> list = new ArrayList<>(Arrays.asList(unknown, far, near));
        // The restaurant with distance -1 sorts after those with a known distance.
        sortRestaurantsByDistance(list, ctx);
        assertEquals(Arrays.asList(near, far, unknown), list);
    }
}
