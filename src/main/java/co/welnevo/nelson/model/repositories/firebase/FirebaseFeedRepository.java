/*
 * Builds live thread lists for a chat from Firebase Realtime Database listeners and performs the
 * per-thread writes: hide, unhide, join, unjoin, mute, unmute, create and delete. Id lists come
 * from observeUserThreadIds or observeChatThreadIds. loadEntries turns each id into a getThread
 * stream, and the three list methods filter the combined result by membership. getThread shares
 * per-thread streams through an LRU cache keyed by chat and thread. The writes built with
 * Single.create start their database call only when subscribed, and hide, unhide, join, unjoin,
 * mute, unmute and delete track an analytics event on success.
 */
package co.welnevo.nelson.model.repositories.firebase;

import android.support.v4.util.LruCache;

import co.welnevo.nelson.contacts.FirebaseRefs;
import co.welnevo.nelson.model.Person;
import co.welnevo.nelson.model.User;
import co.welnevo.nelson.model.analytics.AnalyticsTracker;
import co.welnevo.nelson.model.data.Category;
import co.welnevo.nelson.model.data.Conversation;
import co.welnevo.nelson.model.repositories.FeedRepository;
import co.welnevo.nelson.model.repositories.ProfileRepository;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.ValueEventListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import rx.Observable;
import rx.Single;
import rx.SingleSubscriber;
import rx.Subscriber;
import rx.functions.Action1;
import rx.functions.Func1;
import rx.functions.Func2;
import rx.functions.FuncN;
import timber.log.Timber;

public class FirebaseFeedRepository implements FeedRepository {

    private final ProfileRepository profileRepository;
    private final RemoteConfigRepository remoteConfigRepository;
    private final AnalyticsTracker analytics;

    /**
     * Holds at most 50 per-thread streams keyed by cacheKey; LruCache drops the least recently
     * used entry when a 51st is put, and getThread rebuilds a dropped entry on its next request.
     */
    private final LruCache<String, Observable<Conversation>> feedCache;

    public FirebaseFeedRepository(ProfileRepository profileRepository,
                                  RemoteConfigRepository remoteConfigRepository,
                                  AnalyticsTracker analytics) {
        this.profileRepository = profileRepository;
        this.remoteConfigRepository = remoteConfigRepository;
        this.analytics = analytics;
        this.feedCache = new LruCache<>(50);
    }

    @Override
    public Observable<List<Conversation>> getJoinedThreads(final String chatId) {
        // Reads only the ids under the current user's own thread list, then keeps the threads the
        // loaded Conversation marks as a member; expired and missing threads were already dropped
        // by loadEntries.
        return loadEntries(chatId, observeUserThreadIds(chatId)).map(new Func1<List<Conversation>, List<Conversation>>() {
            @Override
            public List<Conversation> call(List<Conversation> allEntries) {
                List<Conversation> memberEntries = new ArrayList<>(allEntries.size());
                for (Conversation entry : allEntries) {
                    if (entry.isMember()) memberEntries.add(entry);
                }
                return memberEntries;
            }
        });
    }

