/*
 * Checks the basket screen by building a basket with TestScreens, opening screen 5 in MainActivity
 * and comparing the displayed texts with sums worked from the server's menu and payment data.
 * Tests share state through the IWaiterApplication singleton: they set it before showing the
 * screen and read it afterwards. They also share the server data, which they edit under its lock
 * before the basket is built. The assertions fix a kebab at 8.00 and chips at 2.50, so two kebabs
 * and one chips give 18.50.
 */
package com.jalnetro.jalnetro;

import android.view.View;
import android.widget.LinearLayout;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.jalnetro.jalnetro.activity.MainActivity;
import com.jalnetro.jalnetro.beans.MenuAddonBean;
import com.jalnetro.jalnetro.beans.MenuCategoryBean;
import com.jalnetro.jalnetro.beans.MenuItemBean;
import com.jalnetro.jalnetro.fragment.ContactInformationFragment;
import com.jalnetro.jalnetro.fragment.NewOrderFragment;
import com.jalnetro.jalnetro.other.IWaiterApplication;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import static com.jalnetro.jalnetro.TestScreens.cents;
import static com.jalnetro.jalnetro.TestScreens.click;
import static com.jalnetro.jalnetro.TestScreens.shown;
import static com.jalnetro.jalnetro.TestScreens.text;
import static com.jalnetro.jalnetro.TestScreens.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The basket (screen 5): its rows and totals, promo codes, the delivery postcode and minimum. */
@RunWith(RobolectricTestRunner.class)
public class BasketTest {
    /**
     * Singleton holding the basket, promo response, delivery postcode and screen flags; the
     * screens change the same object the tests read.
     */
    private final IWaiterApplication app = IWaiterApplication.getInstance();
    private MainActivity activity;
    private View screen;

    @Rule
    public final TestScreens.NoonClock clock = new TestScreens.NoonClock();

    /**
     * Server data for each test; edits go inside synchronized blocks on it because the server side
     * reads the same object.
     */
    @Rule
    public final TestServer.Data server = new TestServer.Data();

    /** Opens the basket (the cart before checkout when overview) and waits for the card fee. */
    private void open(int kebabs, int chips, boolean delivery, boolean overview) {
        // The overview flag is set between building the basket and showing screen 5. The wait for
        // the fee row means every total asserted afterwards includes the card fee.
        activity = TestScreens.basket(kebabs, chips, delivery);
        app.setNeedShowOverviewScreen(overview);
        TestScreens.show(activity, 5);
        screen = activity.findViewById(R.id.fragment_container);
        assertTrue(until(() -> shown(screen, R.id.service_fee_layout)));
    }

    @Test
    public void rowsShowTheOrderAndPlusMinusChangeQuantityAndTotals() {
        open(2, 1, false, true);
        LinearLayout rows = activity.findViewById(R.id.new_order_ll);
        assertEquals(2, rows.getChildCount());
        View kebab = rows.getChildAt(0);
        assertEquals("Kebabs", text(kebab, R.id.menu_category_header_tv));
        assertEquals("Chicken kebab", text(kebab, R.id.menu_item_tv));
        assertEquals("2x", text(kebab, R.id.menu_item_quantity_tv));
        // The row shows the unit price: 3 kebabs later give 26.50 = 3 × 8.00 + 2.50.
        assertEquals("£8.00", text(kebab, R.id.menu_item_price_tv));
        assertEquals("Chips", text(rows.getChildAt(1), R.id.menu_item_tv));
        assertEquals("1x", text(rows.getChildAt(1), R.id.menu_item_quantity_tv));
        assertEquals("£18.50", text(screen, R.id.new_order_subtotal_amount));
        // Card, the first method, costs 0.20 + 1.5% of 18.50.
        assertEquals("£0.48", text(screen, R.id.service_fee_sum_tv));
        assertEquals("£18.98", text(screen, R.id.new_order_total_sum_tv));

        // 26.50 reaches the 10% offer from 25.00.
        click(kebab, R.id.menu_item_plus_btn);
        assertEquals("3x", text(kebab, R.id.menu_item_quantity_tv));
        assertEquals("£26.50", text(screen, R.id.new_order_subtotal_amount));
        assertEquals("-£ 2.65", text(screen, R.id.new_order_special_offer_amount));
        // 24.33 is 26.50 minus the 2.65 offer plus the 0.48 fee row.
        assertEquals("£24.33", text(screen, R.id.new_order_total_sum_tv));

        click(kebab, R.id.menu_item_minus_btn);
        click(kebab, R.id.menu_item_minus_btn);
        assertEquals("1x", text(kebab, R.id.menu_item_quantity_tv));
        assertEquals("£10.50", text(screen, R.id.new_order_subtotal_amount));
        // At 10.50 the subtotal is below the 25.00 offer threshold, so the offer row hides and
        // 10.98 is 10.50 plus 0.48.
        assertFalse(shown(screen, R.id.new_order_special_offer));
        assertEquals("£10.98", text(screen, R.id.new_order_total_sum_tv));
    }

