package co.welnevo.nelson.model.repositories;

import android.location.Location;

import co.welnevo.nelson.model.data.SharedLocation;
import co.welnevo.nelson.model.data.TimedAccess;

import java.util.List;

import rx.Observable;
import rx.Single;

/**
 * Friend and block changes take the acting user's id first, then the other user's id.
 */
public interface UserRepository {

    Single<Void> updateLocation(final Location location);

    Single<Void> addFriend(String userId, String friendUserId);

    Single<Void> removeFriend(String userId, String friendUserId);

    Single<Void> blockUser(String userId, String blockedUserId);

    Single<Void> unblockUser(String userId, String blockedUserId);

    Observable<List<SharedLocation>> getFriends(String userId, String mutualFriendUserId);

    Observable<TimedAccess> getUserProfile(String userId, String topicId);
}