    /**
     * Every emitted id list becomes one stream per thread. Their combined output is filtered and
     * sorted into a single list; only the streams of the latest id list are kept.
     */
    private Observable<List<Conversation>> loadEntries(final String chatId, Observable<List<String>> loaderObservable) {
        // Maps each id list to one getThread stream per id, in list order; because getThread
        // caches, a thread id maps to the same Observable object on later emissions while its
        // cache entry lives.
        return loaderObservable.map(new Func1<List<String>, List<Observable<Conversation>>>() {
            @Override
            public List<Observable<Conversation>> call(List<String> threadIds) {
                List<Observable<Conversation>> observables = new ArrayList<>(threadIds.size());
                for (String threadId : threadIds) {
                    observables.add(getThread(chatId, threadId));
                }
                return observables;
            }
        }).switchMap(new Func1<List<Observable<Conversation>>, Observable<List<Conversation>>>() {
            @Override
            public Observable<List<Conversation>> call(List<Observable<Conversation>> observables) {
                // switchMap unsubscribes the combined stream of the previous id list when a new
                // list arrives, so threads no longer in the list stop being followed through this
                // chain.
                if (observables.size() > 0) {
                    // combineLatest emits nothing until every thread stream has emitted once, then
                    // re-emits the whole list whenever any one thread changes; with three ids, the
                    // first list appears only after all three threads have loaded.
                    return Observable.combineLatest(observables, new FuncN<List<Conversation>>() {
                        @Override
                        public List<Conversation> call(Object... objects) {
                            ArrayList<Conversation> entries = new ArrayList<>(objects.length);
                            for (Object obj : objects) {
                                Conversation entry = (Conversation) obj;
                                // A null entry comes from a thread whose snapshot does not exist;
                                // it and expired threads are left out, so the list can be shorter
                                // than the id list.
                                if (entry != null && !entry.isExpired()) entries.add(entry);
                            }
                            // The order comes from Conversation's own compareTo.
                            Collections.sort(entries);
                            return entries;
                        }
                    });
                } else {
                    // combineLatest over an empty list would emit no list, so an empty id list,
                    // such as a node with no children, is answered with one empty list.
                    return Observable.<List<Conversation>>just(new ArrayList<Conversation>());
                }
            }
        });
    }

    @Override
    public Observable<List<Conversation>> getUnjoinedThreads(String chatId) {
        // Loads every thread of the chat, not only the user's, and keeps those not marked as a
        // member. Combining with the current profile means no list is emitted until
        // getCurrentProfile emits, and each profile emission re-emits the list.
        return Observable.combineLatest(loadEntries(chatId, observeChatThreadIds(chatId)),
                profileRepository.getCurrentProfile(),
                new Func2<List<Conversation>, Person, List<Conversation>>() {
            @Override
            public List<Conversation> call(List<Conversation> allEntries, Person user) {
                List<Conversation> unjoinedThreads = new ArrayList<>();
                for (Conversation entry : allEntries) {
                    if (!entry.isMember()) unjoinedThreads.add(entry);
                }
                return unjoinedThreads;
            }
        });
    }

    @Override
    public Observable<List<Conversation>> getHiddenThreads(String chatId) {
        // Opens a second listener on the user's own thread ids next to the chat-wide load, and
        // re-filters whenever either side changes.
        return Observable.combineLatest(loadEntries(chatId, observeChatThreadIds(chatId)),
                observeUserThreadIds(chatId),
                new Func2<List<Conversation>, List<String>, List<Conversation>>() {
                    @Override
                    public List<Conversation> call(List<Conversation> allEntries, List<String> userThreadIds) {
                        List<Conversation> hiddenThreads = new ArrayList<>();
                        for (Conversation entry : allEntries) {
                            // Hidden means the user is a member of the thread but its id is absent
                            // from the user's own thread list; for example, chat threads t1 and t2
                            // with membership in both and a user list of [t1] give [t2].
                            if (entry.isMember() && !userThreadIds.contains(entry.getId())) {
                                hiddenThreads.add(entry);
                            }
                        }
                        return hiddenThreads;
                    }
                });
    }

    @Override
    public Observable<Conversation> getThread(String chatId, String threadId) {
        // The key joins chatId and threadId with a slash; for example, chat c1 and thread t9 give
        // c1/t9.
        final String key = cacheKey(chatId, threadId);
        Observable<Conversation> cachedEntry = feedCache.get(key);
        if (cachedEntry == null) {
            Timber.i("No cached entry for key %s", key);
            cachedEntry = fetchFeedEntry(chatId, threadId);
            // Every later getThread call for this key returns this same Observable object until
            // LruCache evicts it.
            feedCache.put(key, cachedEntry);
        } else {
            Timber.i("Found %s cached", key);
        }

        return cachedEntry;
    }

