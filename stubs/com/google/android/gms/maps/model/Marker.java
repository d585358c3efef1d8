package com.google.android.gms.maps.model;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.view.View;

import com.google.android.gms.maps.GoogleMap;

/**
 * Stand-in for the Google Maps Android API's Marker (play-services-maps, not served): a marker
 * that GoogleMap.addMarker put on the map. It keeps the position, title, icon and anchor it is
 * given and draws itself on the map view's overlay, at the screen point the map's projection
 * gives for its position: its icon, or a red dot until it has one.
 */
public final class Marker {

    private final GoogleMap map;
    private final View mapView;
    private final Drawable drawable = new MarkerDrawable();

    private LatLng position;
    private final String title;
    private BitmapDescriptor icon;
    private float anchorU = 0.5f;
    private float anchorV = 1.0f;

    /**
     * Made by GoogleMap.addMarker only: puts the marker on the overlay of the map's view.
     */
    public Marker(MarkerOptions options, GoogleMap map, View mapView) {
        if (options.getPosition() == null) {
            throw new IllegalArgumentException("latlng cannot be null - a position is required.");
        }
        this.position = options.getPosition();
        this.title = options.getTitle();
        this.map = map;
        this.mapView = mapView;
        mapView.getOverlay().add(drawable);
        mapView.invalidate();
    }

    public void setPosition(LatLng latLng) {
        if (latLng == null) {
            throw new IllegalArgumentException("latlng cannot be null - a position is required.");
        }
        position = latLng;
        mapView.invalidate();
    }

    public LatLng getPosition() {
        return position;
    }

    /**
     * The title is only stored here; the real map shows it in an info window when the marker is
     * tapped.
     */
    public String getTitle() {
        return title;
    }

    public void setIcon(BitmapDescriptor iconDescriptor) {
        icon = iconDescriptor;
        mapView.invalidate();
    }

    /**
     * The point of the icon that sits on the position, as fractions of its width and height
     * (0.5, 1 by default: the middle of the bottom edge).
     */
    public void setAnchor(float anchorU, float anchorV) {
        this.anchorU = anchorU;
        this.anchorV = anchorV;
        mapView.invalidate();
    }

    /**
     * Takes the marker off the map.
     */
    public void remove() {
        mapView.getOverlay().remove(drawable);
        mapView.invalidate();
    }

    /**
     * Draws the marker where the map's projection puts its position at drawing time, so that it
     * follows both the marker and the camera.
     */
    private final class MarkerDrawable extends Drawable {

        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);

        @Override
        public void draw(Canvas canvas) {
            Point point = map.getProjection().toScreenLocation(position);
            BitmapDescriptor current = icon;
            if (current != null) {
                float left = point.x - anchorU * current.bitmap.getWidth();
                float top = point.y - anchorV * current.bitmap.getHeight();
                canvas.drawBitmap(current.bitmap, left, top, paint);
            } else {
                float radius = 8 * mapView.getResources().getDisplayMetrics().density;
                paint.setColor(Color.rgb(0xEA, 0x43, 0x35));
                canvas.drawCircle(point.x + (0.5f - anchorU) * 2 * radius,
                        point.y + (0.5f - anchorV) * 2 * radius, radius, paint);
            }
        }

        @Override
        public void setAlpha(int alpha) {
            paint.setAlpha(alpha);
        }

        @Override
        public void setColorFilter(ColorFilter colorFilter) {
            paint.setColorFilter(colorFilter);
        }

        @Override
        public int getOpacity() {
            return PixelFormat.TRANSLUCENT;
        }
    }
}
