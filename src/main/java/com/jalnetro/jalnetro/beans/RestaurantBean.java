package com.jalnetro.jalnetro.beans;

import android.content.Context;

import com.jalnetro.jalnetro.R;
import com.jalnetro.jalnetro.models.SpecialOffer;
import com.jalnetro.jalnetro.other.TimeUtilsKt;
import com.jalnetro.jalnetro.other.Util;

import java.util.ArrayList;
import java.util.List;

/**
 * A restaurant of the family with its ordering settings and weekly opening hours. Times of day
 * are milliseconds since local midnight; prices are in currency units.
 */
public class RestaurantBean {

    private int id;
    private String name;
    private String address;
    private String city;
    private double latitude;
    private double longitude;
    private String currency;
    private int deliveryPriceModeId;
    private double deliveryMinAmount;
    private double deliveryZoneMinAmount;
    private int takeAwayTime;
    private int deliveryTime;
    private boolean canDelivery;
    private boolean canTakeaway;
    private Country country;
    /**
     * May be null or lack days; a missing day counts as closed.
     */
    private ArrayList<OpeningHoursBean> openingHours;
    private ArrayList<TemporaryClosing> temporaryClosing;
    private List<SpecialOffer> specialOffers;
    /**
     * Not from the server. It stays -1 until set.
     */
    private transient double distanceToUser = -1;

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getAddress() {
        return address;
    }

