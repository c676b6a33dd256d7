/*
 * Builds families of restaurants with fixed hours, sorts them with restaurantSorting at a given ms
 * since midnight, and checks what FamilyUtils then reports. The checks cover pre-order state and
 * earliest times, who can deliver now, approximate times, the last-hour countdowns, vacations, the
 * next opening day and the family's currency. Restaurants, hm and the vacation JSON come from
 * RestaurantUtilsTest's helpers. Every query is read after sorted, which is the call that fills
 * the FamilyUtils.
 */
package com.jalnetro.jalnetro.other;

import com.jalnetro.jalnetro.beans.RestaurantBean;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

import static com.jalnetro.jalnetro.other.RestaurantUtilsTest.*;
import static org.junit.Assert.*;

/** What the home screen reads for a family; now is passed explicitly. */
@RunWith(RobolectricTestRunner.class)
public class FamilyUtilsTest {
    /**
     * Extra restaurant JSON: 40 minutes for delivery, 20 for collection, DKK currency.
     */
    private static final String R3 = "\"deliveryTime\":40,\"takeAwayTime\":20,\"currency\":\"DKK\"";

    /**
     * Each call gets a new FamilyUtils, and the varargs are copied into a mutable ArrayList, which
     * is the type restaurantSorting takes.
     */
    private static FamilyUtils sorted(int now, RestaurantBean... restaurants) {
        FamilyUtils family = new FamilyUtils();
        family.restaurantSorting(new ArrayList<>(Arrays.asList(restaurants)), RuntimeEnvironment.getApplication(), now);
        return family;
    }

    @Test
    public void beforeAndInsideHours_preOrderApproxTimesAndCountdowns() {
        RestaurantBean r3 = restaurant("18:00-22:00", "17:00-21:30", R3);
        RestaurantBean closedForToday = restaurant("08:00-11:00", null, "\"deliveryTime\":25");
        // At 12:00 closedForToday's 08:00-11:00 window is over and r3 opens later, so both modes
        // are pre-order, with r3's 18:00 and 17:00 as the earliest times and r3's 40 and 20
        // minutes as the approximate times. Neither restaurant is in its last hour, so both
        // countdowns are -1.
        FamilyUtils f = sorted(hm(12, 0), r3, closedForToday);
        assertTrue(f.isHasDeliveryRestaurants());
        assertTrue(f.isDeliveryPreOrder());
        assertTrue(f.isCollectionPreOrder());
        assertEquals("18:00", f.getMinimalDeliveryTime());
        assertEquals("17:00", f.getMinimalCollectionTime());
        assertEquals(2, f.getPossibleToDelivery().size());
        assertEquals(Collections.singletonList(r3), f.getPossibleToDeliveryNow());
        assertEquals(40, f.getApproxDeliveryTime());
        assertEquals(20, f.getApproxCollectionTime());
        assertFalse(f.isAllRestaurantsHasSameDeliveryTakeawayClosingTimeValue());
        assertEquals(-1, f.calculateMaxLatestDeliveryOrderTime());
        assertEquals(-1, f.calculateMaxLatestTakeawayOrderTime());
        assertTrue(f.checkThatSomeRestaurantOpenToday());

        // At 21:15 r3's delivery ends at 22:00 (45 minutes left) and its collection ends at 21:30
        // (15 left). The endings differ, so there is no shared closing and lastOrderTimeMins is
        // -1.
        f = sorted(hm(21, 15), r3, closedForToday);
        assertFalse(f.isDeliveryPreOrder());
        assertEquals("", f.getMinimalDeliveryTime());
        assertEquals(45, f.calculateMaxLatestDeliveryOrderTime());
        assertEquals(15, f.calculateMaxLatestTakeawayOrderTime());
        assertFalse(f.isAllRestaurantsHasSameDeliveryTakeawayClosingTimeValue());
        assertEquals(-1, f.lastOrderTimeMins());

        // At 22:30 both of r3's windows are over, so no restaurant delivers and the approximate
        // delivery time falls to 0.
        f = sorted(hm(22, 30), r3);
        assertFalse(f.isHasDeliveryRestaurants());
        assertEquals(0, f.getApproxDeliveryTime());
    }

