/*
 * Declares location calls. updateLocation takes a device Location; the other calls address a
 * thread and return either Single<Void> writes or Observable reads of member locations and
 * TimedAccess.
 */
package co.welnevo.nelson.model.repositories;

import android.location.Location;

import co.welnevo.nelson.model.data.SharedLocation;
import co.welnevo.nelson.model.data.TimedAccess;

import java.util.List;

import rx.Observable;
import rx.Single;

/**
 * Live location changes take the chat id first, then the thread id.
 */
public interface UserRepository {

    Single<Void> updateLocation(final Location location);

    Single<Void> startLiveLocation(String chatId, String threadId);

    Single<Void> endLiveLocation(String chatId, String threadId);

    /**
     * optIn and optOut take the same two ids as starting and ending live location.
     */
    Single<Void> optIn(String chatId, String threadId);

    Single<Void> optOut(String chatId, String threadId);

    Observable<List<SharedLocation>> getMemberLocations(String chatId, String threadId);

    Observable<TimedAccess> getLiveLocationAccess(String chatId, String threadId);
}