    public String getCity() {
        return city;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public String getCurrency() {
        return currency;
    }

    public int getDeliveryPriceModeId() {
        return deliveryPriceModeId;
    }

    public void setDeliveryPriceModeId(int deliveryPriceModeId) {
        this.deliveryPriceModeId = deliveryPriceModeId;
    }

    public double getDeliveryMinAmount() {
        return deliveryMinAmount;
    }

    public void setDeliveryMinAmount(double deliveryMinAmount) {
        this.deliveryMinAmount = deliveryMinAmount;
    }

    public double getDeliveryZoneMinAmount() {
        return deliveryZoneMinAmount;
    }

    public void setDeliveryZoneMinAmount(double deliveryZoneMinAmount) {
        this.deliveryZoneMinAmount = deliveryZoneMinAmount;
    }

    /** Minutes needed to prepare a collection order. */
    public int getTakeAwayTime() {
        return takeAwayTime;
    }

    /** Minutes needed to deliver an order. */
    public int getDeliveryTime() {
        return deliveryTime;
    }

    public boolean isCanDelivery() {
        return canDelivery;
    }

    public boolean isCanTakeaway() {
        return canTakeaway;
    }

    public Country getCountry() {
        return country;
    }

    public ArrayList<TemporaryClosing> getTemporaryClosing() {
        return temporaryClosing;
    }

    public List<SpecialOffer> getSpecialOffers() {
        return specialOffers;
    }

    /** Metres to the user, negative when unknown. */
    public double getDistanceToUser() {
        return distanceToUser;
    }

    public void setDistanceToUser(double distanceToUser) {
        this.distanceToUser = distanceToUser;
    }

    /** Hours of a day (1 = Monday .. 7 = Sunday), null when the restaurant is closed that day. */
    public OpeningHoursBean getHoursForDay(int isoDayOfWeek) {
        if (openingHours != null) {
            for (OpeningHoursBean hours : openingHours) {
                if (hours.getDayOfWeek() == isoDayOfWeek) {
                    return hours;
                }
            }
        }
        return null;
    }

    public OpeningHoursBean getTodayHours() {
        return getHoursForDay(TimeUtilsKt.isoToday());
    }

    /** Minutes added to now for the first possible pickup time of the ordering method. */
    public int getPickupTimeDelta(boolean isDelivery) {
        return isDelivery ? deliveryTime : takeAwayTime;
    }

    /** Today's delivery opening time, -1 when delivery is closed today. */
    public int getDeliveryTimeFromInt() {
        return openingTime(true);
    }

    /** Today's opening time for collection, -1 when collection is closed today. */
    public int todayOpenHoursFromInMills() {
        return openingTime(false);
    }

    /**
     * Earliest pickup time today: the later of now and today's opening of the ordering method,
     * plus its preparation or delivery minutes.
     */
    public int getMinimumTime(boolean wantDelivery, boolean wantTakeaway) {
        // If the method is closed today, the opening time is -1 and now wins. With now 11:47
        // (42,420,000), opening 12:00 (43,200,000) and 30 minutes, the result is 45,000,000
        // (12:30). The result can pass 24:00.
        return Math.max(nowMillis(), openingTime(wantDelivery)) + getPickupTimeDelta(wantDelivery) * 60 * 1000;
    }

    /**
     * Checks a pickup time for today. Returns null when it is valid, otherwise the error to show;
     * a time earlier than the minimum by more than {@code toleranceMillis} gives the minimum-time
     * error followed by the earliest time.
     */
    public String isPickTimeValid(int timeMillis, boolean isDelivery, boolean isTakeaway, Context context,
                                  int toleranceMillis) {
        // Hours may be null. The check below returns first in that case, since openingTime gives
        // -1 for a missing day.
        OpeningHoursBean hours = getTodayHours();
        if (openingTime(isDelivery) < 0) {
            return context.getString(isDelivery ? R.string.pickup_time_delivery_closed_today
                    : R.string.pickup_time_collection_closed_today);
        }
        int minimumTime = getMinimumTime(isDelivery, isTakeaway);
        // The tolerance lets a time slightly before the minimum pass. With 60,000, 12:29 passes
        // against a 12:30 minimum.
        if (timeMillis < minimumTime - toleranceMillis) {
            return context.getString(R.string.new_order_dialog_pickuptime_min_time_err) + " "
                    + Util.millisTimeToStr(minimumTime);
        }
        int closing = isDelivery ? hours.getDeliveryToMillis() : hours.getTakeawayToMillis();
        // A closing past midnight is above 24 hours in ms. So 23:30 passes before a 01:00 closing,
        // stored as 25:00.
        if (timeMillis > closing) {
            return context.getString(R.string.pickup_time_after_closing, Util.millisTimeToStr(closing));
        }
        return null;
    }

    /**
     * Day the restaurant next opens as 0 = Monday .. 6 = Sunday: today while it has not closed
     * for the day yet, otherwise the next day with opening hours.
     */
    public int openDayIndex() {
        int today = TimeUtilsKt.isoToday();
        OpeningHoursBean hours = getHoursForDay(today);
        // Uses the later closing of the two methods. A closed method gives -1, so the open one
        // decides. With both closed, now is never below -1 and the search moves on.
        if (hours != null && nowMillis() < Math.max(hours.getDeliveryToMillis(), hours.getTakeawayToMillis())) {
            return today - 1;
        }
        for (int i = 1; i <= 7; i++) {
            // Wraps Sunday to Monday. Today 7 with i = 1 gives (6 + 1) % 7 + 1 = 1. With i = 7 it
            // reaches today next week.
            int day = (today - 1 + i) % 7 + 1;
            OpeningHoursBean next = getHoursForDay(day);
            if (next != null && (next.getDeliveryFromMillis() >= 0 || next.getTakeawayFromMillis() >= 0)) {
                return day - 1;
            }
        }
        // Reached only when no day of the week has any opening time.
        return today - 1;
    }

    private int openingTime(boolean delivery) {
        OpeningHoursBean hours = getTodayHours();
        if (hours == null) {
            return -1;
        }
        return delivery ? hours.getDeliveryFromMillis() : hours.getTakeawayFromMillis();
    }

    /** Now, to the minute, in ms since midnight. */
    private static int nowMillis() {
        // Truncates to the whole minute: 12:34:56 gives 12:34:00, so second-level checks do not
        // flip.
        return TimeUtilsKt.currentTimeInMills() / 60000 * 60000;
    }

    public static class Country {
        private String code;

        public String getCode() {
            return code;
        }
    }

    /** A period, in epoch milliseconds, when the restaurant takes no orders. */
    public static class TemporaryClosing {
        /**
         * Boxed, so either end may be null.
         */
        private Long closedFromLong;
        private Long closedToLong;
        private String messageHeader;
        private String message;

        public Long getClosedFromLong() {
            return closedFromLong;
        }

        public Long getClosedToLong() {
            return closedToLong;
        }

        public String getMessageHeader() {
            return messageHeader;
        }

        public String getMessage() {
            return message;
        }
    }
}
