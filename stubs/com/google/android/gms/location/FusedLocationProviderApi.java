package com.google.android.gms.location;

import android.location.Location;

import com.google.android.gms.common.api.GoogleApiClient;

/**
 * Stand-in for Google Play services' FusedLocationProviderApi (play-services-location), reached
 * as {@link LocationServices#FusedLocationApi}. The real provider runs in the device's Google Play
 * services program; this one reads the device's own android.location.LocationManager (see
 * LocationServices). The real requestLocationUpdates and removeLocationUpdates return a
 * PendingResult, which no caller reads; here they return nothing.
 */
public interface FusedLocationProviderApi {

    /**
     * The newest fix the device holds, or null when it has none.
     */
    Location getLastLocation(GoogleApiClient client);

    /**
     * Delivers each new fix to the listener on the main looper, no more often than the request's
     * fastest interval.
     */
    void requestLocationUpdates(GoogleApiClient client, LocationRequest request,
                                LocationListener listener);

    /**
     * Stops the updates that requestLocationUpdates gave the listener.
     */
    void removeLocationUpdates(GoogleApiClient client, LocationListener listener);
}
