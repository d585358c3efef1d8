/*
 * Serves group chats from the Firebase Realtime Database as RxJava streams. Group creation and
 * membership go to ChatRepository, and deletion goes to a Parse cloud function. getGroups reads
 * the current profile, listens to that user's group list, turns each chat id into a getGroup
 * stream and combines them into one sorted array. Each getGroup stream joins the chat's info
 * snapshot from fetchSnapshot with the joined threads from threadRepository. Both levels are
 * cached and shared with replay(1).refCount(), so subscribers of the same chat share one Firebase
 * listener and get the latest value. Writes return a Single that succeeds with null or fails with
 * the database or Parse error.
 */
package co.welnevo.nelson.model.repositories.firebase;

import android.net.Uri;
import android.support.v4.util.ArrayMap;
import android.support.v4.util.LruCache;

import co.welnevo.nelson.contacts.FirebaseRefs;
import co.welnevo.nelson.model.Person;
import co.welnevo.nelson.model.PreviewMode;
import co.welnevo.nelson.model.User;
import co.welnevo.nelson.model.data.Comment;
import co.welnevo.nelson.model.data.Conversation;
import co.welnevo.nelson.model.data.Entity;
import co.welnevo.nelson.model.data.Group;
import co.welnevo.nelson.model.data.Reaction;
import co.welnevo.nelson.model.data.UploadTask;
import co.welnevo.nelson.model.repositories.FeedRepository;
import co.welnevo.nelson.model.repositories.PostRepository;
import co.welnevo.nelson.model.repositories.ProfileRepository;
import co.welnevo.nelson.model.repositories.UploadRepository;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.ValueEventListener;
import com.parse.ParseCloud;
import com.parse.ParseException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import rx.Observable;
import rx.Single;
import rx.SingleSubscriber;
import rx.Subscriber;
import rx.functions.Func1;
import rx.functions.Func2;
import rx.functions.FuncN;
import rx.schedulers.Schedulers;

/**
 * Allows interaction with group conversations
 */
public class GroupRepositoryImpl implements PostRepository {

    /**
     * Used only by createGroup, to upload the group image once the group exists.
     */
    private final UploadRepository uploadRepository;
    /**
     * Source of the current profile, whose object id selects the user's group list in getGroups
     * and the notification node in getPreviewMode.
     */
    private final ProfileRepository userRepository;
    /**
     * Supplies the joined threads for a chat, the second input to each Group built in getGroup.
     */
    private final FeedRepository threadRepository;
    /**
     * Holds at most 20 entries; once full, the least recently used stream is dropped, and a later
     * getGroup call for that id builds and caches a new one.
     */
    private final LruCache<String, Observable<Group>> chatCache;
    /**
     * Built lazily on the first getGroups call and returned to every later caller, so they share
     * one membership listener while at least one of them is subscribed.
     */
    private Observable<Group[]> chatsCache;

    /**
     * Only stores the collaborators and creates the cache; no Firebase listener is attached until
     * a returned stream is subscribed.
     */
    public GroupRepositoryImpl(UploadRepository uploadRepository,
                               ProfileRepository userRepository,
                               FeedRepository threadRepository) {
        this.uploadRepository = uploadRepository;
        this.userRepository = userRepository;
        this.threadRepository = threadRepository;
        // Per-chat streams are kept here by chat id, so repeated getGroup calls for one chat share
        // one stream.
        this.chatCache = new LruCache<>(20);
    }

