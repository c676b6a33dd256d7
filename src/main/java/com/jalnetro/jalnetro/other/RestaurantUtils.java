package com.jalnetro.jalnetro.other;

import android.content.Context;
import android.location.Location;

import com.jalnetro.jalnetro.R;
import com.jalnetro.jalnetro.beans.OpeningHoursBean;
import com.jalnetro.jalnetro.beans.RestaurantBean;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Opening rules of a restaurant. Times are int milliseconds since local midnight (t), taken
 * against today's opening hours; delivery and collection each have their own hours. A restaurant
 * on vacation (inside one of its temporary closings) is neither open nor opening later.
 */
public class RestaurantUtils {

    /** Minutes before the closing time of an ordering method from which the countdown runs. */
    static final int LAST_ORDERING_COUNTDOWN_MINUTES = 60;

    private static final int MINUTE_MS = 60 * 1000;

    /** Open now or later today for delivery or collection, i.e. an order can still be placed today. */
    public static boolean isOpenToday(RestaurantBean restaurant, Context context, int t) {
        // Opening later counts too, so this is true before opening time; on vacation every window
        // is null, so it is false.
        return isModeOpenNow(restaurant, true, t) || isModeOpenNow(restaurant, false, t)
                || isModeOpenLater(restaurant, true, t) || isModeOpenLater(restaurant, false, t);
    }

    /** Takes no more orders today: on vacation, or neither method is open now or later today. */
    public static boolean isRestaurantClosed(RestaurantBean restaurant, Context context, int t) {
        return !isOpenToday(restaurant, context, t);
    }

    /** Delivery or collection open at the current time. */
    public static boolean isOpenNow(RestaurantBean restaurant, Context context) {
        // Local device time, from 0 to 86_399_999.
        int now = TimeUtilsKt.currentTimeInMills();
        return isModeOpenNow(restaurant, true, now) || isModeOpenNow(restaurant, false, now);
    }

    public static boolean isDeliveryAvailableNow(RestaurantBean restaurant, Context context, int t) {
        return isModeOpenNow(restaurant, true, t);
    }

    /** Delivery opens later today (pre-order). */
    public static boolean checkIsDeliveryOpenLater(RestaurantBean restaurant, Context context, int t) {
        return isModeOpenLater(restaurant, true, t);
    }

    /** Collection opens later today (pre-order). */
    public static boolean checkIsTakeAwayOpenLater(RestaurantBean restaurant, Context context, int t) {
        return isModeOpenLater(restaurant, false, t);
    }

    /** The chosen method is not open yet but opens later today. */
    public static boolean isPreOrder(RestaurantBean restaurant, Context context, int t, boolean isTakeaway,
                                     boolean isDelivery) {
        return (isTakeaway && isModeOpenLater(restaurant, false, t)) || (isDelivery && isModeOpenLater(restaurant, true, t));
    }

    /** Choosing a time is pointless while the last-ordering countdown of the method runs. */
    public static boolean isNeedBlockChooseTimePossibility(RestaurantBean restaurant, boolean isDelivery) {
        // lastOrderingMinutes is -1 when the method is closed or more than 60 minutes remain, else
        // 1 to 60, so any non-negative value blocks.
        return lastOrderingMinutes(restaurant, isDelivery, TimeUtilsKt.currentTimeInMills()) >= 0;
    }

    public static boolean isRestaurantOnVacation(RestaurantBean restaurant) {
        // restaurant must be non-null.
        return getCurrentVacationObject(restaurant.getTemporaryClosing()) != null;
    }

    /**
     * The temporary closing that holds the current moment, or null. A missing start means it has
     * started, a missing end means it lasts until further notice.
     */
    public static RestaurantBean.TemporaryClosing getCurrentVacationObject(List<RestaurantBean.TemporaryClosing> closings) {
        if (closings == null) {
            return null;
        }
        // Closings are compared with wall-clock epoch ms, not with the ms-since-midnight times
        // used for opening hours.
        long now = System.currentTimeMillis();
        for (RestaurantBean.TemporaryClosing closing : closings) {
            // Start is inclusive and end exclusive; when closings overlap, the first in list order
            // wins.
            if ((closing.getClosedFromLong() == null || closing.getClosedFromLong() <= now)
                    && (closing.getClosedToLong() == null || now < closing.getClosedToLong())) {
                return closing;
            }
        }
        return null;
    }

