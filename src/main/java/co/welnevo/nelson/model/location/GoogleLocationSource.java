/*
 * Supplies device locations from the Google Play services fused location provider as an RxJava
 * Observable. getLocation emits the cached last fix if there is one, then a live stream of fixes.
 * Both parts first get a connected GoogleApiClient through getApiClient, which keeps the client in
 * the shared apiClient field. Each part checks for fine or coarse location permission when
 * subscribed and fails with PermissionMissingException if neither is granted. Nothing runs until
 * subscription, and live updates stop when the subscriber unsubscribes.
 */
package co.welnevo.nelson.model.location;

import android.Manifest.permission;
import android.content.Context;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;

import co.welnevo.nelson.model.exceptions.PermissionMissingException;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;

import java.util.concurrent.TimeUnit;

import rx.Observable;
import rx.Subscriber;
import rx.functions.Action0;
import rx.functions.Func1;
import rx.subscriptions.Subscriptions;

import static android.content.pm.PackageManager.PERMISSION_GRANTED;

public class GoogleLocationSource implements LocationSource {

    /**
     * Used for the permission checks and to build the API client.
     */
    private final Context context;
    
    /**
     * Requested spacing between fixes: 60000 ms.
     */
    private static final long UPDATE_INTERVAL = TimeUnit.MINUTES.toMillis(1);
    
    /**
     * The provider may deliver fixes faster than the requested interval, but never more often than
     * every 5000 ms.
     */
    private static final long FASTEST_INTERVAL = TimeUnit.SECONDS.toMillis(5);
    
    /**
     * Built once per source and reused by every subscription to the update stream.
     */
    private final LocationRequest locationRequest;

    /**
     * Written only when a new client is built in connect; read by both the last-known and the
     * update streams.
     */
    private GoogleApiClient apiClient;
    
