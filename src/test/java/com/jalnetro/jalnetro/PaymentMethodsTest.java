/*
 * Checks the basket's payment step against the test server. A basket of two 8.00 kebabs at
 * restaurant 11 shows its total with the card fee. The pay button then opens a list of three
 * payment methods, each with its fee, and cancel hides the list and shows the pay button again.
 * The clock rule and setUp prepare the zone and the server before the test builds the activity and
 * fills the application's basket state.
 */
package com.jalnetro.jalnetro;

import android.view.View;
import android.widget.LinearLayout;

import com.jalnetro.jalnetro.activity.MainActivity;
import com.jalnetro.jalnetro.other.IWaiterApplication;
import com.jalnetro.jalnetro.other.ProfileUtils;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static com.jalnetro.jalnetro.TestScreens.click;
import static com.jalnetro.jalnetro.TestScreens.shown;
import static com.jalnetro.jalnetro.TestScreens.text;
import static com.jalnetro.jalnetro.TestScreens.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The checkout's payment step: the server's methods with their fees, and cancelling it. */
@RunWith(RobolectricTestRunner.class)
public class PaymentMethodsTest {

    /**
     * Moves the default time zone before the test and restores it after, so restaurant 11's
     * midnight closing is never near whatever the run's real time is.
     */
    @Rule
    public final TestScreens.NoonClock clock = new TestScreens.NoonClock();

    @Before
    public void setUp() {
        TestServer.start();
    }

    @Test
    public void continueListsTheMethodsWithFeesAndCancelBringsContinueBack() {
        MainActivity activity = TestScreens.basket(2, 0, false);
        IWaiterApplication.getInstance().setNeedShowOverviewScreen(false);
        // The contact details the guest form saved.
        ProfileUtils.saveProfileName(activity, "Ann");
        ProfileUtils.saveProfilePhone(activity, "07700900123");
        // Selects screen 5 directly and then runs the main looper for 300 ms, so the fragment is
        // attached before it is read.
        TestScreens.show(activity, 5);
        View screen = activity.findViewById(R.id.fragment_container);
        // Polls the looper for up to 5 seconds until the service fee row is visible, so the total
        // is read only after the fees are on screen.
        assertTrue(until(() -> shown(screen, R.id.service_fee_layout)));
        // 16.00 and the card fee 0.44 of it.
        assertEquals("£16.44", text(screen, R.id.new_order_total_sum_tv));
        assertEquals("Go to payment", text(screen, R.id.new_order_pay_bill_btn));

        click(screen, R.id.new_order_pay_bill_btn);
        LinearLayout methods = activity.findViewById(R.id.payment_methods_ll);
        // Waits up to 5 seconds for exactly three rows, which the loop below reads by index in the
        // server's order.
        assertTrue(until(() -> methods.getChildCount() == 3));
        assertTrue(shown(screen, R.id.payment_methods_container));
        assertFalse(shown(screen, R.id.new_order_pay_bill_btn));
        // Fees of 16.44: card 0.20 + 1.5%, MobilePay 1%, cash none.
        String[][] expected = {{"Card", "Fee £0.45"}, {"MobilePay", "Fee £0.16"}, {"Cash", "Fee £0.00"}};
        // Worked fees on 16.44: card is 0.20 + 1.5% × 16.44 = 0.20 + 0.2466 = 0.4466, shown as
        // £0.45; MobilePay is 1% = 0.1644, shown as £0.16.
        for (int i = 0; i < expected.length; i++) {
            assertEquals(expected[i][0], text(methods.getChildAt(i), R.id.payment_method_name_tv));
            assertEquals(expected[i][1], text(methods.getChildAt(i), R.id.payment_method_fee_tv));
        }

        // click also idles the looper, so the visibility checks below see the screen after cancel
        // has taken effect.
        click(screen, R.id.payment_methods_cancel_btn);
        assertTrue(shown(screen, R.id.new_order_pay_bill_btn));
        assertFalse(shown(screen, R.id.payment_methods_container));
    }
}
