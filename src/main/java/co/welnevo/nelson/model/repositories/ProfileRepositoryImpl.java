/*
 * Implements the profile repository by routing each call to one of two backends that it creates
 * itself: a Parse-based local repository, and a Firebase-based remote one built with the given
 * event repository. Search, the profile list and blocked requests are read locally. Member, thread
 * and by-id profile reads, and profile updates, go to the remote backend. Two calls chain steps:
 * getChatMembers turns remote member ids into remote profiles, and getCurrentProfile uses the
 * locally stored user's object id to load that user remotely.
 */
package co.welnevo.nelson.model.repositories;

import co.welnevo.nelson.model.FriendRequest;
import co.welnevo.nelson.model.Person;
import co.welnevo.nelson.model.PreviewMode;
import co.welnevo.nelson.model.data.Participant;
import co.welnevo.nelson.model.repositories.firebase.FirebaseRepository;
import co.welnevo.nelson.model.repositories.parse.ParseUserRepository;

import java.util.Collection;
import java.util.List;

import rx.Observable;
import rx.Single;
import rx.functions.Func1;

/**
 * Profile data access that combines a local and a remote repository.
 */
public class ProfileRepositoryImpl implements ProfileRepository {
    private final ParseUserRepository localRepository;
    private final FirebaseRepository remoteRepository;

    /**
     * Both backends are constructed here rather than passed in, so each instance of this class
     * owns its own pair.
     */
    public ProfileRepositoryImpl(EventRepository eventRepository) {
        this.localRepository = new ParseUserRepository();
        this.remoteRepository = new FirebaseRepository(eventRepository);
    }

    @Override
    public Observable<List<Person>> getProfilesByIds(final Collection<String> userIds) {
        return remoteRepository.getProfilesByIds(userIds);
    }

    /**
     * Looks up the member ids of the chat and loads their profiles.
     *
     * @return Profiles of the members.
     */
    @Override
    public Observable<List<Person>> getChatMembers(final String chatId) {
        // Two steps: fetch member ids, then pass each emitted id list to the remote profile
        // lookup.
        return remoteRepository.getChatMemberIds(chatId)
                .flatMap(new Func1<List<String>, Observable<List<Person>>>() {
                    @Override
                    public Observable<List<Person>> call(final List<String> userIds) {
                        // flatMap merges the inner streams. If the member ids emit again, a new
                        // profile lookup starts, and earlier lookups may keep emitting alongside
                        // it.
                        return remoteRepository.getProfilesByIds(userIds);
                    }
                });
    }

    @Override
    public Observable<List<Person>> getThreadMembers(String chatId, String threadId) {
        return remoteRepository.getThreadMembers(chatId, threadId);
    }

    @Override
    public Observable<List<String>> getThreadMemberIds(String chatId, String threadId) {
        return remoteRepository.getThreadMemberIds(chatId, threadId);
    }

    @Override
    public Observable<List<Person>> searchProfiles(String query, int limit, int skip) {
        // Search is served from the local repository, not the remote one.
        return localRepository.searchProfiles(query, limit, skip);
    }

    @Override
    public Single<Void> updateProfile(final PreviewMode previewMode) {
        return remoteRepository.updateProfile(previewMode);
    }

    @Override
    public Observable<List<Person>> getProfiles() {
        return localRepository.getProfiles();
    }

    @Override
    public Observable<List<FriendRequest>> getBlockedRequests() {
        return localRepository.getBlockedRequests();
    }

    @Override
    public Observable<Person> getCurrentProfile() {
        return localRepository.getCurrentProfile().flatMap(new Func1<Person, Observable<Person>>() {
            @Override
            public Observable<Person> call(Person persistedUser) {
                // Only the object id of the local user is used. The emitted Person comes from the
                // remote user lookup, not from the persisted copy.
                return remoteRepository.getUser(persistedUser.getObjectId());
            }
        });
    }

    @Override
    public Observable<List<String>> getChatMemberIds(String chatId) {
        return remoteRepository.getChatMemberIds(chatId);
    }

    @Override
    public Observable<List<Participant>> getPendingMembers(String chatId) {
        return remoteRepository.getPendingMembers(chatId);
    }
}
