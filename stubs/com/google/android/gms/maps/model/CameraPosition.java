package com.google.android.gms.maps.model;

/**
 * Stand-in for the Google Maps Android API's CameraPosition (play-services-maps, not served):
 * where a map's camera points, as GoogleMap.getCameraPosition gives it.
 */
public final class CameraPosition {

    public final LatLng target;

    public final float zoom;

    public final float tilt;

    public final float bearing;

    /**
     * Unlike the real class, tilt is not limited to 0–90 and bearing is not wrapped.
     */
    public CameraPosition(LatLng target, float zoom, float tilt, float bearing) {
        if (target == null) {
            throw new NullPointerException("camera target must not be null.");
        }
        this.target = target;
        this.zoom = zoom;
        this.tilt = tilt;
        this.bearing = bearing;
    }

    @Override
    public String toString() {
        return "CameraPosition{target=" + target + ", zoom=" + zoom + ", tilt=" + tilt
                + ", bearing=" + bearing + "}";
    }
}
