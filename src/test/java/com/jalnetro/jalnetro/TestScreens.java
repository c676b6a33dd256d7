package com.jalnetro.jalnetro;

import android.app.Dialog;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.jalnetro.jalnetro.activity.MainActivity;
import com.jalnetro.jalnetro.beans.MenuCategoryBean;
import com.jalnetro.jalnetro.beans.RestaurantBean;
import com.jalnetro.jalnetro.network.NetworkService;
import com.jalnetro.jalnetro.other.IWaiterApplication;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;
import java.util.function.BooleanSupplier;

/**
 * The screen tests' shared steps: the app state the home screen and the menu leave behind for the
 * basket (restaurant 11 of the stand-in server, a small ordered menu), and reading the screens.
 */
final class TestScreens {
    /**
     * Gson's default reader accepts the unquoted names and single quotes; the item order, kebab
     * then chips, matches the quantities in basket.
     */
    private static final String MENU = "[{id: 1, title: 'Kebabs', discount: 0, menuItems: ["
            + "{restaurantMenuItemId: 101, title: 'Chicken kebab', price: 8.0},"
            + "{restaurantMenuItemId: 102, title: 'Chips', price: 2.5}]}]";

    private TestScreens() {
    }

    /**
     * A test's rule: the app reads the local clock; a zone where it is now about noon keeps every
     * order far from restaurant 11's closing at midnight, whatever the time of day of the run.
     */
    public static final class NoonClock extends ExternalResource {
        private TimeZone savedZone;

        @Override
        protected void before() {
            // Saved so after() puts the JVM-wide default back for the tests that follow.
            savedZone = TimeZone.getDefault();
            // offset = 12 − UTC hour, e.g. 15:40 UTC gives −3 and "Etc/GMT+3", whose sign is
            // inverted, so local time is 12:40; UTC hours 0 to 23 give Etc/GMT-12 to Etc/GMT+11,
            // all existing zones.
            int offset = 12 - Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY);
            TimeZone.setDefault(TimeZone.getTimeZone(offset == 0 ? "UTC" : "Etc/GMT" + (offset > 0 ? "-" : "+") + Math.abs(offset)));
        }

        @Override
        protected void after() {
            TimeZone.setDefault(savedZone);
        }
    }

    /**
     * Starts MainActivity and leaves the state of a basket at restaurant 11 holding the given
     * numbers of kebabs (8.00) and chips (2.50), for delivery or collection, as soon as possible.
     */
    static MainActivity basket(int kebabs, int chips, boolean delivery) {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        IWaiterApplication app = IWaiterApplication.getInstance();
        // Blocks the test thread until the server answers; if no restaurant has id 11, the app's
        // restaurant is left unchanged.
        for (RestaurantBean restaurant : NetworkService.getInstance(activity).getRestaurantsById("482")
                .toBlocking().first().getRestaurants()) {
            if (restaurant.getId() == 11) {
                app.setRestaurantBean(restaurant);
            }
        }
        // Parsed fresh on every call, so quantities never carry over between tests.
        List<MenuCategoryBean> menu = new Gson().fromJson(MENU, new TypeToken<List<MenuCategoryBean>>() { }.getType());
        int[] quantities = {kebabs, chips};
        for (int i = 0; i < quantities.length; i++) {
            // A quantity of 0 adds nothing, leaving that item out of the basket.
            if (quantities[i] > 0) {
                menu.get(0).getMenuItems().get(i).addItemWithAddon(quantities[i], new ArrayList<>());
            }
        }
        app.setRestaurantMenu(menu);
        app.setWantDelivery(delivery);
        app.setWantTakeaway(!delivery);
        app.setUserPressAssapButton(true);
        return activity;
    }

    static void show(MainActivity activity, int screen) {
        // Idles after the switch, so the fragment transaction and its first callbacks run.
        activity.selectFragment(screen);
        idle();
    }

    static Fragment current(MainActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    static boolean until(BooleanSupplier condition) {
        return TestServer.idleUntil(condition, 5000);
    }

    static void idle() {
        // The condition is never true, so this always runs the full 300 ms of looper time.
        TestServer.idleUntil(() -> false, 300);
    }

    static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    static boolean shown(View parent, int id) {
        return parent.findViewById(id).getVisibility() == View.VISIBLE;
    }

    static void click(View parent, int id) {
        parent.findViewById(id).performClick();
        idle();
    }

    static void type(View parent, int id, String text) {
        ((TextView) parent.findViewById(id)).setText(text);
    }

    /** A shown price ("£0.48") in cents. */
    static int cents(View parent, int id) {
        // Keeps only the digits: "£16.44" gives 1644; a minus sign is dropped, and a thousands
        // separator still reads right, "£1,234.00" giving 123400.
        return Integer.parseInt(text(parent, id).replaceAll("[^0-9]", ""));
    }

    /** The message of the dialog on screen, or null. */
    static String dialogMessage() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The latest dialog is still reported after dismissal, hence the showing check.
        if (dialog == null || !dialog.isShowing()) {
            return null;
        }
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }
}
