/*
 * Request body for a login, holding the email, two password fields, a source label and the family
 * id, all fixed at construction.
 */
package com.jalnetro.jalnetro.beans.requests;

/**
 * Request body of a login with email and password.
 */
public class LoginUserBean {

    private String email;
    private String passwordMd5;
    private String password;
    private String source;
    private int familyId;

    public LoginUserBean(String email, String passwordMd5, String password, String source, int familyId) {
        this.email = email;
        this.passwordMd5 = passwordMd5;
        this.password = password;
        this.source = source;
        this.familyId = familyId;
    }
}