    @Test
    public void sameClosing_onlyWhenAllEndTogetherWithinCountdown() {
        RestaurantBean a = restaurant("18:00-22:00", "17:00-22:00", "");
        RestaurantBean b = restaurant(null, "12:00-22:00", "");
        // At 21:30 every window of a and b ends at 22:00 with 30 minutes left. At 20:30, 90
        // minutes are left, outside the last hour. With one window ending at 23:00 the endings
        // differ.
        FamilyUtils f = sorted(hm(21, 30), a, b);
        assertTrue(f.isAllRestaurantsHasSameDeliveryTakeawayClosingTimeValue());
        assertEquals(30, f.lastOrderTimeMins());
        assertFalse("90 minutes left", sorted(hm(20, 30), a, b).isAllRestaurantsHasSameDeliveryTakeawayClosingTimeValue());
        f = sorted(hm(21, 30), a, restaurant(null, "12:00-23:00", ""));
        assertFalse(f.isAllRestaurantsHasSameDeliveryTakeawayClosingTimeValue());
        assertEquals(-1, f.lastOrderTimeMins());
    }

    @Test
    public void vacation_someAllAndDeliveryOnlyOnVacation() {
        RestaurantBean r3 = restaurant("18:00-22:00", "17:00-21:30", R3);
        RestaurantBean away = restaurant("18:00-22:00", "17:00-21:30", "\"temporaryClosing\":[" + VACATION + "]");
        // VACATION runs from a day ago to a day ahead, so away is closed now and only r3 stays
        // deliverable.
        FamilyUtils f = sorted(hm(12, 0), away, r3);
        assertTrue(f.isSomeOfRestaurantOnVacation());
        assertFalse(f.isAllRestaurantOnVacation());
        assertEquals(Collections.singletonList(away), f.getRestaurantOnVacationList());
        assertEquals(Collections.singletonList(r3), f.getPossibleToDelivery());

        // A single away restaurant makes "all" true and "some" false, so "some" means only part of
        // the family.
        f = sorted(hm(12, 0), away);
        assertTrue(f.isAllRestaurantOnVacation());
        assertFalse(f.isSomeOfRestaurantOnVacation());
        assertFalse(f.checkThatSomeRestaurantOpenToday());
        assertEquals(-1, f.getNextOpenDayIndex());

        RestaurantBean deliveryAway = restaurant("18:00-22:00", null, "\"temporaryClosing\":[" + VACATION + "]");
        // The only delivery restaurant is away: isDeliveryAvailable stays true while
        // isHasDeliveryRestaurants is false, and collection comes from the other restaurant.
        f = sorted(hm(12, 0), deliveryAway, restaurant(null, "17:00-21:30", ""));
        assertTrue(f.isDeliveryAvailable());
        assertFalse(f.isHasDeliveryRestaurants());
        assertTrue(f.isHasTakeawayRestaurants());
    }

    @Test
    public void nextOpenDay_tomorrowOrAWeekLater() {
        // ISO day numbers run from 1 for Monday to 7 for Sunday.
        int isoToday = LocalDate.now().getDayOfWeek().getValue();
        // Open only on today's ISO day, and at 23:00 every window is past, so the next opening is
        // a week later. Its zero-based index from Monday is isoToday - 1, its name is today's, and
        // its earliest time is the 17:00 collection.
        FamilyUtils f = sorted(hm(23, 0), restaurant("18:00-22:00", "17:00-21:30", R3, isoToday));
        assertFalse(f.checkThatSomeRestaurantOpenToday());
        assertEquals(isoToday - 1, f.getNextOpenDayIndex());
        assertEquals(todayName(), f.getNextOpenDayString());
        assertEquals("17:00", f.getMinimalTimeString());

        // Open every day, so the next opening is tomorrow: isoToday % 7 maps Sunday (7) to 0,
        // Monday's index, and Wednesday (3) to 3, Thursday's index.
        f = sorted(hm(23, 0), restaurant("18:00-22:00", "17:00-21:30", R3));
        assertEquals(isoToday % 7, f.indexTomorrowDay());
        assertEquals(f.indexTomorrowDay(), f.getNextOpenDayIndex());
    }

    @Test
    public void familyCurrency_danishByCurrencyOrCountry() {
        // DKK alone marks a family Danish, and so does EUR with country code DK. The reported
        // family currency here is EUR, the first restaurant's, not the second's DKK. EUR with IE
        // is not Danish.
        assertTrue(sorted(0, restaurant(null, null, R3)).isDanishFamily());
        FamilyUtils f = sorted(0, restaurant(null, null, "\"currency\":\"EUR\",\"country\":{\"code\":\"DK\"}"),
                restaurant(null, null, "\"currency\":\"DKK\""));
        assertTrue(f.isDanishFamily());
        assertEquals("EUR", f.getFamilyCurrency());
        assertFalse(sorted(0, restaurant(null, null, "\"currency\":\"EUR\",\"country\":{\"code\":\"IE\"}")).isDanishFamily());
    }
}