    /**
     * Types the code, remembers the current result message and waits for a different one, since
     * the answer arrives asynchronously; the caller compares the returned text.
     */
    private String submitPromoCode(String code) {
        TestScreens.type(screen, R.id.promo_code_edit_text, code);
        String before = text(screen, R.id.promo_code_submit_result_message);
        click(screen, R.id.promo_code_submit_button);
        until(() -> !text(screen, R.id.promo_code_submit_result_message).equals(before));
        return text(screen, R.id.promo_code_submit_result_message);
    }

    @Test
    public void promoCodeIsAcceptedWithinItsLimitsAndRefusedOtherwise() {
        open(2, 0, false, false);
        // 16.00 and the card fee 0.44 of it.
        assertEquals("£16.44", text(screen, R.id.new_order_total_sum_tv));
        assertEquals("Promo code accepted", submitPromoCode("WELCOME10"));
        assertTrue(shown(screen, R.id.promo_code_discount_relative_layout));
        assertEquals("10%", text(screen, R.id.new_order_delivery_promo_discount));
        assertEquals("£1.60", text(screen, R.id.new_order_promo_code_discount_amount));
        // With 10% of 16.00 off, 14.84 = 16.00 − 1.60 + 0.44.
        assertEquals("£14.84", text(screen, R.id.new_order_total_sum_tv));

        // A quantity change drops the code; 8.00 is below its minimum of 10.00.
        click(screen.findViewById(R.id.new_order_ll), R.id.menu_item_minus_btn);
        assertNull(app.getPromoCodeResponse());
        // The lower-case spelling reaches the minimum check rather than "not valid", so the code
        // is matched regardless of case. 8.44 is 8.00 plus the 0.44 fee.
        assertEquals("Your order has not reached the minimum for this promo code", submitPromoCode("welcome10"));
        assertFalse(shown(screen, R.id.promo_code_discount_relative_layout));
        assertEquals("£8.44", text(screen, R.id.new_order_total_sum_tv));
        assertNull(app.getPromoCodeResponse());

        // An unknown code shows no discount row and leaves the total unchanged.
        assertEquals("This promo code is not valid", submitPromoCode("NOSUCHCODE"));
        assertFalse(shown(screen, R.id.promo_code_discount_relative_layout));
        assertEquals("£8.44", text(screen, R.id.new_order_total_sum_tv));
    }

    @Test
    public void deliveryPostcodeIsCheckedValidAndInvalid() {
        // The postcode is stored before open, so the basket checks it while loading. LS2 3AX is
        // served at a 2.00 fee.
        app.setDeliveryAreasPostCode("LS2 3AX");
        open(2, 1, true, true);
        assertTrue(until(() -> shown(screen, R.id.delivery_postcode_checked_icon)));
        assertEquals("LS2 3AX", text(screen, R.id.delivery_postcode_et));
        assertEquals(2.0, app.getDeliveryFee(), 0);
        assertEquals("LS2 3AX", app.getDeliveryPostcode());
        assertEquals("£2.00", text(screen, R.id.new_order_delivery_price_tv));
        assertFalse(shown(screen, R.id.new_order_postcode_warning_tv));
        // Sums in pence: the 1850 subtotal, the fee read from the screen and the 200 delivery fee.
        assertEquals(1850 + cents(screen, R.id.service_fee_sum_tv) + 200, cents(screen, R.id.new_order_total_sum_tv));

        // A second open builds a fresh basket. HG2 0DJ is not served, so the postcode is cleared
        // to an empty string and no delivery fee enters the total.
        app.setDeliveryAreasPostCode("HG2 0DJ");
        open(2, 1, true, true);
        assertTrue(until(() -> shown(screen, R.id.new_order_postcode_warning_tv)));
        assertTrue(shown(screen, R.id.new_order_where_we_delivery));
        assertEquals("", app.getDeliveryPostcode());
        assertEquals(1850 + cents(screen, R.id.service_fee_sum_tv), cents(screen, R.id.new_order_total_sum_tv));
    }

    @Test
    public void deliveryBelowMinimumShowsItsMessageAndAboveItContinuesToTheContactForm() {
        app.setDeliveryAreasPostCode("LS1 5HD");
        open(1, 0, true, true);
        assertTrue(until(() -> shown(screen, R.id.delivery_postcode_checked_icon)));
        // Restaurant 11 delivers from 12.50; the basket holds 8.00 and the card fee.
        String missing = String.format(Locale.ROOT, "%.2f £",
                (1250 - 800 - cents(screen, R.id.service_fee_sum_tv)) / 100.0);
        assertTrue(shown(screen, R.id.order_for_delivery_tv));
        // Below the minimum, Pay shows the message and stays on the basket.
        click(screen, R.id.new_order_pay_bill_btn);
        assertEquals("Order for " + missing + " more to get delivery", TestScreens.dialogMessage());
        assertTrue(TestScreens.current(activity) instanceof NewOrderFragment);

        // One more kebab makes 16.00, above 12.50, so the message hides and Pay moves on to the
        // contact form, clearing the overview flag.
        click(screen.findViewById(R.id.new_order_ll), R.id.menu_item_plus_btn);
        assertFalse(shown(screen, R.id.order_for_delivery_tv));
        click(screen, R.id.new_order_pay_bill_btn);
        assertTrue(TestScreens.current(activity) instanceof ContactInformationFragment);
        assertFalse(app.isNeedShowOverviewScreen());
    }

