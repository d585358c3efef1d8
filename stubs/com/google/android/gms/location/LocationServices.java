package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for Google Play services' LocationServices (play-services-location): the location API
 * token to add to a GoogleApiClient and the fused location provider. The real provider lives in
 * the Google Play services program, which a Robolectric device lacks; this one reads the device's
 * own LocationManager (the GPS and network providers), so a run sets fixes through Robolectric's
 * ShadowLocationManager as it would for any app that uses LocationManager.
 */
public class LocationServices {

    public static final Api<Api.ApiOptions.NoOptions> API = new Api<>();

    public static final FusedLocationProviderApi FusedLocationApi = new DeviceLocationProvider();

    private LocationServices() {
    }

    /**
     * The fused provider over LocationManager. Like the real one it needs a connected client and
     * the location permission (LocationManager throws SecurityException without it).
     */
    private static final class DeviceLocationProvider implements FusedLocationProviderApi {

        /** The device listener that relays each app listener's updates. */
        private final Map<LocationListener, android.location.LocationListener> deviceListeners =
                new HashMap<>();

        @Override
        public Location getLastLocation(GoogleApiClient client) {
            LocationManager manager = locationManager(client);
            Location newest = null;
            for (String provider : providers(manager, LocationRequest.PRIORITY_HIGH_ACCURACY)) {
                Location location = manager.getLastKnownLocation(provider);
                if (location != null && (newest == null || location.getTime() > newest.getTime())) {
                    newest = location;
                }
            }
            return newest;
        }

        @Override
        public void requestLocationUpdates(GoogleApiClient client, LocationRequest request,
                                           final LocationListener listener) {
            LocationManager manager = locationManager(client);
            android.location.LocationListener deviceListener = new android.location.LocationListener() {
                @Override
                public void onLocationChanged(Location location) {
                    listener.onLocationChanged(location);
                }

                @Override
                public void onStatusChanged(String provider, int status, Bundle extras) {
                }

                @Override
                public void onProviderEnabled(String provider) {
                }

                @Override
                public void onProviderDisabled(String provider) {
                }
            };
            synchronized (deviceListeners) {
                deviceListeners.put(listener, deviceListener);
            }
            // Fixes come at the fastest interval with no minimum distance, and getInterval is
            // ignored; the real provider aims at the interval and gives the faster rate only when
            // other apps' fixes come sooner. Updates here always arrive on the main looper,
            // whereas the real call delivers on the calling thread's looper.
            for (String provider : providers(manager, request.getPriority())) {
                manager.requestLocationUpdates(provider, request.getFastestInterval(), 0f,
                        deviceListener, Looper.getMainLooper());
            }
        }

        @Override
        public void removeLocationUpdates(GoogleApiClient client, LocationListener listener) {
            LocationManager manager = locationManager(client);
            android.location.LocationListener deviceListener;
            synchronized (deviceListeners) {
                deviceListener = deviceListeners.remove(listener);
            }
            if (deviceListener != null) {
                manager.removeUpdates(deviceListener);
            }
        }

        private static LocationManager locationManager(GoogleApiClient client) {
            if (!client.isConnected()) {
                throw new IllegalStateException("GoogleApiClient is not connected yet.");
            }
            return (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
        }

        /**
         * GPS and network for high accuracy, the network alone otherwise; only those the device
         * has.
         */
        private static List<String> providers(LocationManager manager, int priority) {
            List<String> wanted = new ArrayList<>();
            if (priority == LocationRequest.PRIORITY_HIGH_ACCURACY) {
                wanted.add(LocationManager.GPS_PROVIDER);
            }
            wanted.add(LocationManager.NETWORK_PROVIDER);
            wanted.retainAll(manager.getAllProviders());
            return wanted;
        }
    }
}