    private Observable<Conversation> fetchFeedEntry(final String chatId, final String threadId) {
        // The user id is read once here, on a cache miss, and serves the membership check for as
        // long as this cached stream lives.
        final String currentUserId = User.currentUser().getObjectId();

        return profileRepository.getThreadMemberIds(chatId, threadId).flatMap(new Func1<List<String>, Observable<Conversation>>() {
            @Override
            public Observable<Conversation> call(List<String> members) {
                // For a member, the result follows both the thread node and its mute node;
                // otherwise one placeholder Conversation built from only the two ids is emitted.
                if (members.contains(currentUserId)) {
                    // combineLatest waits for a first value from both the thread listener and the
                    // mute listener. replay(1).refCount() lets subscribers of this inner stream
                    // share one pair of listeners and get the latest Conversation, and releases
                    // them when the last one unsubscribes.
                    return Observable.combineLatest(observeThread(chatId, threadId),
                            observeMutedTimestamp(chatId, threadId),
                            new Func2<DataSnapshot, Long, Conversation>() {
                                @Override
                                public Conversation call(DataSnapshot snapshot, Long timestamp) {
                                    // The timestamp is null when the mute node is absent. A
                                    // missing thread maps to null, which loadEntries filters out.
                                    return snapshot != null && snapshot.exists() ? new Conversation(snapshot, currentUserId(), chatId, timestamp) : null;
                                }
                            }).replay(1).refCount();
                } else {
                    return Observable.just(new Conversation(threadId, chatId));
                }
            }
        });
    }

    @Override
    public Observable<Category[]> getCategories() {
        // The config read is a Single, so each subscription emits one array and completes, and
        // each subscription runs its own config fetch.
        return remoteConfigRepository.getCategories().toObservable();
    }

    @Override
    public Single<Void> hideThread(final String chatId, final String threadId) {
        // Success is reported with a null value, and the event is tracked only when the completion
        // listener gets no error; a database error is passed on as its exception.
        return Single.create(new Single.OnSubscribe<Void>() {
            @Override
            public void call(final SingleSubscriber<? super Void> subscriber) {
                // Deletes the node at threadMessageRef for the current user; the thread's member
                // list is not touched by this write.
                FirebaseRefs.threadMessageRef(User.currentUser().getObjectId(), chatId, threadId).removeValue(new DatabaseReference.CompletionListener() {
                    @Override
                    public void onComplete(DatabaseError error, DatabaseReference ref) {
                        if (error == null) {
                            analytics.track("thread_hidden");
                            subscriber.onSuccess(null);
                        } else {
                            subscriber.onError(error.toException());
                        }
                    }
                });
            }
        });
    }

    @Override
    public Single<Void> unhideThread(final String chatId, final String threadId) {
        return Single.create(new Single.OnSubscribe<Void>() {
            @Override
            public void call(final SingleSubscriber<? super Void> subscriber) {
                // Writes the current wall-clock time in milliseconds to the current user's
                // threadLastUpdatedRef node; the thread's member list is not changed.
                FirebaseRefs.threadLastUpdatedRef(User.currentUser().getObjectId(), chatId, threadId).setValue(System.currentTimeMillis(), new DatabaseReference.CompletionListener() {
                    @Override
                    public void onComplete(DatabaseError error, DatabaseReference ref) {
                        if (error == null) {
                            analytics.track("thread_unhidden");
                            subscriber.onSuccess(null);
                        } else {
                            subscriber.onError(error.toException());
                        }
                    }
                });
            }
        });
    }

    @Override
    public Single<Void> unjoinThread(final String chatId, final String threadId) {
        return Single.create(new Single.OnSubscribe<Void>() {
            @Override
            public void call(final SingleSubscriber<? super Void> subscriber) {
                final User user = User.currentUser();
                // Removes the current user's whole member node for the thread, including the
                // unreadCount child that joinThread writes.
                FirebaseRefs.chatThreadMembersRef(chatId, threadId).child(user.getObjectId()).removeValue(new DatabaseReference.CompletionListener() {
                    @Override
                    public void onComplete(DatabaseError error, DatabaseReference ref) {
                        if (error == null) {
                            analytics.track("thread_unjoined");
                            subscriber.onSuccess(null);
                        } else {
                            subscriber.onError(error.toException());
                        }
                    }
                });
            }
        });
    }

