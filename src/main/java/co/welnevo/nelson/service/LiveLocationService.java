/*
 * Keeps a single subscription to the location source while the service is started and writes each
 * location it emits to the user repository. onStartCommand subscribes only when there is no live
 * subscription, onDestroy unsubscribes, and the service stops itself when a write reports that
 * nothing is shared.
 */
package co.welnevo.nelson.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.IBinder;
import android.util.Log;

import co.welnevo.nelson.exceptions.NoShareableLocationsException;
import co.welnevo.nelson.model.AppRepositories;
import co.welnevo.nelson.model.location.LocationSource;
import co.welnevo.nelson.model.repositories.UserRepository;

import rx.Subscription;
import rx.functions.Action1;

/**
 * A service that tracks the current location and keeps it updated.
 */
public class LiveLocationService extends Service {

    private LocationSource locationSource;
    private UserRepository userRepository;
    /**
     * The current location stream; it is null before the first start and checked so that repeated
     * starts reuse it.
     */
    private Subscription subscription;

    @Override
    public void onCreate() {
        super.onCreate();
        locationSource = AppRepositories.getInstance().getLocationSource();
        userRepository = AppRepositories.getInstance().getUserRepository();
    }



    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }



    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Repeated starts add no subscriptions; a new one is made only when none exists or the
        // previous one has ended, such as after the stream failed.
        if (subscription == null || subscription.isUnsubscribed()) {
            subscribeToLocation();
        }
        return super.onStartCommand(intent, flags, startId);
    }



    @Override
    public void onDestroy() {
        // Ends the stream so that no writes follow once the service is gone.
        if (subscription != null && !subscription.isUnsubscribed()) {
            subscription.unsubscribe();
        }
        super.onDestroy();
    }



    private void subscribeToLocation() {
        // Errors from the source are only printed; the stream then ends, and the next start
        // subscribes again.
        subscription = locationSource.getLocation().subscribe(new Action1<Location>() {
            @Override
            public void call(Location location) {
                updateLocation(location);
            }
        }, new Action1<Throwable>() {
            @Override
            public void call(Throwable throwable) {
                throwable.printStackTrace();
            }
        });
    }



    private void updateLocation(Location location) {
        // Every location fix triggers its own write. With no topic shared any more the service
        // stops; other failures are only printed.
        userRepository.updateLocation(location)
                .subscribe(new Action1<Void>() {
                    @Override
                    public void call(Void aVoid) {
                        Log.v("tst", "updated location");
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        if (throwable instanceof NoShareableLocationsException) {
                            stopSelf();
                            return;
                        }
                        throwable.printStackTrace();
                    }
                });
    }



    /**
     * Each call sends another start, and onStartCommand keeps one subscription however often it is
     * called.
     */
    public static void start(Context context) {
        final Intent intent = new Intent(context, LiveLocationService.class);
        context.startService(intent);
    }
}
