package co.welnevo.nelson.model.repositories.firebase;

import co.welnevo.nelson.contacts.FirebaseRefs;
import co.welnevo.nelson.model.FriendRequest;
import co.welnevo.nelson.model.Person;
import co.welnevo.nelson.model.PreviewMode;
import co.welnevo.nelson.model.User;
import co.welnevo.nelson.model.data.Entity;
import co.welnevo.nelson.model.data.FirebaseUser;
import co.welnevo.nelson.model.data.Participant;
import co.welnevo.nelson.model.repositories.EventRepository;
import co.welnevo.nelson.model.repositories.ProfileRepository;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.ValueEventListener;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import rx.Observable;
import rx.Single;
import rx.SingleSubscriber;
import rx.Subscriber;
import rx.functions.Func1;
import rx.functions.Func2;
import rx.functions.FuncN;

/**
 * Profile repository backed by Firebase references; every profile lookup goes through getUser, and
 * contact data for participants comes from the EventRepository passed in.
 */
public class FirebaseRepository implements ProfileRepository {

    private final EventRepository contactRepository;

    public FirebaseRepository(EventRepository contactRepository) {
        this.contactRepository = contactRepository;
    }

    /**
     * Registers a listener on a user's Firebase entry and emits the user
     * built from each snapshot it receives.
     */
    public Observable<Person> getUser(final String userId) {
        // Each subscriber gets its own listener on the user reference. Nothing here calls
        // onCompleted, so the stream only ends through onCancelled.
        return Observable.create(new Observable.OnSubscribe<Person>() {
            @Override
            public void call(final Subscriber<? super Person> subscriber) {
                final DatabaseReference ref = FirebaseRefs.userRef(userId);
                final ValueEventListener listener = ref.addValueEventListener(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        // A new FirebaseUser is built for every snapshot delivered, so repeated
                        // callbacks give separate objects rather than updating one instance.
                        subscriber.onNext(new FirebaseUser(userId, dataSnapshot));
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {
                        // The cancellation error ends the stream, and no value follows it.
                        subscriber.onError(databaseError.toException());
                    }
                });
                subscriber.add(FirebaseRefs.removal(ref, listener));
            }
        });
    }

    /**
     * Not implemented.
     */
    @Override
    public Observable<List<Person>> getChatMembers(final String chatId) {
        throw new UnsupportedOperationException("Not implemented!");
    }

    @Override
    public Observable<List<Person>> searchProfiles(final String query, int limit, int skip) {
        throw new UnsupportedOperationException("Not implemented!");
    }

    /**
     * Not implemented.
     */
    @Override
    public Observable<List<Person>> getProfiles() {
        throw new UnsupportedOperationException("Not implemented!");
    }

    /**
     * Not implemented.
     */
    @Override
    public Observable<List<FriendRequest>> getBlockedRequests() { throw new UnsupportedOperationException("Not implemented!");
    }

    /**
     * Not implemented.
     */
    @Override
    public Observable<Person> getCurrentProfile() {
        throw new UnsupportedOperationException("Not implemented!");
    }

    /**
     * Retrieves the member ids of the given chat.
     */
    @Override
    public Observable<List<String>> getChatMemberIds(final String chatId) {
        return Observable.create(new Observable.OnSubscribe<List<String>>() {

            @Override
            public void call(final Subscriber<? super List<String>> subscriber) {
                final DatabaseReference ref = FirebaseRefs.chatMembersRef(chatId);
                final ValueEventListener listener = ref.addValueEventListener(new ValueEventListener() {

                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        // A user with no children yields an empty list rather than an error. The
                        // keys keep the snapshot's child order.
                        List<String> ids = new ArrayList<>();
                        for (DataSnapshot userData : dataSnapshot.getChildren()) {
                            ids.add(userData.getKey());
                        }
                        subscriber.onNext(ids);
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {
                        subscriber.onError(databaseError.toException());
                    }
                });
                subscriber.add(FirebaseRefs.removal(ref, listener));
            }
        });
    }

    /**
     * Retrieves the pending members of the given chat, each combined
     * with the user who invited it and its contact.
     */
    @Override
    public Observable<List<Participant>> getPendingMembers(final String chatId) {
        // The first stage emits one observable per invitation, not finished participants. The
        // stage below turns them into a single list, from the latest invitations only.
        return Observable.create(new Observable.OnSubscribe<List<Observable<Participant>>>() {

            @Override
            public void call(final Subscriber<? super List<Observable<Participant>>> subscriber) {
                final DatabaseReference ref = FirebaseRefs.chatPendingMembersRef(chatId);
                final ValueEventListener listener = ref.addValueEventListener(new ValueEventListener() {

                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        // Load person and contact data for each invitation
                        List<Observable<Participant>> observables = new ArrayList<>();
                        for (DataSnapshot invitation : dataSnapshot.getChildren()) {

                            // ID of the user who sent the invitation
                            String invitedBy = invitation.child("invitedBy").getValue(String.class);
                            // Phone number of the invited contact
                            String displayName = invitation.child("displayName").getValue(String.class);
                            // Each participant needs both the inviting user and the contact, so
                            // neither alone produces a value.
                            observables.add(buildInvitation(invitation, invitedBy, displayName));
                        }
                        subscriber.onNext(observables);
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {
                        subscriber.onError(databaseError.toException());
                    }
                });
                subscriber.add(FirebaseRefs.removal(ref, listener));
            }
        }).switchMap(new Func1<List<Observable<Participant>>, Observable<List<Participant>>>() {

            @Override
            public Observable<List<Participant>> call(List<Observable<Participant>> observables) {
                return toParticipants(observables);
            }

            // Evaluates observables and merges their values
            private Observable<List<Participant>> toParticipants(List<Observable<Participant>> observables) {
                int count = observables.size();
                // With no invitations, an empty list is emitted directly instead of passing an
                // empty list of observables to Observable.combineLatest.
                return count > 0
                        ? Observable.combineLatest(observables, new FuncN<List<Participant>>() {
                    @Override
                    public List<Participant> call(Object... args) {
                        return toParticipantList(args);
                    }

                    private List<Participant> toParticipantList(Object... args) {
                        List<Participant> participants = new ArrayList<>(args.length);
                        for (Object arg : args) {
                            // The cast throws ClassCastException if a value is not a Participant.
                            participants.add((Participant) arg);
                        }
                        return participants;
                    }
                })
                        :
                        Observable.<List<Participant>>just(new ArrayList<Participant>(0));
            }
        });
    }

    /**
     * The snapshot is final because the anonymous Func2 captures it and passes it to the
     * Participant constructor. userId is the inviter and phoneNumber is the invited number.
     * Both may be null when the child is absent.
     */
    private Observable<Participant> buildInvitation(final DataSnapshot snapshot, String userId, String phoneNumber) {
        return Observable.combineLatest(
                getUser(userId),
                contactRepository.getContact(phoneNumber),
                new Func2<Person, Entity, Participant>() {
                    @Override
                    public Participant call(Person user, Entity contact) {
                        // The Entity received as contact is whatever contactRepository.getContact
                        // returned for phoneNumber.
                        return new Participant(snapshot, user, contact);
                    }
                });
    }

    /**
     * Retrieves the member ids of the given thread of the chat.
     */
    @Override
    public Observable<List<String>> getThreadMemberIds(final String chatId, final String threadId) {
        return Observable.create(new Observable.OnSubscribe<List<String>>() {
            @Override
            public void call(final Subscriber<? super List<String>> subscriber) {
                final DatabaseReference ref = FirebaseRefs.chatThreadMembersRef(chatId, threadId);
                final ValueEventListener listener = ref.addValueEventListener(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        // An empty node emits an empty list. Keys are read and the child values
                        // are ignored.
                        List<String> ids = new ArrayList<>();
                        for (DataSnapshot userData : dataSnapshot.getChildren()) {
                            ids.add(userData.getKey());
                        }
                        subscriber.onNext(ids);
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {
                        subscriber.onError(databaseError.toException());
                    }
                });
                subscriber.add(FirebaseRefs.removal(ref, listener));
            }
        });
    }

    /**
     * Loads the profiles of the members of the given thread of the chat.
     */
    @Override
    public Observable<List<Person>> getThreadMembers(String chatId, String threadId) {
        // The ids from every emitted list are resolved through getProfilesByIds, so an empty id
        // list gives an empty profile list.
        return getThreadMemberIds(chatId, threadId).flatMap(new Func1<List<String>, Observable<List<Person>>>() {
            @Override
            public Observable<List<Person>> call(List<String> userIds) {
                return loadProfiles(userIds);
            }

            private Observable<List<Person>> loadProfiles(List<String> ids) {
                return getProfilesByIds(ids);
            }
        });
    }

    /**
     * Retrieves the individual profiles identified by the profile IDs.
     */
    @Override
    public Observable<List<Person>> getProfilesByIds(Collection<String> profileIds) {
        Observable<List<Person>> ons;
        // A null collection and an empty one are treated alike, and both give one empty list.
        boolean idsMissing = profileIds == null || profileIds.size() == 0;
        if (idsMissing) {
            ons = Observable.<List<Person>>just(new ArrayList<Person>());
        } else {
            int count = profileIds.size();
            // One getUser stream is created per id, so a duplicate id is looked up and listed
            // twice.
            List<Observable<Person>> observables = new ArrayList<>(count);
            // Cycle through ids and create observable for each one
            for (String id : profileIds) {
                observables.add(getUser(id));
            }
            // List of observables becomes a list of results when evaluated
            ons = Observable.combineLatest(observables, new FuncN<List<Person>>() {
                @Override
                public List<Person> call(Object... args) {
                    return toProfileList(args);
                }

                private List<Person> toProfileList(Object[] arr) {
                    List<Person> profiles = new ArrayList<>(arr.length);
                    for (Object arg : arr) {
                        // The cast throws ClassCastException if a value is not a Person.
                        profiles.add((Person) arg);
                    }
                    return profiles;
                }
            });
        }

        return ons;
    }

    /**
     * Writes the preview mode of the current user and completes once the write callback reports.
     */
    @Override
    public Single<Void> updateProfile(final PreviewMode mode) {
        // A missing or unknown mode is not stored
        boolean isImportant = mode != null && mode != PreviewMode.UNKNOWN;
        // The no-op branch still succeeds with null, so callers cannot tell a skipped write from a
        // stored one.
        return isImportant
                ? Single.create(new Single.OnSubscribe<Void>() {
            @Override
            public void call(final SingleSubscriber<? super Void> single) {
                // The current user is read when the Single is subscribed, not when updateProfile
                // is called. The mode is stored as its toString() value.
                FirebaseRefs.userDefaultNotificationsRef(User.currentUser().getObjectId()).setValue(
                        mode.toString(),
                        new DatabaseReference.CompletionListener() {

                            @Override
                            public void onComplete(DatabaseError firebaseError, DatabaseReference reference) {
                                // A null error is the success signal. A Void success carries null.
                                if (firebaseError == null) {
                                    single.onSuccess(null);
                                } else {
                                    single.onError(firebaseError.toException());
                                }
                            }
                        });

            }
        })
                :
                Single.just(null);
    }
}
