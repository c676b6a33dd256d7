package com.jalnetro.jalnetro.models;

import java.io.Serializable;
import java.util.List;

/**
 * An ordered dish with one addon combination; price is the unit price after the category
 * discount, in currency units.
 */
public class Item implements Serializable {

    private long id;
    private int qty;
    private double price;
    /**
     * Must be a Serializable list, such as ArrayList, for the order to fit into fragment
     * arguments.
     */
    private List<Addon> addons;

    public void setId(long id) {
        this.id = id;
    }

    public void setQty(int qty) {
        this.qty = qty;
    }

    public void setPrice(double price) {
        this.price = price;
    }

    public void setAddons(List<Addon> addons) {
        this.addons = addons;
    }
}
