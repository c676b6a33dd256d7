/*
 * Collects an order through setters only. When NetworkService posts it as a request body, Gson
 * reads its fields by name, and the same object also travels as a Serializable in fragment
 * arguments.
 */
package com.jalnetro.jalnetro.models;

import java.io.Serializable;
import java.util.List;

/**
 * The order as sent to the server; amounts in currency units, pickup time "HH:mm".
 */
public class NewOrderInfo implements Serializable {

    /**
     * Gson writes each field under its own name, so renaming a field changes the key the server
     * receives.
     */
    private String deliveryAddress1;
    private String deliveryAddress2;
    private String deliveryPhone;
    private double deliveryAmount;
    /**
     * Primitive fields always go into the JSON and hold 0 or false when their setter was never
     * called.
     */
    private int promoCodeId;
    private double promoCodeDiscountAmount;
    private double amount;
    private int table;
    private int restaurantId;
    private int orderId;
    private int type;
    private boolean isDelivery;
    private boolean isTakeaway;
    /**
     * The list is serialized along with the order, so for the Bundle both its implementation and
     * each Item must be Serializable, as ArrayList and Item are.
     */
    private List<Item> items;
    private boolean asap;
    private String pickupTime;
    private String customizeOrder;
    /**
     * Boxed so it can stay null. By default Gson leaves null fields out of the JSON, so an order
     * without an offer carries no such key.
     */
    private Long specialOfferId;

    public void setDeliveryAddress1(String deliveryAddress1) {
        this.deliveryAddress1 = deliveryAddress1;
    }

    public void setDeliveryAddress2(String deliveryAddress2) {
        this.deliveryAddress2 = deliveryAddress2;
    }

    public void setDeliveryPhone(String deliveryPhone) {
        this.deliveryPhone = deliveryPhone;
    }

    public void setDeliveryAmount(double deliveryAmount) {
        this.deliveryAmount = deliveryAmount;
    }

    public void setPromoCodeId(int promoCodeId) {
        this.promoCodeId = promoCodeId;
    }

    public void setPromoCodeDiscountAmount(double promoCodeDiscountAmount) {
        this.promoCodeDiscountAmount = promoCodeDiscountAmount;
    }

    public void setAmount(double amount) {
        this.amount = amount;
    }

    public void setTable(int table) {
        this.table = table;
    }

    public void setRestaurantId(int restaurantId) {
        this.restaurantId = restaurantId;
    }

    public void setOrderId(int orderId) {
        this.orderId = orderId;
    }

    public void setType(int type) {
        this.type = type;
    }

    public void setIsDelivery(boolean isDelivery) {
        this.isDelivery = isDelivery;
    }

    public void setIsTakeaway(boolean isTakeaway) {
        this.isTakeaway = isTakeaway;
    }

    public void setItems(List<Item> items) {
        this.items = items;
    }

    public void setAsap(boolean asap) {
        this.asap = asap;
    }

    public void setPickupTime(String pickupTime) {
        this.pickupTime = pickupTime;
    }

    public void setCustomizeOrder(String customizeOrder) {
        this.customizeOrder = customizeOrder;
    }

    /** Absent (null) when the order has no special offer. */
    public void setSpecialOfferId(long specialOfferId) {
        this.specialOfferId = specialOfferId;
    }
}
