package com.jalnetro.jalnetro.other;

import android.content.Context;

import com.jalnetro.jalnetro.beans.RestaurantBean;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

/**
 * What the home screen shows for the whole family. {@link #restaurantSorting} fills everything;
 * the other members read its result. Restaurants on vacation take part only in the vacation
 * flags and in whether the family offers delivery or collection at all. "Possible now" means an
 * order can be placed today from now on: the method is open now or opens later today.
 */
public class FamilyUtils {

    private ArrayList<RestaurantBean> allRestaurants = new ArrayList<>();
    private ArrayList<RestaurantBean> restaurantOnVacationList = new ArrayList<>();
    private Mode delivery = new Mode(true);
    private Mode collection = new Mode(false);
    private Set<Integer> closingMinutes = new HashSet<>();
    private int nextOpenDayIndex = -1;
    private String nextOpenDayString = "";
    private String minimalTimeString = "";
    private String familyCurrency = "";
    private boolean danishFamily;

    /**
     * @param now ms since local midnight
     */
    public void restaurantSorting(ArrayList<RestaurantBean> restaurants, Context context, int now) {
        // Keeps the caller's list, not a copy, so later changes to it show through
        // getAllRestaurants.
        allRestaurants = restaurants;
        // Everything is rebuilt on each call, so results for an earlier list do not carry over.
        restaurantOnVacationList = new ArrayList<>();
        delivery = new Mode(true);
        collection = new Mode(false);
        closingMinutes = new HashSet<>();
        for (RestaurantBean restaurant : restaurants) {
            // These are set before the vacation check, so restaurants on vacation count here.
            delivery.available |= restaurant.isCanDelivery();
            collection.available |= restaurant.isCanTakeaway();
            if (RestaurantUtils.isRestaurantOnVacation(restaurant)) {
                restaurantOnVacationList.add(restaurant);
            } else {
                // Both modes add to one set of minutes. A restaurant open for both adds two
                // values, and they merge only if both close at the same minute.
                delivery.add(restaurant, now, closingMinutes);
                collection.add(restaurant, now, closingMinutes);
            }
        }
        // With an empty list, the currency and the Danish flag keep the values of the earlier
        // call.
        if (!restaurants.isEmpty()) {
            RestaurantBean first = restaurants.get(0);
            familyCurrency = first.getCurrency() == null ? "" : first.getCurrency();
            danishFamily = RestaurantUtils.isDanishRest(first);
        }
        findNextOpenDay(context);
    }

    /** The first of the next seven days on which a restaurant not on vacation opens, and its earliest opening. */
    private void findNextOpenDay(Context context) {
        nextOpenDayIndex = -1;
        int today = TimeUtilsKt.isoToday();
        // Checks tomorrow (i = 1) through today a week on (i = 7). ISO days run 1..7, and the
        // formula wraps past Sunday: for Sunday (7), i = 1 gives (7 - 1 + 1) % 7 + 1 = 1, Monday.
        for (int i = 1; i <= 7 && nextOpenDayIndex < 0; i++) {
            int day = (today - 1 + i) % 7 + 1;
            // The earliest opening over both methods and every restaurant not on vacation.
            int earliest = Integer.MAX_VALUE;
            for (RestaurantBean restaurant : allRestaurants) {
                if (restaurantOnVacationList.contains(restaurant)) {
                    continue;
                }
                for (boolean isDelivery : new boolean[]{true, false}) {
                    int[] window = RestaurantUtils.window(restaurant, restaurant.getHoursForDay(day), isDelivery);
                    if (window != null) {
                        earliest = Math.min(earliest, window[0]);
                    }
                }
            }
            // When no day is found only the index is reset; both strings keep their earlier
            // values.
            if (earliest != Integer.MAX_VALUE) {
                nextOpenDayIndex = day - 1;
                minimalTimeString = Util.millisTimeToStr(earliest);
                // Without a context the index and time are still set, but the day name is "".
                nextOpenDayString = context == null ? "" : Util.daysOfWeek(context).get(nextOpenDayIndex);
            }
        }
    }

    /** Index of tomorrow in Util.daysOfWeek (0 = Monday .. 6 = Sunday). */
    public int indexTomorrowDay() {
        // isoToday runs 1..7 (Monday..Sunday), so each value already equals tomorrow's 0-based
        // index, except Sunday, where 7 % 7 = 0 gives Monday.
        return TimeUtilsKt.isoToday() % 7;
    }

    public boolean checkThatSomeRestaurantOpenToday() {
        return !delivery.possibleNow.isEmpty() || !collection.possibleNow.isEmpty();
    }

    /**
     * Every delivery and collection still to come today ends at the same time, within the
     * last-ordering countdown.
     */
    public boolean isAllRestaurantsHasSameDeliveryTakeawayClosingTimeValue() {
        // A set, so equal minutes from many restaurants count once. With nothing possible today it
        // is empty and this is false.
        return closingMinutes.size() == 1
                && closingMinutes.iterator().next() <= RestaurantUtils.LAST_ORDERING_COUNTDOWN_MINUTES;
    }

    /** Minutes left to order from the family when all close together, else -1. */
    public int lastOrderTimeMins() {
        return isAllRestaurantsHasSameDeliveryTakeawayClosingTimeValue() ? closingMinutes.iterator().next() : -1;
    }

    /** Minutes until the last delivery of today closes while within the countdown, else -1. */
    public int calculateMaxLatestDeliveryOrderTime() {
        return delivery.latestOrderMinutes();
    }

