/*
 * Checks PriceUtils' basket sums in cents on a small menu that setUp rebuilds before each test. It
 * covers the item price with extras, the ordered-menu filter, subtotals, the category discount and
 * service fee, the quantity per extras combination, the special offer and the promo code. The
 * offer and promo helpers put their JSON into the application, which the later sum calls read, so
 * each test sets them before the amounts it checks.
 */
package com.jalnetro.jalnetro.other;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.jalnetro.jalnetro.beans.MenuAddonBean.MenuAddonItem;
import com.jalnetro.jalnetro.beans.MenuCategoryBean;
import com.jalnetro.jalnetro.beans.MenuItemBean;
import com.jalnetro.jalnetro.beans.RestaurantBean;
import com.jalnetro.jalnetro.models.PromoCodeResponse;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static com.jalnetro.jalnetro.other.PriceUtils.*;
import static org.junit.Assert.*;

/**
 * Basket amounts in cents. Menu: a 10.00 dish in a 10% category with a 1.50 cheese extra and a
 * "Large" variant (price position 1 of [0.50, 2.00]); ordered 2x with cheese and 1x plain.
 */
@RunWith(RobolectricTestRunner.class)
public class PriceUtilsTest {
    /**
     * Shared parser for every JSON fixture in this class.
     */
    private static final Gson GSON = new Gson();
    private List<MenuCategoryBean> menu;
    private MenuItemBean dish;
    private MenuAddonItem cheese;
    private MenuAddonItem large;
    /**
     * The menu filtered down to ordered items, built only after setUp has set the dish's
     * quantities.
     */
    private ArrayList<MenuCategoryBean> ordered;

    @Before
    public void setUp() {
        // Category 1 carries the 10% discount and the 10.00 dish; category 2's 2.00 item is never
        // ordered, so it must drop out of the ordered menu.
        menu = GSON.fromJson("[{\"id\":1,\"discount\":10,\"menuItems\":[{\"restaurantMenuItemId\":11,\"price\":10.0}]},"
                + "{\"id\":2,\"menuItems\":[{\"restaurantMenuItemId\":21,\"price\":2.0}]}]",
                new TypeToken<List<MenuCategoryBean>>() { }.getType());
        cheese = GSON.fromJson("{\"restaurantMenuAddonItemId\":1,\"price\":1.5}", MenuAddonItem.class);
        // Has no single price of its own; price position 1 picks 2.00 from its prices list.
        large = GSON.fromJson("{\"restaurantMenuAddonItemId\":2,\"pricePosition\":1,\"prices\":[0.5,2.0]}",
                MenuAddonItem.class);
        dish = menu.get(0).getMenuItems().get(0);
        dish.addItemWithAddon(2, Collections.singletonList(cheese));
        // Two with cheese at 11.50 each make 23.00, plus one plain at 10.00, so the subtotal is
        // 33.00, or 3300 cents.
        dish.addItemWithAddon(1, null);
        ordered = createOrderedMenu(menu);
    }

    private static void offer(int type, double minimum) {
        IWaiterApplication.getInstance().setRestaurantBean(GSON.fromJson("{\"specialOffers\":[{\"offerTypeId\":" + type
                + ",\"minimumAmount\":" + minimum + ",\"discountPercent\":10}]}", RestaurantBean.class));
    }

    private static void promo(boolean accepted, int percent, int otherOffers) {
        IWaiterApplication.getInstance().setPromoCodeResponse(GSON.fromJson("{\"result\":" + accepted
                + ",\"promoCode\":{\"discountPercent\":" + percent + ",\"otherOffers\":" + otherOffers + "}}",
                PromoCodeResponse.class));
    }

    @Test
    public void basket_orderedMenuSubtotalCategoryDiscountAndServiceFee() {
        // 10.00 for the dish + 2.00 for large + 1.50 for cheese = 13.50, with no discount applied.
        assertEquals(1350, dish.getPriceWithAddonWithoutDiscountCents(Arrays.asList(large, cheese)), 0);
        assertEquals(1, ordered.size());
        assertEquals(1, ordered.get(0).getMenuItems().size());
        assertSame(dish, ordered.get(0).getMenuItems().get(0));
        assertEquals(3300, calculateSubTotalSumCents(ordered), 0);
        assertEquals(3300, calculateTotalInCentsNoDiscount(ordered), 0);
        // 10% of the two cheese dishes, 2 × 11.50 = 23.00, is 2.30.
        assertEquals(230, categoryDiscountCentsValue(dish, Collections.singletonList(cheese), 10, 2), 0);
        // 3300 less the 10% category discount of 330 is 2970; with the 2.50 service fee added the
        // total is 3220.
        assertEquals(2970, calculateTotalSumCents(ordered));
        assertEquals(3220, calculateTotalSumCents(ordered, 2.5), 0);
        assertEquals("no service fee", 2970, calculateTotalSumCents(ordered, null), 0);
        assertEquals("no offer, no promo", 3220, calculateTotalInCents(ordered, 2.5, true, true), 0);
    }

