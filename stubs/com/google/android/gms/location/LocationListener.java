package com.google.android.gms.location;

import android.location.Location;

/**
 * Stand-in for Google Play services' fused-location LocationListener (play-services-location):
 * told of each new fix that {@link FusedLocationProviderApi#requestLocationUpdates} delivers.
 */
public interface LocationListener {

    void onLocationChanged(Location location);
}
