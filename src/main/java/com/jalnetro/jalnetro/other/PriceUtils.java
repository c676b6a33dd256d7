package com.jalnetro.jalnetro.other;

import com.jalnetro.jalnetro.beans.MenuAddonBean;
import com.jalnetro.jalnetro.beans.MenuCategoryBean;
import com.jalnetro.jalnetro.beans.MenuItemBean;
import com.jalnetro.jalnetro.beans.RestaurantBean;
import com.jalnetro.jalnetro.models.PromoCode;
import com.jalnetro.jalnetro.models.PromoCodeResponse;
import com.jalnetro.jalnetro.models.SpecialOffer;

import java.util.ArrayList;
import java.util.List;

/**
 * Order amounts in cents. Service fees come in currency units. Rules:
 * <ul>
 * <li>subtotal = sum of unit price with addons times quantity, before any discount;</li>
 * <li>category discount of a row = its category percent of the row, rounded to whole cents;</li>
 * <li>promo code and percent special offer are percents of the subtotal less the category
 * discounts, each rounded to whole cents and both taken off when both apply;</li>
 * <li>an accepted promo code with otherOffers 1 drops the category discounts and the special
 * offer, so its percent is then taken off the subtotal;</li>
 * <li>the service fee is never discounted, and a total never goes below the service fee.</li>
 * </ul>
 */
public class PriceUtils {

    /** The categories that hold ordered dishes, each with only its ordered dishes (same objects). */
    public static ArrayList<MenuCategoryBean> createOrderedMenu(List<MenuCategoryBean> menu) {
        ArrayList<MenuCategoryBean> orderedMenu = new ArrayList<>();
        // A null menu gives an empty list, unlike the sum methods below, which need a non-null
        // menu.
        if (menu == null) {
            return orderedMenu;
        }
        for (MenuCategoryBean category : menu) {
            List<MenuItemBean> items = new ArrayList<>();
            if (category.getMenuItems() != null) {
                for (MenuItemBean item : category.getMenuItems()) {
                    if (item.getQuantity() > 0) {
                        items.add(item);
                    }
                }
            }
            if (!items.isEmpty()) {
                orderedMenu.add(category.copyWithItems(items));
            }
        }
        return orderedMenu;
    }

    /** Total after category discounts, rounded to whole cents, without fee or other discounts. */
    public static int calculateTotalSumCents(ArrayList<MenuCategoryBean> menu) {
        // Rounds the float sum to int cents; a float holds whole cents exactly only up to
        // 16,777,216.
        return Math.round(calculateTotalSumCents(menu, 0.0));
    }

    /** Total after category discounts plus the service fee (currency units), before promo code and offer. */
    public static float calculateTotalSumCents(ArrayList<MenuCategoryBean> menu, Double serviceFee) {
        // Example: a subtotal of 2000 with a 10% category discount is 1800, and a fee of 1.50
        // (150) makes 1950.
        return (float) (itemsAfterCategoryDiscounts(menu) + feeCents(serviceFee));
    }

    /** Total with the service fee and, when asked, the promo code and special offer discounts. */
    public static float calculateTotalInCents(ArrayList<MenuCategoryBean> menu, Double serviceFee,
                                              boolean withPromoCode, boolean withSpecialOffer) {
        // The promo code and the offer are both worked out from this same amount, not one after
        // the other: 1800 with a 10% code and a 5% offer loses 180 and 90, leaving 1530.
        double itemsCents = itemsAfterCategoryDiscounts(menu);
        if (withPromoCode) {
            itemsCents -= promoCodeCentsValue(menu);
        }
        if (withSpecialOffer) {
            itemsCents -= specialOfferDiscountCentsValue(menu);
        }
        // Only the dishes are clamped at 0, so the fee is always charged in full.
        return (float) (Math.max(0, itemsCents) + feeCents(serviceFee));
    }

    /** Total before any discount and without fees: the amount a promo code is checked against. */
    public static float calculateTotalInCentsNoDiscount(ArrayList<MenuCategoryBean> menu) {
        return calculateSubTotalSumCents(menu);
    }

