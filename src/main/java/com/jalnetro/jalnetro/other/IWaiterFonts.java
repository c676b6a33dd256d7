/*
 * Hands out one lazily created instance holding two system sans-serif typefaces, regular and
 * medium weight, built once when that instance is made.
 */
package com.jalnetro.jalnetro.other;

import android.content.Context;
import android.graphics.Typeface;

/**
 * The app's two faces: the system's Roboto regular and medium.
 */
public class IWaiterFonts {
    private static IWaiterFonts instance;

    private final Typeface robotoRegular = Typeface.create("sans-serif", Typeface.NORMAL);
    private final Typeface robotoMedium = Typeface.create("sans-serif-medium", Typeface.NORMAL);

    private IWaiterFonts() {
    }

    /**
     * Synchronized so concurrent first calls still create just one instance; the context argument
     * plays no part in the result.
     */
    public static synchronized IWaiterFonts get(Context context) {
        if (instance == null) {
            instance = new IWaiterFonts();
        }
        return instance;
    }

    public static Typeface getMediumTypeface(Context context) {
        return get(context).getRobotoMedium();
    }

    public Typeface getRobotoRegular() {
        return robotoRegular;
    }

    public Typeface getRobotoMedium() {
        return robotoMedium;
    }
}
