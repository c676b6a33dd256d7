package com.jalnetro.jalnetro.beans.response;

/**
 * A postcode the restaurant delivers to.
 */
public class DeliveryPriceBean {

    /**
     * The only field; it carries no price.
     */
    private String zipCode;

    public String getZipCode() {
        return zipCode;
    }
}
