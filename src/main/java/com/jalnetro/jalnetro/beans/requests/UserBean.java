/*
 * Holds the profile fields sent in an update, with consent wrapped in OptInOptionBean. Every field
 * is set in the constructor and never changed.
 */
package com.jalnetro.jalnetro.beans.requests;

import com.jalnetro.jalnetro.beans.OptInOptionBean;

/**
 * Request body updating the signed-in user's profile.
 */
public class UserBean {

    private String name;
    private String postcode;
    private String address;
    private String floor;
    private String phone;
    /**
     * Consent is a nested object holding wishHearNews, not a plain boolean on this body.
     */
    private OptInOptionBean optIn;

    public UserBean(String name, String postcode, String address, String floor, String phone,
                    OptInOptionBean optIn) {
        this.name = name;
        this.postcode = postcode;
        this.address = address;
        this.floor = floor;
        this.phone = phone;
        this.optIn = optIn;
    }
}