    @Test
    public void totalIsShownBeforeAMethodIsChosen() {
        // The first method (card) costs nothing here, so the fee answer does not set the total.
        synchronized (server.data()) {
            // Both fee parts are zeroed before the basket is built, so the screen loads the
            // changed method.
            JsonObject card = server.data().getAsJsonArray("paymentMethods").get(0).getAsJsonObject();
            card.addProperty("fixedFee", 0);
            card.addProperty("percentFee", 0);
        }
        activity = TestScreens.basket(2, 1, false);
        app.setWantTakeaway(false);
        app.setNeedShowOverviewScreen(true);
        TestScreens.show(activity, 5);
        screen = activity.findViewById(R.id.fragment_container);
        // The test does not wait for the fee row here: the total already reads the 18.50 subtotal
        // when the screen first shows.
        assertEquals("£18.50", text(screen, R.id.new_order_total_sum_tv));
    }

    @Test
    public void aRowsDiscountFollowsTheQuantityOfItsOwnAddons() {
        activity = TestScreens.basket(0, 0, false);
        // Gson accepts the unquoted names and single quotes. The category carries a 10% discount
        // on a 10.00 burger, and the addon costs 1.00.
        List<MenuCategoryBean> menu = new Gson().fromJson("[{id: 2, title: 'Burgers', discount: 10, menuItems: ["
                + "{restaurantMenuItemId: 201, title: 'Burger', price: 10.0}]}]", new TypeToken<List<MenuCategoryBean>>() { }.getType());
        List<MenuAddonBean.MenuAddonItem> cheese = new Gson().fromJson("[{restaurantMenuAddonItemId: 5, title: 'Cheese', price: 1.0}]",
                new TypeToken<List<MenuAddonBean.MenuAddonItem>>() { }.getType());
        MenuItemBean burger = menu.get(0).getMenuItems().get(0);
        // Two separate rows of the same item: quantity 1 without addons, and quantity 2 with
        // cheese.
        burger.addItemWithAddon(1, new ArrayList<>());
        burger.addItemWithAddon(2, cheese);
        app.setRestaurantMenu(menu);
        app.setNeedShowOverviewScreen(true);
        TestScreens.show(activity, 5);
        LinearLayout rows = activity.findViewById(R.id.new_order_ll);
        // 10% of 10.00 = 1.00, and 10% of 2 × (10.00 + 1.00) = 2.20, so each row counts only its
        // own addons.
        assertEquals("- £1.00", text(rows.getChildAt(0), R.id.menu_item_discount_price_tv));
        assertEquals("- £2.20", text(rows.getChildAt(1), R.id.menu_item_discount_price_tv));

        click(rows.getChildAt(0), R.id.menu_item_plus_btn);
        // After plus, 2 × 10.00 × 10% = 2.00; after minus on the other row, 1 × 11.00 × 10% =
        // 1.10.
        assertEquals("- £2.00", text(rows.getChildAt(0), R.id.menu_item_discount_price_tv));
        click(rows.getChildAt(1), R.id.menu_item_minus_btn);
        assertEquals("- £1.10", text(rows.getChildAt(1), R.id.menu_item_discount_price_tv));
    }

    @Test
    public void deliveryKeepsItsChosenTimeWhileOnlyCollectionCountsDown() {
        // Restaurant 11 stops collection at 13:00, within the hour of the noon clock.
        synchronized (server.data()) {
            // Finds restaurant 11 by id rather than by position and edits its first opening-hours
            // entry.
            for (JsonElement restaurant : server.data().getAsJsonArray("restaurants")) {
                if (restaurant.getAsJsonObject().get("id").getAsInt() == 11) {
                    restaurant.getAsJsonObject().getAsJsonArray("openingHours").get(0).getAsJsonObject()
                            .addProperty("takeawayTo", "13:00");
                }
            }
        }
        activity = TestScreens.basket(2, 1, true);
        // The guest picked 14:30 instead of ASAP before the basket opens.
        app.setUserPressAssapButton(false);
        app.setPickUpHour(14);
        app.setPickUpMinute(30);
        app.setNeedShowOverviewScreen(true);
        TestScreens.show(activity, 5);
        // The delivery basket neither switches to ASAP nor moves the chosen time, although
        // collection closes at 13:00.
        assertFalse(app.isUserPressAssapButton());
        assertEquals("14:30", text(activity.findViewById(R.id.fragment_container), R.id.new_order_pickup_time));
    }
}
