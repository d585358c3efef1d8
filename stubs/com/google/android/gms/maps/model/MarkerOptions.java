package com.google.android.gms.maps.model;

/**
 * Stand-in for the Google Maps Android API's MarkerOptions (play-services-maps, not served): what
 * GoogleMap.addMarker makes a marker of. The map copies the values, so one instance may be changed
 * and passed again for the next marker.
 */
public final class MarkerOptions {

    /**
     * Only position and title are kept here; the real options also carry icon, anchor and more.
     */
    private LatLng position;
    private String title;

    public MarkerOptions() {
    }

    public MarkerOptions position(LatLng position) {
        if (position == null) {
            throw new IllegalArgumentException("latlng cannot be null - a position is required.");
        }
        this.position = position;
        return this;
    }

    public MarkerOptions title(String title) {
        this.title = title;
        return this;
    }

    public LatLng getPosition() {
        return position;
    }

    public String getTitle() {
        return title;
    }
}
