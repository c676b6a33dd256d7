package com.jalnetro.jalnetro.models;

/**
 * A restaurant's offer for orders from a minimum amount: type 1 = free delivery, 2 = percent
 * discount.
 */
public class SpecialOffer {

    /**
     * A long, matching NewOrderInfo.setSpecialOfferId.
     */
    private long specialOfferId;
    /**
     * Only types 1 and 2 are described. discountPercent matters for type 2 only.
     */
    private int offerTypeId;
    private double minimumAmount;
    private int discountPercent;

    public long getSpecialOfferId() {
        return specialOfferId;
    }

    public int getOfferTypeId() {
        return offerTypeId;
    }

    /** In currency units. */
    public double getMinimumAmount() {
        return minimumAmount;
    }

    public int getDiscountPercent() {
        return discountPercent;
    }
}
