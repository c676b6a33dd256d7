/*
 * Opens the home screen, taps its menu entry and checks the restaurant list. With the server's
 * first two restaurants swapped, the list still puts the open one first. Tapping a row stores that
 * restaurant in the application, and back returns to the delivery/collection screen. The Data rule
 * lets the test rewrite the server's restaurant array and puts the saved data back afterwards.
 */
package com.jalnetro.jalnetro;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonArray;
import com.jalnetro.jalnetro.activity.MainActivity;
import com.jalnetro.jalnetro.fragment.DeliveryCollectionFirstFragment;
import com.jalnetro.jalnetro.fragment.SelectRestaurantFragment;
import com.jalnetro.jalnetro.other.IWaiterApplication;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static com.jalnetro.jalnetro.HomeScreenTest.current;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The restaurant list opened from the home screen's menu entry. */
@RunWith(RobolectricTestRunner.class)
public class RestaurantListTest {
    @Rule
    public final TestServer.Data server = new TestServer.Data();

    @Test
    public void listIsSortedByAvailabilityAndTapStoresTheRestaurant() {
        // the server lists Headingley (on vacation) before Briggate (always open); Holbeck's hours
        // depend on the clock, so it is left out
        synchronized (server.data()) {
            JsonArray restaurants = server.data().getAsJsonArray("restaurants");
            JsonArray reordered = new JsonArray();
            reordered.add(restaurants.get(1));
            reordered.add(restaurants.get(0));
            // Replacing the whole "restaurants" entry leaves just these two, so the list below
            // must show exactly two rows.
            server.data().add("restaurants", reordered);
        }
        MainActivity main = HomeScreenTest.openHome();
        main.findViewById(R.id.seeMenuLl).performClick();
        RecyclerView[] list = new RecyclerView[1];
        // The lambda stores the RecyclerView in the one-element array so later lines can use it.
        // The condition holds only once the list fragment is current and both rows are bound, and
        // it is polled for up to 5 seconds.
        assertTrue(TestServer.idleUntil(() -> current(main) instanceof SelectRestaurantFragment
                && (list[0] = main.findViewById(R.id.restaurantsListView)).getChildCount() == 2, 5000));
        // Briggate comes first although the server sent it second, so this order comes from the
        // app's sorting, not from the server's.
        assertRow(list[0].getChildAt(0), "Corner Grill House Briggate", "Open now");
        assertRow(list[0].getChildAt(1), "Corner Grill House Headingley", "Closed now");

        list[0].getChildAt(0).performClick();
        // 11 is the id the application must now hold for the tapped Briggate row.
        assertEquals(11, IWaiterApplication.getInstance().getRestaurantBean().getId());

        main.onBackPressed();
        assertTrue(TestServer.idleUntil(() -> current(main) instanceof DeliveryCollectionFirstFragment, 5000));
    }

    private static void assertRow(View row, String name, String status) {
        assertEquals(name, ((TextView) row.findViewById(R.id.restaurant_name_tv)).getText().toString());
        assertEquals(status, ((TextView) row.findViewById(R.id.restaurant_status_tv)).getText().toString());
    }
}
