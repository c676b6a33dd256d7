package com.jalnetro.jalnetro.beans.response;

/**
 * Whether the restaurant delivers to a postcode, and at which price.
 */
public class CheckZipCodeBean {

    private boolean valid;
    /**
     * Delivery price to that postcode, in currency units.
     */
    private double price;

    public boolean isValid() {
        return valid;
    }

    public double getPrice() {
        return price;
    }
}