    /** Sum of the ordered rows before any discount, without fees or delivery. */
    public static float calculateSubTotalSumCents(ArrayList<MenuCategoryBean> menu) {
        double sum = 0;
        // menu and each category's items must be non-null here.
        for (MenuCategoryBean category : menu) {
            for (MenuItemBean item : category.getMenuItems()) {
                // Each addon combination of a dish is its own row with its own quantity.
                for (List<MenuAddonBean.MenuAddonItem> addons : item.getOrderedAddonsSet()) {
                    sum += item.getPriceWithAddonWithoutDiscountCents(addons) * item.getQuantityForOrderedAddons(addons);
                }
            }
        }
        return (float) sum;
    }

    /** Discount of the accepted promo code stored in the application, 0 without one. */
    public static double promoCodeCentsValue(ArrayList<MenuCategoryBean> menu) {
        PromoCode promoCode = acceptedPromoCode();
        if (promoCode == null) {
            return 0;
        }
        // Example: 1800 after category discounts with a 15% code gives 270.
        return Math.round(itemsAfterCategoryDiscounts(menu) * promoCode.getDiscountPercent() / 100.0);
    }

    /**
     * Discount of the current restaurant's special offer (its first one, as the basket shows it):
     * its percent when it is a percent offer (type 2), the total without fee reaches its minimum
     * amount and no promo code overrides other offers; 0 otherwise. A free-delivery offer (type 1)
     * takes nothing off the dishes: the basket leaves the delivery fee out itself.
     */
    public static double specialOfferDiscountCentsValue(ArrayList<MenuCategoryBean> menu) {
        RestaurantBean restaurant = IWaiterApplication.getInstance().getRestaurantBean();
        if (restaurant == null || restaurant.getSpecialOffers() == null || restaurant.getSpecialOffers().isEmpty()
                || promoOverridesOtherOffers()) {
            return 0;
        }
        SpecialOffer offer = restaurant.getSpecialOffers().get(0);
        double itemsCents = itemsAfterCategoryDiscounts(menu);
        // The minimum is in currency units and is checked against the amount after category
        // discounts: a minimum of 15.00 means 1500 cents.
        if (offer.getOfferTypeId() != 2 || itemsCents < Math.round(offer.getMinimumAmount() * 100)) {
            return 0;
        }
        return Math.round(itemsCents * offer.getDiscountPercent() / 100.0);
    }

    /** Category discount of {@code quantity} dishes with these addons, in whole cents. */
    public static double categoryDiscountCentsValue(MenuItemBean item, List<MenuAddonBean.MenuAddonItem> addons,
                                                    int discountPercent, int quantity) {
        // Example: an 850-cent row with quantity 2 at 15% gives 255.
        return Math.round(item.getPriceWithAddonWithoutDiscountCents(addons) * quantity * discountPercent / 100.0);
    }

    private static double itemsAfterCategoryDiscounts(ArrayList<MenuCategoryBean> menu) {
        double sum = calculateSubTotalSumCents(menu);
        // With such a code, category discounts are skipped entirely.
        if (promoOverridesOtherOffers()) {
            return sum;
        }
        for (MenuCategoryBean category : menu) {
            for (MenuItemBean item : category.getMenuItems()) {
                for (List<MenuAddonBean.MenuAddonItem> addons : item.getOrderedAddonsSet()) {
                    sum -= categoryDiscountCentsValue(item, addons, category.getDiscount(),
                            item.getQuantityForOrderedAddons(addons));
                }
            }
        }
        return sum;
    }

    private static double feeCents(Double serviceFee) {
        // Example: a fee of 1.5 gives 150; null counts as no fee.
        return serviceFee == null ? 0 : Math.round(serviceFee * 100);
    }

    private static PromoCode acceptedPromoCode() {
        PromoCodeResponse response = IWaiterApplication.getInstance().getPromoCodeResponse();
        // A rejected answer (result false) counts as no promo code.
        return response != null && response.isResult() ? response.getPromoCode() : null;
    }

    private static boolean promoOverridesOtherOffers() {
        PromoCode promoCode = acceptedPromoCode();
        return promoCode != null && promoCode.getOtherOffers() == 1;
    }
}
