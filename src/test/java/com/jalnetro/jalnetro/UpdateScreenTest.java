/*
 * Rewrites the server's latest and minimum app versions, starts MainActivity and waits for the
 * update screen. When the app's version is at least the minimum, the continue link is shown and
 * leads to the restaurant list. When it is below the minimum, continue is hidden, back finishes
 * the activity and the application still asks for the update request. The Data rule puts the
 * original versions back after each test.
 */
package com.jalnetro.jalnetro;

import android.view.View;

import com.jalnetro.jalnetro.activity.MainActivity;
import com.jalnetro.jalnetro.fragment.SelectRestaurantFragment;
import com.jalnetro.jalnetro.fragment.UpdateFragment;
import com.jalnetro.jalnetro.other.IWaiterApplication;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static com.jalnetro.jalnetro.HomeScreenTest.current;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The update check of the home screen, against versions the server marks old (the app is 6.25.0). */
@RunWith(RobolectricTestRunner.class)
public class UpdateScreenTest {
    @Rule
    public final TestServer.Data server = new TestServer.Data();

    @Test
    public void optionalUpdateOffersContinueToTheRestaurantList() {
        // 6.25.0 is below the latest 7.0.0 but not below the minimum 6.0.0, so the update is
        // optional.
        MainActivity main = openUpdateScreen("7.0.0", "6.0.0");
        View continueTv = main.findViewById(R.id.update_fragment_continue_tv);
        assertEquals(View.VISIBLE, continueTv.getVisibility());
        continueTv.performClick();
        assertTrue(TestServer.idleUntil(() -> current(main) instanceof SelectRestaurantFragment, 5000));
    }

    @Test
    public void forcedUpdateHidesContinueAndBackClosesTheApp() {
        // 6.25.0 is below the minimum 7.0.0, so the update is forced.
        MainActivity main = openUpdateScreen("7.0.0", "7.0.0");
        assertEquals(View.GONE, main.findViewById(R.id.update_fragment_continue_tv).getVisibility());
        main.onBackPressed();
        assertTrue(main.isFinishing());
        assertTrue(IWaiterApplication.getInstance().isNeedMakeUpdateRequest());
    }

    private MainActivity openUpdateScreen(String latest, String minimum) {
        // Uses the same lock the Data rule takes when it restores the data.
        synchronized (server.data()) {
            server.data().getAsJsonObject("app").addProperty("latestVersion", latest);
            server.data().getAsJsonObject("app").addProperty("minimumVersion", minimum);
        }
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Waits up to 20 seconds because the version check goes over the network before
        // UpdateFragment and its continue view appear.
        assertTrue(TestServer.idleUntil(() -> current(main) instanceof UpdateFragment
                && main.findViewById(R.id.update_fragment_continue_tv) != null, 20000));
        return main;
    }
}
