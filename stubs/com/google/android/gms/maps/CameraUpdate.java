package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

/**
 * Stand-in for the Google Maps Android API's CameraUpdate (play-services-maps, not served): a
 * camera move made by {@link CameraUpdateFactory}, for GoogleMap.moveCamera or animateCamera.
 * Either a target and zoom, or bounds to fit with a padding.
 */
public final class CameraUpdate {

    private final LatLng target;
    private final float zoom;
    private final LatLngBounds bounds;
    private final int padding;

    CameraUpdate(LatLng target, float zoom, LatLngBounds bounds, int padding) {
        this.target = target;
        this.zoom = zoom;
        this.bounds = bounds;
        this.padding = padding;
    }

    /**
     * The camera after this move on the given map.
     */
    CameraPosition applyTo(GoogleMap map) {
        CameraPosition current = map.getCameraPosition();
        if (bounds != null) {
            return map.fitBounds(bounds, padding);
        }
        return new CameraPosition(target, map.clampZoom(zoom), current.tilt, current.bearing);
    }
}
