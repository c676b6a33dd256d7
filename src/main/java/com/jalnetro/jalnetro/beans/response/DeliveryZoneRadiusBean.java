package com.jalnetro.jalnetro.beans.response;

import java.util.ArrayList;

/**
 * The delivery zone an address falls in. Error code 1000 (beyond the largest zone) or 2000 (no
 * delivery zone) means the restaurant does not deliver there.
 */
public class DeliveryZoneRadiusBean {

    /**
     * Check this before using the zone data. On 1000 or 2000 the restaurant does not deliver to
     * the address.
     */
    private int errorCode;
    private AddressResponse addressResponse;

    public int getErrorCode() {
        return errorCode;
    }

    public AddressResponse getAddressResponse() {
        return addressResponse;
    }

    public static class AddressResponse {
        private double price;
        /**
         * Prices are in currency units. Distances arrive as strings and need parsing before any
         * comparison.
         */
        private double deliveryMinAmount;
        private String distance;
        private String maximumDistance;
        private String displayDistance;
        private ArrayList<String> destinationAddress;

        public double getPrice() {
            return price;
        }

        public double getDeliveryMinAmount() {
            return deliveryMinAmount;
        }

        /** Metres between the restaurant and the address. */
        public String getDistance() {
            return distance;
        }

        public String getMaximumDistance() {
            return maximumDistance;
        }

        public String getDisplayDistance() {
            return displayDistance;
        }

        public ArrayList<String> getDestinationAddress() {
            return destinationAddress;
        }
    }
}