    @Override
    public Single<Void> joinThread(final String chatId, final String threadId) {
        return Single.create(new Single.OnSubscribe<Void>() {
            @Override
            public void call(final SingleSubscriber<? super Void> subscriber) {
                final User user = User.currentUser();
                // Joining writes unreadCount 0 under the user's member node, which creates that
                // node if it is absent and resets the count if the user is already a member.
                FirebaseRefs.chatThreadMembersRef(chatId, threadId).child(user.getObjectId()).child("unreadCount").setValue(0, new DatabaseReference.CompletionListener() {
                    @Override
                    public void onComplete(DatabaseError error, DatabaseReference ref) {
                        if (error == null) {
                            analytics.track("thread_joined");
                            subscriber.onSuccess(null);
                        } else {
                            subscriber.onError(error.toException());
                        }
                    }
                });
            }
        });
    }

    @Override
    public Single<Void> muteThread(final String chatId, final String threadId, final Date date) {
        return Single.create(new Single.OnSubscribe<Void>() {
            @Override
            public void call(final SingleSubscriber<? super Void> subscriber) {
                // A null date is stored as -1, while unmuteThread deletes the node, so
                // observeMutedTimestamp reports -1 for the first case and null for the second.
                long mutedUntil = date != null ? date.getTime() : -1L;
                FirebaseRefs.chatMutedRef(chatId, threadId).setValue(mutedUntil, new DatabaseReference.CompletionListener() {
                    @Override
                    public void onComplete(DatabaseError error, DatabaseReference ref) {
                        if (error == null) {
                            analytics.track("thread_muted");
                            subscriber.onSuccess(null);
                        } else {
                            subscriber.onError(error.toException());
                        }
                    }
                });
            }
        });
    }

    @Override
    public Single<Void> unmuteThread(final String chatId, final String threadId) {
        return Single.create(new Single.OnSubscribe<Void>() {
            @Override
            public void call(final SingleSubscriber<? super Void> subscriber) {
                // Acts on the same mute node that muteThread writes and observeMutedTimestamp
                // reads.
                FirebaseRefs.chatMutedRef(chatId, threadId).removeValue(new DatabaseReference.CompletionListener() {
                    @Override
                    public void onComplete(DatabaseError error, DatabaseReference ref) {
                        if (error == null) {
                            analytics.track("thread_unmuted");
                            subscriber.onSuccess(null);
                        } else {
                            subscriber.onError(error.toException());
                        }
                    }
                });
            }
        });
    }

    @Override
    public Single<Void> createThread(final String chatId, final String threadId, final Date date, final String note) {
        // Takes only the first member-id list, so later membership changes do not re-run the
        // creation; first() fails with an error if the member stream completes without emitting.
        return profileRepository.getChatMemberIds(chatId).first().toSingle().flatMap(new Func1<List<String>, Single<? extends Void>>() {
            @Override
            public Single<? extends Void> call(List<String> members) {
                return createThreadForMembers(chatId, threadId, members, date, note);
            }
        });
    }

    private Single<Void> createThreadForMembers(String chatId, String threadId, List<String> members, Date date, String note) {
        return ChatRepository.createThread(chatId, threadId, members, null, date, note);
    }

    @Override
    public Single<Void> deleteThread(final String chatId, final String threadId) {
        // The analytics event is tracked only after ChatRepository reports success; errors pass
        // through untracked.
        return ChatRepository.deleteThread(chatId, threadId).doOnSuccess(new Action1<Void>() {
            @Override
            public void call(Void aVoid) {
                analytics.track("thread_deleted");
            }
        });
    }

    // Utils

    private String cacheKey(String chatId, String threadId) {
        return String.format("%s/%s", chatId, threadId);
    }

    // Observables

