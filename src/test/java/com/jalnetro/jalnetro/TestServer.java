package com.jalnetro.jalnetro;

import android.os.Looper;

import com.squareup.picasso.PicassoProvider;

import org.robolectric.Robolectric;

import java.util.function.BooleanSupplier;

import stubs.server.OrderingServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part for tests and the start: starts the stand-in ordering server once, points the app
 * at it through its setting, and creates the manifest's Picasso provider, as a device would.
 */
public final class TestServer {
    private static OrderingServer server;

    private TestServer() {
    }

    public static synchronized OrderingServer start() {
        if (server == null) {
            server = OrderingServer.start(0);
        }
        System.setProperty("ordering.server.url", server.baseUrl());
        Robolectric.setupContentProvider(PicassoProvider.class, "com.jalnetro.freshkbho.com.squareup.picasso");
        return server;
    }

    /** Runs the paused main looper (and its timers) until the condition holds, while io threads work. */
    public static boolean idleUntil(BooleanSupplier condition, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
            if (condition.getAsBoolean()) {
                return true;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        return false;
    }
}