    @Test
    public void quantities_perAddonCombinationInAnyOrder() {
        // Adds a third extras combination once, so the dish count is 4. The combination is found
        // again with its extras in reverse order, and the subtotal rises by 13.50 to 4650.
        dish.addItemWithAddon(1, Arrays.asList(large, cheese));
        assertEquals(4, dish.getQuantity());
        assertEquals(1, dish.getQuantityForOrderedAddons(Arrays.asList(cheese, large)));
        assertEquals(4650, calculateSubTotalSumCents(createOrderedMenu(menu)), 0);
        // The reversed combination removes that one. Large alone was never ordered, so the count
        // stays 3, and the remaining combinations come out as cheese first, then plain.
        dish.decreaseItemQuantity(Arrays.asList(cheese, large));
        dish.decreaseItemQuantity(Collections.singletonList(large));
        assertEquals(3, dish.getQuantity());
        List<List<MenuAddonItem>> combinations = new ArrayList<>();
        dish.getOrderedAddonsSet().forEach(combinations::add);
        assertEquals(Arrays.asList(Collections.singletonList(cheese), new ArrayList<>()), combinations);

        // null removes the plain dish and two cheese removals empty the dish, so the ordered menu
        // has no categories left.
        dish.decreaseItemQuantity(null);
        dish.decreaseItemQuantity(Collections.singletonList(cheese));
        dish.decreaseItemQuantity(Collections.singletonList(cheese));
        assertEquals(0, dish.getQuantity());
        assertTrue(createOrderedMenu(menu).isEmpty());
    }

    @Test
    public void specialOffer_percentFromMinimumOnly() {
        // Offer type 2 at 10% with a 29.70 minimum, exactly the 2970 after category discount,
        // gives 297. The total is 2970 - 297 + 250 = 2923, or 3220 when the last flag is false. A
        // 29.71 minimum gives nothing, and type 1 has no percent.
        offer(2, 29.70);
        assertEquals(297, specialOfferDiscountCentsValue(ordered), 0);
        assertEquals(2923, calculateTotalInCents(ordered, 2.5, true, true), 0);
        assertEquals(3220, calculateTotalInCents(ordered, 2.5, true, false), 0);
        offer(2, 29.71);
        assertEquals("below minimum", 0, specialOfferDiscountCentsValue(ordered), 0);
        offer(1, 0);
        assertEquals("free delivery", 0, specialOfferDiscountCentsValue(ordered), 0);
    }

    @Test
    public void promoCode_withOfferOverridingRefusedAndNeverBelowFee() {
        // A 20% promo with otherOffers 0 takes 594 of 2970 and the 297 offer still applies, so
        // 2970 - 594 - 297 + 250 = 2329. With the promo flag false only the offer counts: 2923.
        offer(2, 20.0);
        promo(true, 20, 0);
        assertEquals(594, promoCodeCentsValue(ordered), 0);
        assertEquals(2329, calculateTotalInCents(ordered, 2.5, true, true), 0);
        assertEquals(2923, calculateTotalInCents(ordered, 2.5, false, true), 0);

        // With otherOffers 1 the promo takes 20% of the undiscounted 3300, which is 660, and the
        // offer drops to 0. The sum before the promo is 3300 + 250 = 3550, and 3550 - 660 = 2890.
        promo(true, 20, 1);
        assertEquals(660, promoCodeCentsValue(ordered), 0);
        assertEquals(0, specialOfferDiscountCentsValue(ordered), 0);
        assertEquals(3550, calculateTotalSumCents(ordered, 2.5), 0);
        assertEquals(2890, calculateTotalInCents(ordered, 2.5, true, true), 0);

        // A refused promo counts 0 even with a percent set, leaving the offer-only 2923.
        promo(false, 50, 1);
        assertEquals(0, promoCodeCentsValue(ordered), 0);
        assertEquals(2923, calculateTotalInCents(ordered, 2.5, true, true), 0);

        // A 100% promo plus the offer would take more than 2970, and the result stops at the 2.50
        // fee.
        promo(true, 100, 0);
        assertEquals("fee only", 250, calculateTotalInCents(ordered, 2.5, true, true), 0);
    }
}
