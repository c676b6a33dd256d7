package com.jalnetro.jalnetro.models;

import java.io.Serializable;

/**
 * An addon of an ordered item, price in currency units.
 */
public class Addon implements Serializable {

    /**
     * Field names are the request's JSON keys, so a rename changes the request.
     */
    private long id;
    private double price;

    public void setId(long id) {
        this.id = id;
    }

    public void setPrice(double price) {
        this.price = price;
    }
}
