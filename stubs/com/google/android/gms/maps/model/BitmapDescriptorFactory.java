package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

/**
 * Stand-in for the Google Maps Android API's BitmapDescriptorFactory (play-services-maps, not
 * served): makes marker icons.
 */
public final class BitmapDescriptorFactory {

    private BitmapDescriptorFactory() {
    }

    /**
     * An icon of a copy of the bitmap, so that the caller may recycle its own (the real factory
     * copies it too).
     */
    public static BitmapDescriptor fromBitmap(Bitmap image) {
        if (image == null) {
            throw new NullPointerException("image must not be null");
        }
        return new BitmapDescriptor(image.copy(image.getConfig() != null
                ? image.getConfig() : Bitmap.Config.ARGB_8888, false));
    }
}