    public int calculateMaxLatestTakeawayOrderTime() {
        return collection.latestOrderMinutes();
    }

    /** Shortest delivery time (minutes) of the restaurants possible now, 0 without any. */
    public int getApproxDeliveryTime() {
        return delivery.approxTime();
    }

    public int getApproxCollectionTime() {
        return collection.approxTime();
    }

    public ArrayList<RestaurantBean> getAllRestaurants() {
        return allRestaurants;
    }

    public ArrayList<RestaurantBean> getRestaurantOnVacationList() {
        return restaurantOnVacationList;
    }

    public boolean isAllRestaurantOnVacation() {
        // An empty family is not counted as all on vacation.
        return !allRestaurants.isEmpty() && restaurantOnVacationList.size() == allRestaurants.size();
    }

    public boolean isSomeOfRestaurantOnVacation() {
        return !restaurantOnVacationList.isEmpty() && !isAllRestaurantOnVacation();
    }

    /** Restaurants offering delivery, not on vacation, whatever their hours today. */
    public ArrayList<RestaurantBean> getPossibleToDelivery() {
        return delivery.possible;
    }

    public ArrayList<RestaurantBean> getPossibleToCollection() {
        return collection.possible;
    }

    public ArrayList<RestaurantBean> getPossibleToDeliveryNow() {
        return delivery.possibleNow;
    }

    public ArrayList<RestaurantBean> getPossibleToCollectionNow() {
        return collection.possibleNow;
    }

    /** A delivery order can be placed today. */
    public boolean isHasDeliveryRestaurants() {
        return !delivery.possibleNow.isEmpty();
    }

    public boolean isHasTakeawayRestaurants() {
        return !collection.possibleNow.isEmpty();
    }

    /** Some restaurant of the family offers delivery at all (on vacation included). */
    public boolean isDeliveryAvailable() {
        return delivery.available;
    }

    public boolean isTakeawayAvailable() {
        return collection.available;
    }

    /** Delivery is possible today but no restaurant delivers yet. */
    public boolean isDeliveryPreOrder() {
        return delivery.isPreOrder();
    }

    public boolean isCollectionPreOrder() {
        return collection.isPreOrder();
    }

    /** Earliest delivery opening later today ("HH:mm"), "" when none. */
    public String getMinimalDeliveryTime() {
        return delivery.minimalTime();
    }

    public String getMinimalCollectionTime() {
        return collection.minimalTime();
    }

    /** 0 = Monday .. 6 = Sunday, -1 when no restaurant opens within a week. */
    public int getNextOpenDayIndex() {
        return nextOpenDayIndex;
    }

    public String getNextOpenDayString() {
        return nextOpenDayString;
    }

    /** Earliest opening ("HH:mm") on the next open day. */
    public String getMinimalTimeString() {
        return minimalTimeString;
    }

    public String getFamilyCurrency() {
        return familyCurrency;
    }

    /** Prices are Danish: currency DKK or country DK (from the first restaurant). */
    public boolean isDanishFamily() {
        return danishFamily;
    }

    /** One ordering method (delivery or collection) over the family. */
    private static class Mode {
        private final boolean isDelivery;
        private final ArrayList<RestaurantBean> possible = new ArrayList<>();
        private final ArrayList<RestaurantBean> possibleNow = new ArrayList<>();
        private boolean available;
        private boolean someOpenNow;
        /**
         * MAX_VALUE and -1 mean "none seen" until add lowers or raises them.
         */
        private int earliestOpeningLater = Integer.MAX_VALUE;
        private int latestClosingMinutes = -1;
        private int shortestTime = Integer.MAX_VALUE;

        private Mode(boolean isDelivery) {
            this.isDelivery = isDelivery;
        }

        private void add(RestaurantBean restaurant, int now, Set<Integer> closingMinutes) {
            if (!(isDelivery ? restaurant.isCanDelivery() : restaurant.isCanTakeaway())) {
                return;
            }
            possible.add(restaurant);
            int[] window = RestaurantUtils.todayWindow(restaurant, isDelivery);
            // No window means closed today for this method, and past closing means over for today.
            // Either way the restaurant stays only in possible.
            if (window == null || now >= window[1]) {
                return;
            }
            possibleNow.add(restaurant);
            shortestTime = Math.min(shortestTime, isDelivery ? restaurant.getDeliveryTime() : restaurant.getTakeAwayTime());
            // Before opening this is a later-today opening; from opening until closing it is open
            // now.
            if (now < window[0]) {
                earliestOpeningLater = Math.min(earliestOpeningLater, window[0]);
            } else {
                someOpenNow = true;
            }
            // Restaurants yet to open add their minutes too, so the family countdown covers every
            // closing still ahead today.
            int minutes = RestaurantUtils.minutesUntil(window[1], now);
            latestClosingMinutes = Math.max(latestClosingMinutes, minutes);
            closingMinutes.add(minutes);
        }

        private boolean isPreOrder() {
            // A pre-order: something opens later today, but nothing is open now.
            return !possibleNow.isEmpty() && !someOpenNow;
        }

        private String minimalTime() {
            return earliestOpeningLater == Integer.MAX_VALUE ? "" : Util.millisTimeToStr(earliestOpeningLater);
        }

        private int latestOrderMinutes() {
            return latestClosingMinutes >= 0 && latestClosingMinutes <= RestaurantUtils.LAST_ORDERING_COUNTDOWN_MINUTES
                    ? latestClosingMinutes : -1;
        }

        private int approxTime() {
            return shortestTime == Integer.MAX_VALUE ? 0 : shortestTime;
        }
    }
}
