/*
 * Declares profile and membership lookups as Observables, with updateProfile as the one Single
 * write, which takes only a PreviewMode.
 */
package co.welnevo.nelson.model.repositories;

import co.welnevo.nelson.model.FriendRequest;
import co.welnevo.nelson.model.Person;
import co.welnevo.nelson.model.PreviewMode;
import co.welnevo.nelson.model.data.Participant;

import java.util.Collection;
import java.util.List;

import rx.Observable;
import rx.Single;

public interface ProfileRepository {

    Single<Void> updateProfile(PreviewMode previewMode);

    /**
     * Member reads come in two forms: id lists (getChatMemberIds and getThreadMemberIds) and
     * Person lists (getChatMembers and getThreadMembers).
     */
    Observable<List<String>> getChatMemberIds(String chatId);

    /**
     * Search pages its results with limit and skip.
     */
    Observable<List<Person>> searchProfiles(String query, int limit, int skip);

    Observable<List<Person>> getThreadMembers(String chatId, String threadId);

    Observable<List<FriendRequest>> getBlockedRequests();

    Observable<List<Participant>> getPendingMembers(String chatId);

    /**
     * The chat id comes first, then the thread id.
     */
    Observable<List<String>> getThreadMemberIds(String chatId, String threadId);

    Observable<Person> getCurrentProfile();

    Observable<List<Person>> getChatMembers(String chatId);

    /**
     * Profiles can be fetched by a collection of user ids, which lets an id list be turned into
     * people.
     */
    Observable<List<Person>> getProfilesByIds(final Collection<String> userIds);

    Observable<List<Person>> getProfiles();

}
