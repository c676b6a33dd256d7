package com.jalnetro.jalnetro.beans.response;

/**
 * The lowest delivery price in the family, in currency units.
 */
public class GetDeliveryStartPriceBean {

    /**
     * In currency units, like the per-zone prices.
     */
    private double price;

    public double getPrice() {
        return price;
    }
}