    public GoogleLocationSource(Context context) {
        this.context = context;
        // High accuracy priority asks the provider for its most precise fix.
        this.locationRequest = LocationRequest.create()
                .setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY)
                .setInterval(UPDATE_INTERVAL)
                .setFastestInterval(FASTEST_INTERVAL);
    }

    @Override
    public Observable<Location> getLocation() {
        // Built from the last known fix and the live update stream. The update stream, subscribed
        // once the last known fix is done, reuses the client that connected for it.
        return Observable
            .concat(
                getLastKnownLocation(),
                getLocationUpdates(locationRequest));
    }
    
    private Observable<Location> getLastKnownLocation() {
        // Each subscription waits for a connected client, then emits at most one location and
        // completes.
        return getApiClient()
                .flatMap(new Func1<GoogleApiClient, Observable<Location>>() {
                    @Override
                    public Observable<Location> call(final GoogleApiClient client) {
                        return Observable.create(new Observable.OnSubscribe<Location>() {
                            @Override
                            public void call(Subscriber<? super Location> lastLocation) {
                                emitLastLocation(lastLocation);
                            }

                            private void emitLastLocation(Subscriber<? super Location> lastLocation) {
                                // Either fine or coarse permission is enough. The stream fails
                                // only when both are missing, and the exception names fine
                                // location.
                                if (ActivityCompat.checkSelfPermission(context, permission.ACCESS_FINE_LOCATION) != PERMISSION_GRANTED &&
                                    ActivityCompat.checkSelfPermission(context, permission.ACCESS_COARSE_LOCATION) != PERMISSION_GRANTED) {
                                    lastLocation.onError(
                                        new PermissionMissingException(permission.ACCESS_FINE_LOCATION));
                                    return;
                                }
                                // When no fix is cached this is null; nothing is emitted and the
                                // stream just completes.
                                Location location = LocationServices.FusedLocationApi
                                    .getLastLocation(client);
                                if (location != null) {
                                    lastLocation.onNext(location);
                                }
                                // Completing here lets concat subscribe to the update stream.
                                lastLocation.onCompleted();
                            }
                        });
                    }
                });
    }

    /**
     * This stream never calls onCompleted. Each fix is passed on as it arrives, until the
     * subscriber unsubscribes, which stops the updates.
     */
    private Observable<Location> getLocationUpdates(final LocationRequest locationRequest) {
        return getApiClient()
                .flatMap(new Func1<GoogleApiClient, Observable<Location>>() {
                    @Override
                    public Observable<Location> call(final GoogleApiClient client) {
                        return Observable.create(new Observable.OnSubscribe<Location>() {
                            @Override
                            public void call(Subscriber<? super Location> locationUpdates) {
                                emitUpdates(locationUpdates);
                            }

                            private void emitUpdates(final Subscriber<? super Location> emitter) {
                                if (ActivityCompat.checkSelfPermission(context, permission.ACCESS_FINE_LOCATION) != PERMISSION_GRANTED &&
                                    ActivityCompat.checkSelfPermission(context, permission.ACCESS_COARSE_LOCATION) != PERMISSION_GRANTED) {
                                    emitter.onError(
                                        new PermissionMissingException(permission.ACCESS_FINE_LOCATION));
                                    return;
                                }
                                // Each fix from the provider is passed straight to the subscriber.
                                final LocationListener listener = new LocationListener() {
                                    @Override public void onLocationChanged(Location location) {
                                        emitter.onNext(location);
                                    }
                                };
                                // Registers for updates with the request passed in, which
                                // getLocation takes from the constructor.
                                LocationServices.FusedLocationApi
                                    .requestLocationUpdates(client, locationRequest, listener);
                                // The removal is tied to the subscriber, so unsubscribing
                                // unregisters this listener from the same client it was registered
                                // with.
                                emitter.add(Subscriptions.create(new Action0() {
                                    @Override
                                    public void call() {
                                        LocationServices.FusedLocationApi
                                            .removeLocationUpdates(client, listener);
                                    }
                                }));
                            }
                        });
                    }
                });
    }
    
    /**
     * Uses the held client when one exists and passes the check, when assembled or subscribed.
     * Otherwise each subscription builds a new client, stores it in apiClient, and emits it once
     * connected.
     */
    private Observable<GoogleApiClient> getApiClient() {
        return apiClient != null && apiClient.isConnected() ?
                Observable.just(apiClient) :
                Observable.create(new Observable.OnSubscribe<GoogleApiClient>() {
                    @Override
                    public void call(final Subscriber<? super GoogleApiClient> subscriber) {
                        // The other stream of getLocation may have connected a client since.
                        if (apiClient != null && apiClient.isConnected()) {
                            subscriber.onNext(apiClient);
                            subscriber.onCompleted();
                        } else {
                            connect(subscriber);
                        }
                    }

                    // Stores the new client in apiClient before connecting, so later callers see
                    // it, though it is not connected yet. The result comes back through the
                    // callbacks.
                    private void connect(final Subscriber<? super GoogleApiClient> subscriber) {
                        apiClient = new GoogleApiClient.Builder(context)
                                .addConnectionCallbacks(new GoogleApiClient.ConnectionCallbacks() {
                                    @Override
                                    public void onConnected(Bundle connectionHint) {
                                        // Emitting once and completing lets flatMap go on with
                                        // this client.
                                        subscriber.onNext(apiClient);
                                        subscriber.onCompleted();
                                    }

                                    @Override
                                    public void onConnectionSuspended(int i) {
                                        // noop
                                    }
                                })
                                .addOnConnectionFailedListener(new GoogleApiClient.OnConnectionFailedListener() {
                                    @Override
                                    public void onConnectionFailed(ConnectionResult connResult) {
                                        // A failed connection ends the stream with an error
                                        // carrying the provider's message, which also ends the
                                        // concat in getLocation.
                                        subscriber.onError(new RuntimeException("Failed to connect to Google services: " + connResult.getErrorMessage()));
                                    }
                                })
                                .addApi(LocationServices.API)
                                .build();
                        // connect is asynchronous, so the subscriber gets the client only after
                        // this call returns, when onConnected fires.
                        apiClient.connect();
                    }
                });
    }
}
