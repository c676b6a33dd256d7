/*
 * Reads the local clock as milliseconds since midnight and as a Monday-based weekday: Calendar's
 * Sunday (1) gives (1+5)%7+1 = 7.
 */
package com.jalnetro.jalnetro.other

import java.util.Calendar

/** Milliseconds since local midnight (10:00 = 36_000_000). */
fun currentTimeInMills(): Int {
    val c = Calendar.getInstance()
    return ((c.get(Calendar.HOUR_OF_DAY) * 60 + c.get(Calendar.MINUTE)) * 60 + c.get(Calendar.SECOND)) * 1000 +
            c.get(Calendar.MILLISECOND)
}

/** Today as 1 = Monday .. 7 = Sunday. */
fun isoToday(): Int = (Calendar.getInstance().get(Calendar.DAY_OF_WEEK) + 5) % 7 + 1
