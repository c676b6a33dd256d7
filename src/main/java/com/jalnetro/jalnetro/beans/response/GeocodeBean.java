/*
 * Nests coordinates as geometry, then location, then lat and lng. Either object level may be null,
 * so callers check both before reading a coordinate.
 */
package com.jalnetro.jalnetro.beans.response;

/**
 * Coordinates of a searched address.
 */
public class GeocodeBean {

    private Geometry geometry;

    public Geometry getGeometry() {
        return geometry;
    }

    public static class Geometry {
        private Location location;

        public Location getLocation() {
            return location;
        }
    }

    public static class Location {
        /**
         * Latitude and longitude in degrees.
         */
        private double lat;
        private double lng;

        public double getLat() {
            return lat;
        }

        public double getLng() {
            return lng;
        }
    }
}
