package com.google.android.gms.maps;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Process;
import android.util.DisplayMetrics;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

/**
 * Stand-in for the Google Maps Android API's GoogleMap (play-services-maps, not served), the map
 * that a {@link MapView} hands to OnMapReadyCallback. It draws no tiles; it keeps the camera, the
 * padding, the my-location setting and the markers it is given (the markers draw themselves on
 * the map view) and tells them through the real getters. Camera moves take effect at once;
 * animateCamera does not animate.
 */
public final class GoogleMap {

    private static final float MIN_ZOOM = 2f;
    private static final float MAX_ZOOM = 21f;

    private final MapView view;

    private CameraPosition camera = new CameraPosition(new LatLng(0, 0), MIN_ZOOM, 0f, 0f);
    private boolean myLocationEnabled;
    private int paddingLeft;
    private int paddingTop;
    private int paddingRight;
    private int paddingBottom;

    GoogleMap(MapView view) {
        this.view = view;
    }

    /**
     * As with the real map, turning the my-location layer on needs a location permission, else
     * SecurityException.
     */
    public void setMyLocationEnabled(boolean enabled) {
        Context context = view.getContext();
        if (enabled
                && context.checkPermission(Manifest.permission.ACCESS_FINE_LOCATION,
                        Process.myPid(), Process.myUid()) != PackageManager.PERMISSION_GRANTED
                && context.checkPermission(Manifest.permission.ACCESS_COARSE_LOCATION,
                        Process.myPid(), Process.myUid()) != PackageManager.PERMISSION_GRANTED) {
            throw new SecurityException("my location requires permission ACCESS_FINE_LOCATION or "
                    + "ACCESS_COARSE_LOCATION");
        }
        // Only the flag is kept and no location dot or button is drawn, unlike the real map's
        // my-location layer.
        myLocationEnabled = enabled;
        view.invalidate();
    }

    public boolean isMyLocationEnabled() {
        return myLocationEnabled;
    }

    /**
     * Pixels on each side that the camera target and fitted bounds keep clear of.
     */
    public void setPadding(int left, int top, int right, int bottom) {
        paddingLeft = left;
        paddingTop = top;
        paddingRight = right;
        paddingBottom = bottom;
        view.invalidate();
    }

    public void moveCamera(CameraUpdate update) {
        camera = update.applyTo(this);
        view.invalidate();
    }

    public void animateCamera(CameraUpdate update) {
        moveCamera(update);
    }

    public CameraPosition getCameraPosition() {
        return camera;
    }

    public Marker addMarker(MarkerOptions options) {
        return new Marker(options, this, view);
    }

    public Projection getProjection() {
        return new Projection(camera, worldSize(camera.zoom),
                paddingLeft + (viewWidth() - paddingLeft - paddingRight) / 2.0,
                paddingTop + (viewHeight() - paddingTop - paddingBottom) / 2.0);
    }

    /**
     * The camera that shows the bounds whole inside the padding, at the greatest zoom that does.
     */
    CameraPosition fitBounds(LatLngBounds bounds, int padding) {
        double width = viewWidth() - paddingLeft - paddingRight - 2.0 * padding;
        double height = viewHeight() - paddingTop - paddingBottom - 2.0 * padding;
        double west = bounds.southwest.longitude;
        double east = bounds.northeast.longitude;
        double spanX = (west <= east ? east - west : east - west + 360.0) / 360.0;
        double south = mercatorY(bounds.southwest.latitude);
        double north = mercatorY(bounds.northeast.latitude);
        double spanY = north - south;

        double zoom = MAX_ZOOM;
        if (spanX > 0) {
            zoom = Math.min(zoom, log2(width / (worldSize(0) * spanX)));
        }
        if (spanY > 0) {
            zoom = Math.min(zoom, log2(height / (worldSize(0) * spanY)));
        }
        double centerY = (north + south) / 2.0;
        double centerLat = Math.toDegrees(2.0 * Math.atan(Math.exp(centerY * 2.0 * Math.PI)) - Math.PI / 2.0);
        LatLng target = new LatLng(centerLat, bounds.getCenter().longitude);
        return new CameraPosition(target, clampZoom((float) zoom), camera.tilt, camera.bearing);
    }

    float clampZoom(float zoom) {
        if (Float.isNaN(zoom)) {
            return MIN_ZOOM;
        }
        return Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, zoom));
    }

    /**
     * North-positive Web Mercator y of a latitude, in world widths (0 at the equator).
     */
    static double mercatorY(double latitude) {
        double lat = Math.max(-85.05112878, Math.min(85.05112878, latitude));
        return Math.log(Math.tan(Math.PI / 4.0 + Math.toRadians(lat) / 2.0)) / (2.0 * Math.PI);
    }

    private double worldSize(double zoom) {
        return 256.0 * view.getResources().getDisplayMetrics().density * Math.pow(2.0, zoom);
    }

    private static double log2(double value) {
        return Math.log(value) / Math.log(2.0);
    }

    /**
     * The view's width, or the screen's while the view has not been laid out (where the real map
     * would refuse to fit bounds).
     */
    private int viewWidth() {
        DisplayMetrics metrics = view.getResources().getDisplayMetrics();
        return view.getWidth() > 0 ? view.getWidth() : metrics.widthPixels;
    }

    private int viewHeight() {
        DisplayMetrics metrics = view.getResources().getDisplayMetrics();
        return view.getHeight() > 0 ? view.getHeight() : metrics.heightPixels;
    }
}