    /** Header of the current closing, or the generic vacation text when it has none. */
    public static String getVacationHeaderText(List<RestaurantBean.TemporaryClosing> closings) {
        RestaurantBean.TemporaryClosing closing = getCurrentVacationObject(closings);
        if (closing != null && closing.getMessageHeader() != null && !closing.getMessageHeader().isEmpty()) {
            return closing.getMessageHeader();
        }
        return IWaiterApplication.getInstance().getString(R.string.we_are_on_vacation);
    }

    /** Why the restaurant takes no order now: its vacation message, else the day it opens again. */
    public static String getInfoBannerStatus(RestaurantBean restaurant, Context context) {
        RestaurantBean.TemporaryClosing closing = getCurrentVacationObject(restaurant.getTemporaryClosing());
        if (closing != null) {
            // A message goes on its own line under the header; without one, only the header shows.
            String message = closing.getMessage() == null ? "" : "\n" + closing.getMessage();
            return getVacationHeaderText(restaurant.getTemporaryClosing()) + message;
        }
        return context.getString(R.string.restaurant_main_menu_fragment_sorry_we_closed,
                Util.daysOfWeek(context).get(restaurant.openDayIndex()));
    }

    /** Minutes left to order delivery while its countdown runs, else -1. */
    public static int getDeliveryLastOrderingMinutes(IWaiterApplication application, RestaurantBean restaurant) {
        return lastOrderingMinutes(restaurant, true, TimeUtilsKt.currentTimeInMills());
    }

    /** Minutes left to order collection while its countdown runs, else -1. */
    public static int getTakeawayLastOrderingMinutes(IWaiterApplication application, RestaurantBean restaurant) {
        return lastOrderingMinutes(restaurant, false, TimeUtilsKt.currentTimeInMills());
    }

    /** Hour of day of a time in ms since midnight; times past midnight (24:15) wrap to 0. */
    public static int calculateHourTime(int millis) {
        // Example: 24:15 is 87_300_000 ms, which is 24 whole hours and is shown as hour 0.
        return millis / (60 * MINUTE_MS) % 24;
    }

    public static int calculateMinuteTime(int millis) {
        // Example: 87_300_000 ms is 1455 whole minutes, which gives minute 15.
        return millis / MINUTE_MS % 60;
    }

    public static boolean isIrelandRest(RestaurantBean restaurant) {
        return restaurant.getCountry() != null && "IE".equalsIgnoreCase(restaurant.getCountry().getCode());
    }

    /** Danish prices: currency DKK or country DK. */
    public static boolean isDanishRest(RestaurantBean restaurant) {
        return "DKK".equalsIgnoreCase(restaurant.getCurrency())
                || (restaurant.getCountry() != null && "DK".equalsIgnoreCase(restaurant.getCountry().getCode()));
    }

    /** Stores each restaurant's straight-line distance to the location, in metres. */
    public static void setDistanceToRestaurantList(ArrayList<RestaurantBean> restaurants, Location location) {
        // A null location leaves the stored distances unchanged.
        if (location == null) {
            return;
        }
        // One array is reused; distanceBetween writes the metres to index 0.
        float[] result = new float[1];
        for (RestaurantBean restaurant : restaurants) {
            Location.distanceBetween(location.getLatitude(), location.getLongitude(),
                    restaurant.getLatitude(), restaurant.getLongitude(), result);
            restaurant.setDistanceToUser(result[0]);
        }
    }

    /** Nearest first; restaurants with an unknown (negative) distance go last. */
    public static void sortRestaurantsByDistance(ArrayList<RestaurantBean> restaurants, Context context) {
        // Collections.sort is stable, so equal distances keep their order.
        Collections.sort(restaurants, (a, b) -> {
            boolean aUnknown = a.getDistanceToUser() < 0;
            boolean bUnknown = b.getDistanceToUser() < 0;
            if (aUnknown != bUnknown) {
                return aUnknown ? 1 : -1;
            }
            return Double.compare(a.getDistanceToUser(), b.getDistanceToUser());
        });
    }

