package com.jalnetro.jalnetro.beans;

import java.util.List;

/**
 * Holds the addon items a dish can be ordered with.
 */
public class MenuAddonBean {

    /**
     * One choosable addon. A price position of -1 marks an extra with its own price; any other
     * position marks a variant of the dish, priced by the entry of {@code prices} at that position.
     * Prices are in currency units and add to the dish price.
     */
    public static class MenuAddonItem {

        private long restaurantMenuAddonItemId;
        private String title;
        /**
         * Defaults to -1, so an addon without a position uses its own price.
         */
        private int pricePosition = -1;
        private double price;
        private List<Double> prices;

        public long getRestaurantMenuAddonItemId() {
            return restaurantMenuAddonItemId;
        }

        public String getTitle() {
            return title;
        }

        public int getPricePosition() {
            return pricePosition;
        }

        /** Price at a position of {@code prices}; -1 or a position without an entry gives the own price. */
        public double getPrice(int pricePosition) {
            // A position past the end falls back to the own price. With prices [1.5, 2.0],
            // position 1 gives 2.0 and position 3 gives the own price.
            if (pricePosition >= 0 && prices != null && pricePosition < prices.size()) {
                return prices.get(pricePosition);
            }
            return price;
        }
    }
}
