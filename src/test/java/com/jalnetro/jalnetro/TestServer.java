package com.jalnetro.jalnetro;

import android.os.Looper;

import com.google.gson.JsonObject;
import com.squareup.picasso.PicassoProvider;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;

import java.util.function.BooleanSupplier;

import stubs.server.OrderingServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part for tests and the start: starts the stand-in ordering server once, points the app
 * at it through its setting, and creates the manifest's Picasso provider, as a device would.
 */
public final class TestServer {
    /**
     * Shared by every test in the JVM, so it starts only once.
     */
    private static OrderingServer server;

    private TestServer() {
    }

    public static synchronized OrderingServer start() {
        if (server == null) {
            // Port 0 lets the system choose a free port.
            server = OrderingServer.start(0);
        }
        // Set on every call, as a test may point the app elsewhere and must be undone.
        System.setProperty("ordering.server.url", server.baseUrl());
        // Creates Picasso's provider the manifest would create, so Picasso has its context as on a
        // device.
        Robolectric.setupContentProvider(PicassoProvider.class, "com.jalnetro.freshkbho.com.squareup.picasso");
        return server;
    }

    /** Runs the paused main looper (and its timers) until the condition holds, while io threads work. */
    public static boolean idleUntil(BooleanSupplier condition, long timeoutMs) {
        // The wall clock bounds the wait, while the looper's clock moves 100 ms per pass.
        long end = System.currentTimeMillis() + timeoutMs;
        while (System.currentTimeMillis() < end) {
            // Runs every main-thread task and timer due within the next 100 ms of looper time.
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
            if (condition.getAsBoolean()) {
                return true;
            }
            try {
                // Gives background threads real time to deliver results to the main looper.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // Keeps the interrupt flag set; the loop carries on until the timeout.
                Thread.currentThread().interrupt();
            }
        }
        return false;
    }

    /** A test's rule: the started server's data, which the test may change, restored after it. */
    public static final class Data extends ExternalResource {
        private JsonObject saved;

        @Override
        protected void before() {
            // Copied deeply, as tests change nested objects in place, such as the "app" versions.
            saved = start().data().deepCopy();
        }

        @Override
        protected void after() {
            synchronized (server.data()) {
                // Only keys present before the test are put back, each copied so the saved copy is
                // never shared with the server.
                saved.entrySet().forEach(e -> server.data().add(e.getKey(), e.getValue().deepCopy()));
            }
        }

        public JsonObject data() {
            return server.data();
        }
    }
}
