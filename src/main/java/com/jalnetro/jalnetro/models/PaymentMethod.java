package com.jalnetro.jalnetro.models;

/**
 * A way to pay an order, with the fee it adds in currency units.
 */
public class PaymentMethod {

    private String name;
    /**
     * Boxed so a fee missing from the response stays null. The picker shows null as 0.
     */
    private Double fee;

    public String getName() {
        return name;
    }

    public Double getFee() {
        return fee;
    }
}