    @Override
    public Observable<Group[]> getGroups() {
        if (chatsCache == null) {
            // Each profile the profile stream emits opens a listener on that user's group list,
            // keyed by the profile's object id.
            chatsCache = userRepository.getCurrentProfile().flatMap(new Func1<Person, Observable<List<Observable<Group>>>>() {
                @Override
                public Observable<List<Observable<Group>>> call(final Person person) {
                    final DatabaseReference ref = FirebaseRefs.userGroupsRef(person.getObjectId());

                    return Observable.create(new Observable.OnSubscribe<List<Observable<Group>>>() {
                        @Override
                        public void call(final Subscriber<? super List<Observable<Group>>> subscriber) {
                            // The listener fires once with the current data and again on every
                            // change, and each firing emits a whole new list rather than a delta.
                            final ValueEventListener listener = ref.addValueEventListener(new ValueEventListener() {
                                @Override
                                public void onDataChange(DataSnapshot snapshot) {
                                    List<Observable<Group>> chatsList = new ArrayList<>();

                                    for (DataSnapshot member: snapshot.getChildren()) {
                                        String chatId = member.getKey();
                                        // getGroup returns the cached stream for a chat id it has
                                        // already seen, so a rebuilt list reuses the existing
                                        // per-chat streams.
                                        chatsList.add(getGroup(chatId));
                                    }

                                    // An empty membership node still emits, as an empty list,
                                    // which the next step turns into an empty array.
                                    subscriber.onNext(chatsList);
                                }

                                @Override
                                public void onCancelled(DatabaseError firebaseError) {
                                    // A cancelled listener, for example on a permission denial,
                                    // ends the whole getGroups stream with an error.
                                    subscriber.onError(firebaseError.toException());
                                }
                            });
                            // Ties the subscription returned by FirebaseRefs.removal to the
                            // subscriber, so it is unsubscribed when the downstream unsubscribes.
                            subscriber.add(FirebaseRefs.removal(ref, listener));
                        }
                    });
                }
            }).flatMap(new Func1<List<Observable<Group>>, Observable<Group[]>>() {
                @Override
                public Observable<Group[]> call(List<Observable<Group>> chats) {
                    // combineLatest over an empty list completes without emitting, so a user with
                    // no groups would get no value at all; the explicit empty array gives
                    // subscribers one.
                    return chats.size() > 0
                            ? Observable.combineLatest(chats, new FuncN<Group[]>() {
                        @Override
                        public Group[] call(Object... chats) {
                            int size = chats.length;
                            Group[] sortedArray = new Group[size];

                            for (int i = 0; i < size; i++) {
                                // Each element is a Group emitted by one of the getGroup streams,
                                // in list order.
                                sortedArray[i] = (Group) chats[i];
                            }

                            // Sorts by Group's own compareTo, so the array order is set by Group
                            // and not by the order of chat ids in the snapshot; a new array is
                            // built on each emission.
                            Arrays.sort(sortedArray);
                            return sortedArray;
                        }
                    }) : Observable.<Group[]>just(new Group[0]);
                }
            })
                    .replay(1)
                    .refCount();
        }

        return chatsCache;
    }

    @Override
    public Observable<Group> getGroup(final String chatId) {
        // A hit returns the same shared stream, so a second subscriber gets the latest Group from
        // the replay instead of opening new listeners.
        Observable<Group> cachedObservable = chatCache.get(chatId);


        if (cachedObservable == null) {
            // The Group is rebuilt whenever either the chat info node or the joined-thread list
            // changes; nothing is emitted until both inputs have produced a first value.
            cachedObservable = Observable.combineLatest(fetchSnapshot(chatId), threadRepository.getJoinedThreads(chatId),
                    new Func2<DataSnapshot, List<Conversation>, Group>() {
                        @Override
                        public Group call(DataSnapshot snapshot,
                                                    List<Conversation> members) {
                            return new Group(chatId, snapshot, members);
                        }
                    })
                    .replay(1)
                    .refCount();

            // The stream is stored before anyone subscribes; its listeners start only when the
            // first subscriber arrives through refCount.
            chatCache.put(chatId, cachedObservable);
        }

        return cachedObservable;
    }

