package com.jalnetro.jalnetro.models;

/**
 * An accepted promo code. otherOffers 1 = it replaces the special offer and category discounts.
 */
public class PromoCode {

    private int id;
    private String code;
    /**
     * A whole percent: 10 means 10% off.
     */
    private int discountPercent;
    /**
     * Any value other than 1 leaves the other offers in place.
     */
    private int otherOffers;

    public int getId() {
        return id;
    }

    public String getCode() {
        return code;
    }

    public int getDiscountPercent() {
        return discountPercent;
    }

    public int getOtherOffers() {
        return otherOffers;
    }
}
