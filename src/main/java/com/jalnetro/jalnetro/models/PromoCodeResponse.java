package com.jalnetro.jalnetro.models;

/**
 * The server's answer to a promo code: the code when accepted, else the reason in error.
 */
public class PromoCodeResponse {

    private boolean result;
    /**
     * Set only when result is true. Otherwise read error.
     */
    private PromoCode promoCode;
    private String error;

    public boolean isResult() {
        return result;
    }

    public PromoCode getPromoCode() {
        return promoCode;
    }

    public String getError() {
        return error;
    }
}
