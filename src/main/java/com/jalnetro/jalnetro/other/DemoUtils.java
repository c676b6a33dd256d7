package com.jalnetro.jalnetro.other;

import com.jalnetro.jalnetro.BuildConfig;

/**
 * The demo build (application id ending in ".demo") signs in with a script account on start.
 */
public final class DemoUtils {
    private DemoUtils() {
    }

    public static boolean isDemo() {
        // Fixed at build time by the application id, so the same code serves both builds.
        return BuildConfig.APPLICATION_ID.endsWith(".demo");
    }
}
