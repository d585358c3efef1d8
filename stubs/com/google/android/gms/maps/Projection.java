package com.google.android.gms.maps;

import android.graphics.Point;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

/**
 * Stand-in for the Google Maps Android API's Projection (play-services-maps, not served): turns a
 * point on the earth into a pixel on the map view, for the camera and view size at the time
 * GoogleMap.getProjection was called. Web Mercator, 256 dp per world width at zoom 0, the
 * camera target in the middle of the area inside the map's padding.
 */
public final class Projection {

    private final CameraPosition camera;
    private final double worldSize;
    private final double centerX;
    private final double centerY;

    Projection(CameraPosition camera, double worldSize, double centerX, double centerY) {
        this.camera = camera;
        this.worldSize = worldSize;
        this.centerX = centerX;
        this.centerY = centerY;
    }

    /**
     * Tilt and bearing are ignored here, unlike the real projection, which accounts for both.
     */
    public Point toScreenLocation(LatLng location) {
        double dx = (location.longitude - camera.target.longitude) / 360.0;
        // The shorter way round the world.
        dx -= Math.floor(dx + 0.5);
        double dy = GoogleMap.mercatorY(location.latitude) - GoogleMap.mercatorY(camera.target.latitude);
        return new Point((int) Math.round(centerX + dx * worldSize),
                (int) Math.round(centerY - dy * worldSize));
    }
}