    @Override
    public Observable<Comment[]> getChatActivity(final String chatId) {
        // Unlike the group streams, this one is neither cached nor shared: each subscriber opens
        // its own listener on the chat activity node.
        return Observable.create(new Observable.OnSubscribe<Comment[]>() {
            @Override
            public void call(final Subscriber<? super Comment[]> subscriber) {
                final DatabaseReference ref = FirebaseRefs.chatActivityRef(chatId);
                final ValueEventListener listener = ref.addValueEventListener(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot snapshot) {
                        // The count is narrowed from long to int to size the array exactly; every
                        // child becomes a Comment, so no slot stays null.
                        int commentCount = Long.valueOf(snapshot.getChildrenCount()).intValue();

                        Comment[] allComments = new Comment[commentCount];
                        int index = 0;

                        // Comments appear in the order the snapshot iterates its children; an
                        // empty node yields a zero-length array, which is still emitted.
                        for (DataSnapshot activitySnapshot: snapshot.getChildren()) {
                            allComments[index] = new Comment(activitySnapshot);
                            index++;
                        }

                        subscriber.onNext(allComments);

                    }

                    @Override
                    public void onCancelled(DatabaseError firebaseError) {
                        subscriber.onError(firebaseError.toException());
                    }
                });
                subscriber.add(FirebaseRefs.removal(ref, listener));
            }
        });
    }

    @Override
    public Single<String> createGroup(final String groupName, final Uri imageUri, Collection<Reaction> defaultReactions,
                                     Collection<String> members, Collection<String> numbers) {
        // A null reactions collection is treated like an empty one, so the map passed to
        // ChatRepository is never null.
        int defaultReactionsCount = defaultReactions != null ? defaultReactions.size() : 0;

        final Map<String, Object> reactionMap = new ArrayMap<>(defaultReactionsCount);
        if (defaultReactionsCount > 0) {
            for (Reaction r: defaultReactions) {
                // Keyed by reaction id; when two reactions share an id, only the later one's map
                // is kept.
                reactionMap.put(r.getId(), r.toMap());
            }
        }

        if (imageUri != null) {
            // The group is created first because the image upload needs the new group id; the
            // Single then resolves to that id, not to the upload result.
            return ChatRepository.createGroup(groupName, reactionMap, members, numbers)
                    .flatMap(new Func1<String, Single<? extends String>>() {
                        @Override
                        public Single<? extends String> call(final String groupId) {
                            // uploadGroupImage emits one UploadTask and completes, and
                            // last().toSingle() waits for that; an upload error fails the returned
                            // Single even though the group already exists.
                            return uploadRepository.uploadGroupImage(imageUri, groupId)
                                    .last()
                                    .toSingle()
                                    .map(new Func1<UploadTask, String>() {
                                        @Override
                                        public String call(UploadTask uploadTask) {
                                            return groupId;
                                        }
                                    });
                        }
                    });
        } else {
            // Without an image, the id from ChatRepository is returned as it is.
            return ChatRepository.createGroup(groupName, reactionMap, members, numbers);
        }

    }

    @Override
    public Single<Void> renameGroup(final String groupId, final String name) {
        // The write starts only when the Single is subscribed, and the result comes from the
        // completion listener rather than from setValue's return.
        return Single.create(new Single.OnSubscribe<Void>() {
            @Override
            public void call(final SingleSubscriber<? super Void> subscriber) {
                // Writes name as the value at the chat name node for this group.
                FirebaseRefs.chatNameRef(groupId).setValue(name, new DatabaseReference.CompletionListener() {
                    @Override
                    public void onComplete(DatabaseError firebaseError,
                                               DatabaseReference reference) {
                        if (firebaseError == null) {
                            // Success carries null because the Single's type is Void.
                            subscriber.onSuccess(null);
                        } else {
                            subscriber.onError(firebaseError.toException());
                        }

                    }
                });
            }
        });
    }

    @Override
    public Single<Void> deleteGroup(final String groupId) {
        return Single.create(new Single.OnSubscribe<Void>() {
            @Override
            public void call(SingleSubscriber<? super Void> subscriber) {
                final Map<String, Object> params = new ArrayMap<>(1);
                // The cloud function receives the id under the key groupID.
                params.put("groupID", groupId);

                try {
                    // ParseCloud.callFunction blocks, so this is subscribed on the io scheduler.
                    ParseCloud.callFunction("deleteGroup", params);
                    subscriber.onSuccess(null);
                } catch (ParseException ex) {
                    subscriber.onError(ex);
                }
            }
        }).subscribeOn(Schedulers.io());
    }

    @Override
    public Observable<PreviewMode> getPreviewMode(final String chatId) {
        // Emits again whenever the stored preference changes, and each profile emission opens its
        // own preference listener.
        return userRepository.getCurrentProfile()
                .flatMap(new Func1<Person, Observable<PreviewMode>>() {
                    @Override
                    public Observable<PreviewMode> call(final Person person) {
                        return loadPreference(chatId, person.getObjectId());
                    }
                });
    }

    /**
     * Listens to this user's notification setting in one chat and emits it, mapped by
     * parsePreference, on every change.
     */
    private Observable<PreviewMode> loadPreference(final String chatId, final String userId) {
        return Observable.create(new Observable.OnSubscribe<PreviewMode>() {
            @Override
            public void call(final Subscriber<? super PreviewMode> subscriber) {
                final DatabaseReference ref = FirebaseRefs.chatMemberNotificationsRef(chatId, userId);
                final ValueEventListener listener = ref
                        .addValueEventListener(new ValueEventListener() {
                            @Override
                            public void onDataChange(DataSnapshot snapshot) {
                                // A missing node gives null, which parsePreference maps to
                                // UNKNOWN, so the stream still emits.
                                String pref = snapshot.getValue(String.class);
                                subscriber.onNext(parsePreference(pref));
                            }

                            @Override
                            public void onCancelled(DatabaseError firebaseError) {
                                subscriber.onError(firebaseError.toException());
                            }
                        });
                subscriber.add(FirebaseRefs.removal(ref, listener));
            }
        });
    }

    @Override
    public Single<Void> addMembers(final String groupId, final Collection<Person> people,
                                  final Collection<Entity> recipients) {
        // People are sent by object id and other recipients by phone number, as two separate
        // collections.
        return ChatRepository.addGroupMembers(groupId, userIds(people), recipientIds(recipients));
    }

    @Override
    public Single<Void> setPreviewMode(final String groupId, final PreviewMode previewMode) {
        // Null and UNKNOWN have nothing to write, so they succeed at once with no database call.
        if (previewMode == null || previewMode == PreviewMode.UNKNOWN) {
            return Single.just(null);
        }

        return Single.create(new Single.OnSubscribe<Void>() {
            @Override
            public void call(final SingleSubscriber<? super Void> subscriber) {
                // The user is read when the Single is subscribed, not when setPreviewMode is
                // called, and comes from User.currentUser() rather than from the profile
                // repository.
                User currentUser = User.currentUser();

                FirebaseRefs.chatMemberNotificationsRef(groupId, currentUser.getObjectId())
                        .setValue(previewMode.toString(), new DatabaseReference.CompletionListener() {
                            @Override
                            public void onComplete(DatabaseError firebaseError,
                                                       DatabaseReference reference) {
                                if (firebaseError == null) {
                                    subscriber.onSuccess(null);
                                } else {
                                    subscriber.onError(firebaseError.toException());
                                }

                            }
                        });
            }
        });
    }

    /**
     * Emits the chat info snapshot once at start and again on every change; getGroup shares it
     * through its replay.
     */
    private Observable<DataSnapshot> fetchSnapshot(final String chatId) {
        return Observable.create(new Observable.OnSubscribe<DataSnapshot>() {
            @Override
            public void call(final Subscriber<? super DataSnapshot> subscriber) {
                final DatabaseReference ref = FirebaseRefs.chatInfoRef(chatId);
                final ValueEventListener listener = ref.addValueEventListener(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot snapshot) {
                        subscriber.onNext(snapshot);
                    }

                    @Override
                    public void onCancelled(DatabaseError firebaseError) {
                        subscriber.onError(firebaseError.toException());
                    }
                });
                subscriber.add(FirebaseRefs.removal(ref, listener));

            }
        });
    }

    /**
     * Both id helpers size the list to the input and keep its iteration order; a null collection
     * throws, so callers pass empty collections instead.
     */
    private Collection<String> userIds(final Collection<Person> people) {
        List<String> userIds = new ArrayList<>(people.size());

        for (Person p: people) {
            userIds.add(p.getObjectId());
        }

        return userIds;
    }

    private Collection<String> recipientIds(final Collection<Entity> recipients) {
        List<String> recipientIds = new ArrayList<>(recipients.size());

        for (Entity e: recipients) {
            // The recipient id sent for an Entity is its phone number.
            recipientIds.add(e.getPhoneNumber());
        }

        return recipientIds;
    }

    private PreviewMode parsePreference(final String preference) {
        if (preference == null) {
            return PreviewMode.UNKNOWN;
        }

        // A switch on a null String would throw, which is why null is handled above; any other
        // unmatched value, such as one written in a different case, falls to UNKNOWN.
        switch (preference) {
            case "showPreview":
                return PreviewMode.PREVIEW;
            case "noPreview":
                return PreviewMode.NO_PREVIEW;
            case "muted":
                return PreviewMode.MUTE;
            default:
                return PreviewMode.UNKNOWN;
        }
    }

}
