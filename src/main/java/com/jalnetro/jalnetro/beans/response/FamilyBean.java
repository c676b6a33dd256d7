/*
 * Groups a family's name, its delivery price mode and its restaurants. The mode is an int, the
 * same form as RestaurantBean's deliveryPriceModeId.
 */
package com.jalnetro.jalnetro.beans.response;

import com.jalnetro.jalnetro.beans.RestaurantBean;

import java.util.ArrayList;

/**
 * A family of restaurants sharing one app.
 */
public class FamilyBean {

    private String name;
    private int deliveryPriceModeId;
    /**
     * Null when absent; there is no empty default.
     */
    private ArrayList<RestaurantBean> restaurants;

    public String getName() {
        return name;
    }

    public int getDeliveryPriceModeId() {
        return deliveryPriceModeId;
    }

    public ArrayList<RestaurantBean> getRestaurants() {
        return restaurants;
    }
}
