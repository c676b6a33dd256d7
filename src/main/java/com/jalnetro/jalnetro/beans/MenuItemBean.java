package com.jalnetro.jalnetro.beans;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A dish of the menu. Its price is in currency units. The ordered quantity is kept per addon
 * combination; two combinations are the same when they hold the same addon item ids, in any order.
 */
public class MenuItemBean {

    private long restaurantMenuItemId;
    private String title;
    private double price;

    /** Ordered combinations by their sorted addon ids, in the order they were first added. */
    private transient Map<List<Long>, OrderedAddons> ordered;

    public long getRestaurantMenuItemId() {
        return restaurantMenuItemId;
    }

    public String getTitle() {
        return title;
    }

    /** The addon combinations ordered now (quantity above 0), each once. */
    public Iterable<List<MenuAddonBean.MenuAddonItem>> getOrderedAddonsSet() {
        List<List<MenuAddonBean.MenuAddonItem>> result = new ArrayList<>();
        for (OrderedAddons entry : orders().values()) {
            result.add(entry.addons);
        }
        return result;
    }

    public int getQuantityForOrderedAddons(List<MenuAddonBean.MenuAddonItem> addons) {
        OrderedAddons entry = orders().get(key(addons));
        return entry == null ? 0 : entry.quantity;
    }

    /**
     * A negative quantity takes dishes away, and an entry at 0 or below is dropped. Null addons
     * count as no addons, with key []. Adding ids [7, 3] and later [3, 7] hits one entry, which
     * keeps the first list.
     */
    public void addItemWithAddon(int quantity, List<MenuAddonBean.MenuAddonItem> addons) {
        List<Long> key = key(addons);
        OrderedAddons entry = orders().get(key);
        if (entry == null) {
            entry = new OrderedAddons(addons == null ? new ArrayList<>() : addons);
            orders().put(key, entry);
        }
        entry.quantity += quantity;
        if (entry.quantity <= 0) {
            orders().remove(key);
        }
    }

    /** Removes one of this combination; a combination that reaches 0 is no longer ordered. */
    public void decreaseItemQuantity(List<MenuAddonBean.MenuAddonItem> addons) {
        // Does nothing for a combination that is not ordered, so no entry is created for it.
        if (getQuantityForOrderedAddons(addons) > 0) {
            addItemWithAddon(-1, addons);
        }
    }

    /** Quantity over all addon combinations. */
    public int getQuantity() {
        int quantity = 0;
        for (OrderedAddons entry : orders().values()) {
            quantity += entry.quantity;
        }
        return quantity;
    }

    /** Unit price in cents of the dish with these addons, before any discount. */
    public double getPriceWithAddonWithoutDiscountCents(List<MenuAddonBean.MenuAddonItem> addons) {
        // Each price is rounded to cents before summing, so no fractions add up. 4.99 with a 0.50
        // addon gives 499 + 50 = 549. The result is always a whole number of cents.
        long cents = Math.round(price * 100);
        if (addons != null) {
            for (MenuAddonBean.MenuAddonItem addon : addons) {
                cents += Math.round(addon.getPrice(addon.getPricePosition()) * 100);
            }
        }
        return cents;
    }

    private Map<List<Long>, OrderedAddons> orders() {
        if (ordered == null) {
            ordered = new LinkedHashMap<>();
        }
        return ordered;
    }

    private static List<Long> key(List<MenuAddonBean.MenuAddonItem> addons) {
        List<Long> ids = new ArrayList<>();
        if (addons != null) {
            for (MenuAddonBean.MenuAddonItem addon : addons) {
                ids.add(addon.getRestaurantMenuAddonItemId());
            }
        }
        // Sorting makes the key ignore addon order. Duplicate ids are kept, so two of one addon
        // differ from one.
        Collections.sort(ids);
        return ids;
    }

    private static class OrderedAddons {
        private final List<MenuAddonBean.MenuAddonItem> addons;
        private int quantity;

        private OrderedAddons(List<MenuAddonBean.MenuAddonItem> addons) {
            this.addons = addons;
        }
    }
}
