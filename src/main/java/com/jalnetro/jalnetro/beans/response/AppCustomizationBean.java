/*
 * Read-only holder of a family's appearance settings. It holds a payment page URL, a logo, a
 * background image and two gradient colours. It also holds a background opacity and colours for
 * the text, top area, order-from element and icons. It has no setters, so the values stay as they
 * were read.
 */
package com.jalnetro.jalnetro.beans.response;

/**
 * The family's look: images by URL, colours as "#RRGGBB" (null = the app's own).
 */
public class AppCustomizationBean {

    private String mobilePaymentPageUrl;
    private String homeScreenLogo;
    private String backgroundImage;
    private String backgroundGradientFirst;
    private String backgroundGradientSecond;
    /**
     * An int percentage, not a fraction, so it is 0 when absent; for example, 40 means forty
     * percent.
     */
    private int backgroundOpacity;
    private String textColor;
    private String topColor;
    private String orderFromColor;
    private String iconColor;

    public String getMobilePaymentPageUrl() {
        return mobilePaymentPageUrl;
    }

    public String getHomeScreenLogo() {
        return homeScreenLogo;
    }

    public String getBackgroundImage() {
        return backgroundImage;
    }

    public String getBackgroundGradientFirst() {
        return backgroundGradientFirst;
    }

    public String getBackgroundGradientSecond() {
        return backgroundGradientSecond;
    }

    /** Opacity of the background image in percent, 0..100. */
    public int getBackgroundOpacity() {
        return backgroundOpacity;
    }

    public String getTextColor() {
        return textColor;
    }

    public String getTopColor() {
        return topColor;
    }

    public String getOrderFromColor() {
        return orderFromColor;
    }

    public String getIconColor() {
        return iconColor;
    }
}
