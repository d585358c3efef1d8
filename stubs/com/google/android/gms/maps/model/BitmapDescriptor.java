package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

/**
 * Stand-in for the Google Maps Android API's BitmapDescriptor (play-services-maps, not served):
 * a marker icon, made by {@link BitmapDescriptorFactory}. It holds the bitmap it was made from.
 */
public final class BitmapDescriptor {

    final Bitmap bitmap;

    BitmapDescriptor(Bitmap bitmap) {
        this.bitmap = bitmap;
    }
}