    /** Open now first, then opening later today, then closed today or on vacation; ties keep their order. */
    public static void sortRestaurantsByAvailable(ArrayList<RestaurantBean> restaurants, Context context) {
        // now is read once, so every comparison uses the same instant and the ordering stays
        // consistent.
        int now = TimeUtilsKt.currentTimeInMills();
        Collections.sort(restaurants, (a, b) -> Integer.compare(availabilityRank(a, now), availabilityRank(b, now)));
    }

    private static int availabilityRank(RestaurantBean restaurant, int t) {
        if (isModeOpenNow(restaurant, true, t) || isModeOpenNow(restaurant, false, t)) {
            return 0;
        }
        return isModeOpenLater(restaurant, true, t) || isModeOpenLater(restaurant, false, t) ? 1 : 2;
    }

    /**
     * Today's [opening, closing) of delivery or collection in ms since midnight (a closing past
     * midnight is above 24:00), or null when the restaurant is on vacation or the method is not
     * offered today.
     */
    static int[] todayWindow(RestaurantBean restaurant, boolean delivery) {
        if (isRestaurantOnVacation(restaurant)) {
            return null;
        }
        return window(restaurant, restaurant.getTodayHours(), delivery);
    }

    /** [opening, closing) of a method on a day, ignoring vacations; null when not offered. */
    static int[] window(RestaurantBean restaurant, OpeningHoursBean hours, boolean delivery) {
        // A method the restaurant does not offer has no window on any day.
        if (hours == null || !(delivery ? restaurant.isCanDelivery() : restaurant.isCanTakeaway())) {
            return null;
        }
        int from = delivery ? hours.getDeliveryFromMillis() : hours.getTakeawayFromMillis();
        int to = delivery ? hours.getDeliveryToMillis() : hours.getTakeawayToMillis();
        // A negative from or to marks no hours for that method.
        return from < 0 || to < 0 ? null : new int[]{from, to};
    }

    static boolean isModeOpenNow(RestaurantBean restaurant, boolean delivery, int t) {
        int[] window = todayWindow(restaurant, delivery);
        // Closing is exclusive. t never exceeds 86_399_999, so a closing past midnight keeps the
        // method open until the end of the day by these hours.
        return window != null && window[0] <= t && t < window[1];
    }

    static boolean isModeOpenLater(RestaurantBean restaurant, boolean delivery, int t) {
        int[] window = todayWindow(restaurant, delivery);
        // After closing time this is also false, so the method is then neither open nor opening
        // later.
        return window != null && t < window[0];
    }

    /** Whole minutes, rounded up, until the method closes while it is open at t; else -1. */
    static int minutesToClosing(RestaurantBean restaurant, boolean delivery, int t) {
        if (!isModeOpenNow(restaurant, delivery, t)) {
            return -1;
        }
        // Example: a closing of 22:00 (79_200_000) at 21:15:30 (76_530_000) leaves 2_670_000 ms,
        // which is 44.5 minutes and is given as 45.
        return minutesUntil(todayWindow(restaurant, delivery)[1], t);
    }

    /** Whole minutes from t until a later time, rounded up. */
    static int minutesUntil(int time, int t) {
        // Assumes time >= t; even 1 ms left counts as 1 minute.
        return (time - t + MINUTE_MS - 1) / MINUTE_MS;
    }

    /** Minutes to closing when at most {@link #LAST_ORDERING_COUNTDOWN_MINUTES}, else -1. */
    static int lastOrderingMinutes(RestaurantBean restaurant, boolean delivery, int t) {
        int minutes = minutesToClosing(restaurant, delivery, t);
        // Exactly 60 minutes left already counts.
        return minutes <= LAST_ORDERING_COUNTDOWN_MINUTES ? minutes : -1;
    }
}
