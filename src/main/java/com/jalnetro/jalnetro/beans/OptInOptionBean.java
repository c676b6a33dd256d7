package com.jalnetro.jalnetro.beans;

/**
 * The user's marketing consent as sent with a profile update.
 */
public class OptInOptionBean {

    /**
     * The only field, sent as the nested consent value of a profile update.
     */
    private boolean wishHearNews;

    public OptInOptionBean(boolean wishHearNews) {
        this.wishHearNews = wishHearNews;
    }
}
