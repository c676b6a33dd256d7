/*
 * Carries the details for creating a guest user: contact fields, delivery address, marketing
 * consent and the family id. Every field is set once in the constructor, and the class has no
 * getters or setters.
 */
package com.jalnetro.jalnetro.beans.requests;

/**
 * Request body creating a guest user for one order.
 */
public class GuestUserBean {

    private String email;
    private String name;
    private String surname;
    private String phone;
    private String postcode;
    private String address;
    private String floor;
    private boolean wishHearNews;
    /**
     * A string here, while LoginUserBean takes the family id as an int.
     */
    private String familyId;

    public GuestUserBean(String email, String name, String surname, String phone, String postcode,
                         String address, String floor, boolean wishHearNews, String familyId) {
        this.email = email;
        this.name = name;
        this.surname = surname;
        this.phone = phone;
        this.postcode = postcode;
        this.address = address;
        this.floor = floor;
        this.wishHearNews = wishHearNews;
        this.familyId = familyId;
    }
}