    private Observable<List<String>> observeUserThreadIds(final String chatId) {
        // Each subscription registers its own ValueEventListener on the current user's thread list
        // for the chat and emits the child keys in snapshot order, on the first load and on every
        // change.
        return Observable.create(new Observable.OnSubscribe<List<String>>() {
            @Override
            public void call(final Subscriber<? super List<String>> subscriber) {
                // The user id is read at subscription time, so it follows whichever user is
                // current when a subscriber attaches.
                final DatabaseReference ref = FirebaseRefs.threadRef(currentUserId(), chatId);
                final ValueEventListener listener = ref.addValueEventListener(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot snapshot) {
                        List<String> ids = new ArrayList<>();

                        for (DataSnapshot entrySnapshot : snapshot.getChildren()) {
                            ids.add(entrySnapshot.getKey());
                        }

                        subscriber.onNext(ids);
                    }

                    @Override
                    public void onCancelled(DatabaseError error) {
                        subscriber.onError(error.toException());
                    }
                });
                // Tying the FirebaseRefs.removal subscription to the subscriber means that ending
                // the subscription, for example through switchMap or combineLatest teardown,
                // reaches the cleanup built for this ref and listener.
                subscriber.add(FirebaseRefs.removal(ref, listener));
            }
        });
    }

    private Observable<List<String>> observeChatThreadIds(final String chatId) {
        return Observable.create(new Observable.OnSubscribe<List<String>>() {
            @Override
            public void call(final Subscriber<? super List<String>> subscriber) {
                // Same shape as observeUserThreadIds, but over all threads of the chat and
                // independent of the current user.
                final DatabaseReference ref = FirebaseRefs.chatThreadsRef(chatId);
                final ValueEventListener listener = ref.addValueEventListener(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot snapshot) {
                        List<String> ids = new ArrayList<>();

                        for (DataSnapshot entrySnapshot : snapshot.getChildren()) {
                            ids.add(entrySnapshot.getKey());
                        }

                        subscriber.onNext(ids);
                    }

                    @Override
                    public void onCancelled(DatabaseError error) {
                        subscriber.onError(error.toException());
                    }
                });
                subscriber.add(FirebaseRefs.removal(ref, listener));
            }
        });
    }

    private Observable<DataSnapshot> observeThread(final String chatId, final String threadId) {
        return Observable.create(new Observable.OnSubscribe<DataSnapshot>() {
            @Override
            public void call(final Subscriber<? super DataSnapshot> subscriber) {
                final DatabaseReference ref = FirebaseRefs.chatThreadRef(chatId, threadId);
                final ValueEventListener listener = ref.addValueEventListener(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot snapshot) {
                        // A missing thread node is emitted as null rather than skipped, so
                        // combineLatest in fetchFeedEntry still gets a value and the entry is
                        // dropped downstream.
                        if (snapshot.exists()) {
                            subscriber.onNext(snapshot);
                        } else {
                            subscriber.onNext(null);
                        }
                    }

                    @Override
                    public void onCancelled(DatabaseError error) {
                        subscriber.onError(error.toException());
                    }
                });
                subscriber.add(FirebaseRefs.removal(ref, listener));
            }
        });
    }

    private Observable<Long> observeMutedTimestamp(final String chatId, final String threadId) {
        return Observable.create(new Observable.OnSubscribe<Long>() {
            @Override
            public void call(final Subscriber<? super Long> subscriber) {
                final DatabaseReference ref = FirebaseRefs.chatMutedRef(chatId, threadId);
                final ValueEventListener listener = ref.addValueEventListener(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot snapshot) {
                        // An absent mute node is emitted as null, so a thread that was never muted
                        // still loads; otherwise the stored milliseconds come through, or -1 for a
                        // mute written without a date.
                        if (!snapshot.exists()) {
                            subscriber.onNext(null);
                            return;
                        }

                        subscriber.onNext(snapshot.getValue(Long.class));
                    }

                    @Override
                    public void onCancelled(DatabaseError error) {
                        // Permission denied is not reported
                        if (error.getCode() != DatabaseError.PERMISSION_DENIED) {
                            // Any other cancellation ends the stream with the error, and
                            // combineLatest passes it on to that thread's Conversation stream.
                            subscriber.onError(error.toException());
                        }
                    }
                });
                subscriber.add(FirebaseRefs.removal(ref, listener));
            }
        });
    }

    /**
     * Read on every call instead of being held, unlike the id captured in fetchFeedEntry.
     */
    private String currentUserId() {
        return User.currentUser().getObjectId();
    }

}
