package co.welnevo.nelson.model.repositories;

import co.welnevo.nelson.model.FriendRequest;
import co.welnevo.nelson.model.Person;
import co.welnevo.nelson.model.PreviewMode;
import co.welnevo.nelson.model.data.Participant;

import java.util.Collection;
import java.util.List;

import rx.Observable;
import rx.Single;

/**
 * Profile reads as Observables; the only write is a Single.
 */
public interface ProfileRepository {

    Single<Void> updateProfile(PreviewMode profile);

    Observable<List<String>> getFollowerIds(String uid);

    Observable<List<Person>> getProfilesPage(String uid, int page, int limit);

    Observable<List<Person>> getMutualProfiles(String sourceUserId, String otherUserId);

    Observable<List<FriendRequest>> getUnreadItems();

    Observable<List<Participant>> getBlockedUsers(String id);

    /**
     * The other user's id comes first, then the current user's.
     */
    Observable<List<String>> getSharedGroupIds(String other, String me);

    Observable<Person> getCurrentProfile();

    Observable<List<Person>> getProfileUpdates(String uid);

    Observable<List<Person>> getProfilesByIds(final Collection<String> userIds);

    Observable<List<Person>> getProfiles();

}
