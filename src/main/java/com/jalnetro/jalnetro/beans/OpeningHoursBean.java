package com.jalnetro.jalnetro.beans;

/**
 * Opening hours of a restaurant for one day of the week. Times are "HH:mm"; a null pair means
 * that ordering method is closed that day. A closing time at or before the opening time is past
 * midnight.
 */
public class OpeningHoursBean {

    private int dayOfWeek;
    private String deliveryFrom;
    private String deliveryTo;
    private String takeawayFrom;
    private String takeawayTo;

    /** 1 = Monday .. 7 = Sunday. */
    public int getDayOfWeek() {
        return dayOfWeek;
    }

    public int getDeliveryFromMillis() {
        return toMillis(deliveryFrom);
    }

    public int getDeliveryToMillis() {
        return closingMillis(deliveryFrom, deliveryTo);
    }

    public int getTakeawayFromMillis() {
        return toMillis(takeawayFrom);
    }

    public int getTakeawayToMillis() {
        return closingMillis(takeawayFrom, takeawayTo);
    }

    /** Milliseconds since midnight of "HH:mm", -1 for null. */
    static int toMillis(String time) {
        if (time == null) {
            return -1;
        }
        String[] parts = time.trim().split(":");
        // "09:30" gives (9 * 60 + 30) * 60 * 1000 = 34,200,000. Anything after a second colon is
        // ignored. A value without a colon or with non-digits throws.
        return (Integer.parseInt(parts[0]) * 60 + Integer.parseInt(parts[1])) * 60 * 1000;
    }

    /** Closing time; one past midnight counts from the same midnight, e.g. 01:00 gives 25:00. */
    private static int closingMillis(String from, String to) {
        int open = toMillis(from);
        int close = toMillis(to);
        // Either end missing means closed, -1.
        if (open < 0 || close < 0) {
            return -1;
        }
        // Equal times count as open around the clock: 10:00 to 10:00 gives 34:00. 18:00 to 01:00
        // gives 90,000,000 (25:00).
        return close <= open ? close + 24 * 60 * 60 * 1000 : close;
    }
}
