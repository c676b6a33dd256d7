/*
 * Holds a user as read from the server: the session token, name and contact fields, delivery
 * address and the marketing consent flag. It has only getters, so nothing in this class changes a
 * value once it is set.
 */
package com.jalnetro.jalnetro.beans;

/**
 * The user the server answers for login, guest creation and profile reads, with its session
 * token.
 */
public class UserInfoBean {

    /**
     * The session token that comes back with the user.
     */
    private String token;
    private String email;
    private String name;
    private String surname;
    private String phone;
    private String postcode;
    private String address;
    private String floor;
    /**
     * False unless a value is present.
     */
    private boolean wishHearNews;

    public String getToken() {
        return token;
    }

    public String getEmail() {
        return email;
    }

    public String getName() {
        return name;
    }

    public String getSurname() {
        return surname;
    }

    public String getPhone() {
        return phone;
    }

    public String getPostcode() {
        return postcode;
    }

    public String getAddress() {
        return address;
    }

    public String getFloor() {
        return floor;
    }

    public boolean isWishHearNews() {
        return wishHearNews;
    }
}
