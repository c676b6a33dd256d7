/*
 * Checks the home screen that MainActivity shows on start, loaded from the server data the Data
 * rule supplies. openHome builds a fresh activity and idles until the home fragment has filled in
 * its delivery price, and every test starts from it. The collection test edits that data under its
 * lock before a second openHome, so the new activity loads the change.
 */
package com.jalnetro.jalnetro;

import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.jalnetro.jalnetro.activity.MainActivity;
import com.jalnetro.jalnetro.fragment.DeliveryCollectionFirstFragment;
import com.jalnetro.jalnetro.fragment.SelectRestaurantFragment;
import com.jalnetro.jalnetro.other.IWaiterApplication;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The home screen: the family's restaurants, the delivery and collection rows, and Back. */
@RunWith(RobolectricTestRunner.class)
public class HomeScreenTest {
    @Rule
    public final TestServer.Data server = new TestServer.Data();

    @Test
    public void showsTheFamilyWithDeliveryAndCollectionRows() {
        MainActivity main = openHome();
        // The family's three restaurants are held on the app singleton once home has loaded.
        assertEquals(3, IWaiterApplication.getInstance().getRestaurantList().size());
        assertEquals("Welcome to Corner Grill House", text(main, R.id.welcomeToFamilyId));
        assertEquals(View.VISIBLE, main.findViewById(R.id.welcomeToFamilyId).getVisibility());
        // Briggate (always open) has the shortest times; the lowest postcode price is 1.50
        assertEquals("35-45 min", text(main, R.id.deliveryTimeTv));
        assertEquals("15-25 min", text(main, R.id.collectionTimeTv));
        assertEquals("From £1.50", text(main, R.id.deliveryFromPriceTv));
        assertTrue(main.findViewById(R.id.deliveryIb).isEnabled());
        assertTrue(main.findViewById(R.id.collectionIb).isEnabled());
    }

    @Test
    public void collectionStoresTheOnlyRestaurantOrOpensTheListForSeveral() {
        MainActivity several = openHome();
        several.findViewById(R.id.collectionIb).performClick();
        // With more than one restaurant able to collect, the click opens the restaurant list
        // instead of choosing one.
        assertTrue(TestServer.idleUntil(() -> current(several) instanceof SelectRestaurantFragment, 5000));

        // Headingley is on vacation; without Holbeck's collection only Briggate is left
        synchronized (server.data()) {
            server.data().getAsJsonArray("restaurants").get(2).getAsJsonObject().addProperty("canTakeaway", false);
        }
        // With one candidate left the click stores it at once, so the asserts need no wait.
        openHome().findViewById(R.id.collectionIb).performClick();
        assertEquals(11, IWaiterApplication.getInstance().getRestaurantBean().getId());
        assertTrue(IWaiterApplication.getInstance().isWantTakeaway());
    }

    @Test
    public void backAsksToExitAndYesClosesTheApp() {
        MainActivity main = openHome();
        // Back on the home screen opens the exit question instead of closing.
        main.onBackPressed();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(main.getString(R.string.select_restaurant_exit_dialog_message),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idles until the activity is finishing or the 2000 limit passes; the assert after it
        // reports a timeout.
        TestServer.idleUntil(main::isFinishing, 2000);
        assertTrue(main.isFinishing());
    }

    /** MainActivity on its home screen, once the family and the delivery start price have come. */
    static MainActivity openHome() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The view is checked for null before text reads it, since text would throw on a missing
        // view.
        assertTrue("home did not load", TestServer.idleUntil(() -> current(main) instanceof DeliveryCollectionFirstFragment
                && main.findViewById(R.id.deliveryFromPriceTv) != null
                && text(main, R.id.deliveryFromPriceTv).length() > 0, 20000));
        return main;
    }

    static Fragment current(MainActivity main) {
        // The fragment now in the container, or null if there is none.
        return main.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    static String text(MainActivity main, int id) {
        // Casts to TextView, so the id must name a TextView that exists in the activity.
        return ((TextView) main.findViewById(id)).getText().toString();
    }
}
