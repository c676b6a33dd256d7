package com.jalnetro.jalnetro.beans.response;

/**
 * An address found by the address search; its coordinates are fetched separately by place id.
 */
public class UserAddressesBean {

    private String placeId;
    private String description;
    /**
     * Null until the coordinates are fetched by place id and set.
     */
    private GeocodeBean geocodeBean;

    public String getPlaceId() {
        return placeId;
    }

    public String getDescription() {
        return description;
    }

    public GeocodeBean getGeocodeBean() {
        return geocodeBean;
    }

    public void setGeocodeBean(GeocodeBean geocodeBean) {
        this.geocodeBean = geocodeBean;
    }
}
