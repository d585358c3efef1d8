package com.google.android.gms.maps;

/**
 * Stand-in for the Google Maps Android API's OnMapReadyCallback (play-services-maps, not served):
 * told by MapView.getMapAsync once the map can be used.
 */
public interface OnMapReadyCallback {

    void onMapReady(GoogleMap googleMap);
}
