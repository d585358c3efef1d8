package com.google.android.gms.maps.model;

/**
 * Stand-in for the Google Maps Android API's LatLngBounds (play-services-maps, not served): a
 * rectangle in latitude and longitude. Its longitude span may cross the 180th meridian, in which
 * case the west edge is east of the east edge.
 */
public final class LatLngBounds {

    public final LatLng southwest;

    public final LatLng northeast;

    public LatLngBounds(LatLng southwest, LatLng northeast) {
        if (northeast.latitude < southwest.latitude) {
            throw new IllegalArgumentException("southern latitude exceeds northern latitude ("
                    + southwest.latitude + " > " + northeast.latitude + ")");
        }
        this.southwest = southwest;
        this.northeast = northeast;
    }

    /**
     * The middle of the rectangle, also across the 180th meridian.
     */
    public LatLng getCenter() {
        double lat = (southwest.latitude + northeast.latitude) / 2.0;
        double west = southwest.longitude;
        double east = northeast.longitude;
        double lng = west <= east ? (west + east) / 2.0 : (west + east + 360.0) / 2.0;
        return new LatLng(lat, lng);
    }

    /**
     * Grows a rectangle point by point; across the 180th meridian where that is the shorter way.
     */
    public static final class Builder {

        private double south = Double.POSITIVE_INFINITY;
        private double north = Double.NEGATIVE_INFINITY;
        private double west = Double.NaN;
        private double east = Double.NaN;

        public Builder() {
        }

        public Builder include(LatLng point) {
            south = Math.min(south, point.latitude);
            north = Math.max(north, point.latitude);
            double lng = point.longitude;
            if (Double.isNaN(west)) {
                west = lng;
                east = lng;
            } else if (!containsLongitude(lng)) {
                if (degreesEastward(lng, west) < degreesEastward(east, lng)) {
                    west = lng;
                } else {
                    east = lng;
                }
            }
            return this;
        }

        /**
         * Throws IllegalStateException when no point was included, as the real builder does.
         */
        public LatLngBounds build() {
            if (Double.isNaN(west)) {
                throw new IllegalStateException("no included points");
            }
            return new LatLngBounds(new LatLng(south, west), new LatLng(north, east));
        }

        private boolean containsLongitude(double lng) {
            return west <= east ? west <= lng && lng <= east : west <= lng || lng <= east;
        }

        private static double degreesEastward(double from, double to) {
            return ((to - from) % 360.0 + 360.0) % 360.0;
        }
    }
}
