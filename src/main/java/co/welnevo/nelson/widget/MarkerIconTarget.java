/*
 * Holds one map marker so that Glide can swap the downloaded bitmap in as the marker's icon,
 * centred on its position. Callers can also move or remove the same marker through this target.
 */
package co.welnevo.nelson.widget;

import android.graphics.Bitmap;

import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

/**
 * A target for glide to set an icon on a marker once it's downloaded
 */
public class MarkerIconTarget extends SimpleTarget<Bitmap> {

    public static final String TAG = MarkerIconTarget.class.getSimpleName();

    private Marker marker;

    public MarkerIconTarget(Marker marker) {
        this.marker = marker;
    }

    public void setPosition(LatLng position) {
        marker.setPosition(position);
    }

    public void clearMarker() {
        marker.remove();
    }

    @Override
    public void onResourceReady(Bitmap bitmap, GlideAnimation<? super Bitmap> glideAnimation) {
        marker.setIcon(com.google.android.gms.maps.model.BitmapDescriptorFactory.fromBitmap(bitmap));
        // The 0.5, 0.5 anchor puts the icon's centre, rather than the default bottom-centre, on
        // the marker's position.
        marker.setAnchor(0.5f, 0.5f);
    }

}
