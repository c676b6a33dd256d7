/*
 * Starts the splash activity against the test server and waits until it starts MainActivity and
 * finishes itself. One test checks that the server's customization is kept in the application and
 * drawn as the splash background. The other points the app at an address where nothing answers and
 * checks that MainActivity still opens with no customization kept. setUp records the server's URL
 * so that test can restore it.
 */
package com.jalnetro.jalnetro;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.jalnetro.jalnetro.activity.MainActivity;
import com.jalnetro.jalnetro.activity.SplashScreenActivity;
import com.jalnetro.jalnetro.beans.response.AppCustomizationBean;
import com.jalnetro.jalnetro.other.IWaiterApplication;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The splash screen fetches, keeps and applies the customization, and always goes on to MainActivity. */
@RunWith(RobolectricTestRunner.class)
public class SplashScreenTest {
    /**
     * The server's base URL, kept so the failing-server test can put the system property back for
     * later tests.
     */
    private String serverUrl;

    @Before
    public void setUp() {
        serverUrl = TestServer.start().baseUrl();
    }

    @Test
    public void customizationIsKeptAppliedAndMainActivityOpens() {
        SplashScreenActivity splash = openSplashUntilMain();
        AppCustomizationBean bean = IWaiterApplication.getInstance().getAppCustomizationBean();
        assertNotNull(bean);
        assertEquals("#FFF8E1", bean.getBackgroundGradientFirst());
        assertEquals("#FFE0B2", bean.getBackgroundGradientSecond());
        // the background image wins over the gradient, drawn at the server's 40 % opacity
        Drawable background = splash.findViewById(R.id.parent_rl).getBackground();
        assertTrue(background instanceof BitmapDrawable);
        // 40% of the full alpha 255 is 102.
        assertEquals(102, background.getAlpha());
    }

    @Test
    public void serverDownStillOpensMainActivity() {
        // Port 1 on the loopback address has nothing listening, so every request the splash makes
        // fails.
        System.setProperty("ordering.server.url", "http://127.0.0.1:1/api/");
        try {
            openSplashUntilMain();
            assertNull(IWaiterApplication.getInstance().getAppCustomizationBean());
        } finally {
            // Restored in finally so a failed assertion cannot leave later tests pointing at the
            // dead address.
            System.setProperty("ordering.server.url", serverUrl);
        }
    }

    private static SplashScreenActivity openSplashUntilMain() {
        SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        Intent[] next = new Intent[1];
        // Polls for up to 20 seconds until the splash has started an activity, and captures that
        // intent in the one-element array.
        assertTrue(TestServer.idleUntil(() -> (next[0] = shadowOf(splash).getNextStartedActivity()) != null, 20000));
        assertEquals(MainActivity.class.getName(), next[0].getComponent().getClassName());
        // The splash must finish itself rather than stay behind MainActivity.
        assertTrue(splash.isFinishing());
        return splash;
    }
}
