/*
 * Reads and writes chat messages in the Firebase Realtime Database and exposes them as Rx streams
 * of Snap values. Each read builds a Snap from a snapshot with the thread id, chat id and current
 * user id, and asks messageCache to delete the entry with the same id once the server copy is
 * seen. Chat-wide media, location and poll lists are indexes that map a message key to its thread
 * id; each entry is resolved through getMessage, and combineMessages merges the results into one
 * sorted array. Thread sends go through sendMessageWithId, which writes to messageCache and to the
 * server under one pushed key. watchMessages merges live server changes with the cache's own
 * change stream.
 */
package co.welnevo.nelson.model.repositories.firebase;

import co.welnevo.nelson.contacts.FirebaseRefs;
import co.welnevo.nelson.model.Change;
import co.welnevo.nelson.model.Person;
import co.welnevo.nelson.model.User;
import co.welnevo.nelson.model.analytics.AnalyticsTracker;
import co.welnevo.nelson.model.data.Poll;
import co.welnevo.nelson.model.data.Snap;
import co.welnevo.nelson.model.attachment.Attachment;
import co.welnevo.nelson.model.attachment.MediaAttachment;
import co.welnevo.nelson.model.attachment.VotableMedia;
import co.welnevo.nelson.model.repositories.TopicRepository;

import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.MutableData;
import com.google.firebase.database.Query;
import com.google.firebase.database.ServerValue;
import com.google.firebase.database.Transaction;
import com.google.firebase.database.ValueEventListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import rx.Observable;
import rx.Single;
import rx.Subscriber;
import rx.functions.Action1;
import rx.functions.Func1;
import rx.functions.Func2;
import rx.functions.FuncN;
import timber.log.Timber;

/**
 * Firebase message repository
 */
public class FirebaseMessageRepository implements TopicRepository {
    /**
     * Shared by every watchMessages call to take the outcome of the unread reset. It only logs
     * failures, so a failed reset never reaches the message stream.
     */
    private static final Subscriber<Void> clearCounterObserver = new Subscriber<Void>() {
        @Override
        public void onNext(Void aVoid) {

        }

        @Override
        public void onCompleted() {

        }

        @Override
        public void onError(Throwable e) {
            Timber.e(e, "Failed to clear counter");
        }
    };

    /**
     * Written by the send paths and read by getMessagesBefore and watchMessages; every server read
     * deletes the entry matching the message it received.
     */
    private final MessageCache messageCache;
    private final AnalyticsTracker analytics;

    public FirebaseMessageRepository(MessageCache messageCache, AnalyticsTracker analytics) {
        this.messageCache = messageCache;
        this.analytics = analytics;
    }

    @Override
    public Observable<Snap> getMessage(final String chatId, final String threadId, final String messageId) {
        // Keeps a value listener on the single message node for as long as the subscription lives,
        // so it emits again on every edit and never completes. A missing or deleted message emits
        // null instead of an error, and combineMessages relies on that to drop it.
        return Observable.create(new Observable.OnSubscribe<Snap>() {
            @Override
            public void call(final Subscriber<? super Snap> subscriber) {

                // Read once per subscription, so every Snap built by this listener carries the
                // same user id.
                final User currentUser = User.currentUser();

                final DatabaseReference ref = FirebaseRefs.chatMessageRef(chatId, threadId).child(messageId);
                final ValueEventListener listener = ref.addValueEventListener(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot snapshot) {
                        if (snapshot.exists()) {
                            Snap snap = new Snap(threadId, snapshot, currentUser.getObjectId(), chatId);

                            // Deleted by the snap's uuid as soon as the server copy exists.
                            messageCache.deleteMessageInBackground(snap.getUuid());

                            subscriber.onNext(snap);
                        }
                        else {
                            subscriber.onNext(null);
                        }
                    }

                    @Override
                    public void onCancelled(DatabaseError error) {
                        subscriber.onError(error.toException());
                    }
                });
                // Detaches the value listener when the subscriber unsubscribes; without this the
                // listener would keep running and keep emitting.
                subscriber.add(FirebaseRefs.removal(ref, listener));
            }
        });
    }

    @Override
    public Observable<Snap[]> getLatestMessages(final String chatId, final String threadId, int limit) {
        // A null startKey takes the first-page path in getMessagesBefore, which puts cached
        // messages ahead of the server query.
        return getMessagesBefore(chatId, threadId, null, limit);
    }

    @Override
    public Observable<Snap[]> getMessagesBefore(final String chatId, final String threadId, final String startKey, final int limit) {
        Timber.d("fetching %d messages from %s", limit, startKey);

        Observable<Snap[]> observable = Observable.create(new Observable.OnSubscribe<Snap[]>() {
            @Override
            public void call(final Subscriber<? super Snap[]> subscriber) {

                DatabaseReference ref = FirebaseRefs.chatMessageRef(chatId, threadId);

                Query query = ref;

                final User currentUser = User.currentUser();

                // endAt is inclusive, so the page asks for one more than limit and the startKey
                // child itself is skipped below. Example: startKey k with limit 20 fetches up to
                // 21 children ending at k, and up to 20 older messages remain. With limit 0 or
                // less the whole thread is read, whether or not startKey is set.
                if (startKey != null && limit > 0) {
                    query = ref.orderByKey().endAt(startKey).limitToLast(limit + 1);
                }
                else if (limit > 0) {
                    // First page: the last limit children of the thread.
                    query = ref.limitToLast(limit);
                }

                // A single read, so this stream emits once and completes, and no listener has to
                // be removed on unsubscribe.
                query.addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot snapshot) {
                        int count = (int) snapshot.getChildrenCount();

                        List<Snap> snaps = new ArrayList<>(count);

                        for (DataSnapshot childDataSnapshot : snapshot.getChildren()) {

                            // With a null startKey this test never matches, so every child is
                            // kept.
                            if (!childDataSnapshot.getKey().equals(startKey)) {
                                Snap snap = new Snap(threadId, childDataSnapshot, currentUser.getObjectId(), chatId);

                                messageCache.deleteMessageInBackground(snap.getUuid());

                                snaps.add(snap);

                            }

                        }

                        // The array keeps the query's order and is one shorter than count when the
                        // startKey child was present.
                        subscriber.onNext(snaps.toArray(new Snap[snaps.size()]));
                        subscriber.onCompleted();
                    }

                    @Override
                    public void onCancelled(DatabaseError error) {
                        subscriber.onError(error.toException());
                    }
                });
            }
        });

        // Only the first page uses messageCache.loadMessages. Paged requests return the
        // server query alone.
        if (startKey != null) {
            return observable;
        }

        // concatWith starts the server query only after the cache stream completes, so cached
        // messages come first and the server array follows.
        return messageCache.loadMessages(chatId, threadId).concatWith(observable);
    }

    @Override
    public Observable<Snap[]> getThreadMedia(final String chatId, final String threadId, final int type) {
        // Type 99 goes to the chat-wide poll index, so threadId is ignored for it and results can
        // come from any thread of the chat.
        if (type == 99) {
            return fetchChatPolls(chatId);
        }

        return Observable.create(new Observable.OnSubscribe<Snap[]>() {
            @Override
            public void call(final Subscriber<? super Snap[]> subscriber) {

                final User currentUser = User.currentUser();

                // Using the same bound for startAt and endAt selects only messages whose info/type
                // equals type. Unlike getMessagesBefore, this leaves cached copies in place and never
                // completes.
                final Query query = FirebaseRefs.chatMessageRef(chatId, threadId).orderByChild("info/type").startAt((double) type).endAt((double) type);
                // Live listener: each change to the matching set emits a fresh array and the
                // stream never completes.
                final ValueEventListener listener = query.addValueEventListener(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot snapshot) {
                        int cursor = 0;
                        Snap[] snaps = new Snap[(int) snapshot.getChildrenCount()];

                        for (DataSnapshot childDataSnapshot : snapshot.getChildren()) {

                            snaps[cursor++] = new Snap(threadId, childDataSnapshot, currentUser.getObjectId(), chatId);
                        }

                        subscriber.onNext(snaps);
                    }

                    @Override
                    public void onCancelled(DatabaseError error) {
                        subscriber.onError(error.toException());
                    }
                });
                // Detaches the listener from the same query object it was added to.
                subscriber.add(FirebaseRefs.removal(query, listener));
            }
        });
    }

    @Override
    public Observable<Snap[]> getMentions(final String chatId, final String threadId) {
        return Observable.create(new Observable.OnSubscribe<Snap[]>() {
            @Override
            public void call(final Subscriber<? super Snap[]> subscriber) {

                DatabaseReference ref = FirebaseRefs.chatMessageRef(chatId, threadId);

                final User currentUser = User.currentUser();

                // Keeps messages whose mentions child is a string between a and z in lexicographic
                // order. Messages without such a string are left out, and so is a value like zed,
                // which sorts after z. Like getThreadMedia, this stream is live and never
                // completes.
                final Query query = ref.orderByChild("mentions").startAt("a").endAt("z");
                final ValueEventListener listener = query.addValueEventListener(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot snapshot) {
                        int cursor = 0;
                        Snap[] snaps = new Snap[(int) snapshot.getChildrenCount()];

                        for (DataSnapshot childDataSnapshot : snapshot.getChildren()) {

                            snaps[cursor++] = new Snap(threadId, childDataSnapshot, currentUser.getObjectId(), chatId);
                        }

                        subscriber.onNext(snaps);
                    }

                    @Override
                    public void onCancelled(DatabaseError error) {
                        subscriber.onError(error.toException());
                    }
                });
                subscriber.add(FirebaseRefs.removal(query, listener));
            }
        });
    }

    @Override
    public Observable<Snap[]> getMedia(final String chatId, int type) {

        Observable<Snap[]> observable;

        // Types 2 and 3 share the media index, 4 uses the locations index and 99 the polls index.
        // Any other type logs an error and emits one empty array, then completes.
        switch (type) {
            case 2:
            case 3:
                observable = fetchChatMedia(chatId);
                break;
            case 4:
                observable = fetchChatLocations(chatId);
                break;
            case 99:
                observable = fetchChatPolls(chatId);
                break;
            default:
                Timber.e("Not implemented for type: %d", type);
                observable = Observable.just(new Snap[0]);
                break;
        }

        return observable;
    }

    /**
     * Each child under chatMediaRef(chatId) maps a message key to its thread id as a String. Each
     * entry is loaded through getMessage.
     */
    private Observable<Snap[]> fetchChatMedia(final String chatId) {
        // The outer stream is a live listener on the index and emits a fresh list of per-message
        // streams whenever the index changes; flatMap turns each list into combined arrays.
        return Observable.create(new Observable.OnSubscribe<List<Observable<Snap>>>() {
            @Override
            public void call(final Subscriber<? super List<Observable<Snap>>> subscriber) {

                final DatabaseReference ref = FirebaseRefs.chatMediaRef(chatId);
                final ValueEventListener listener = ref.addValueEventListener(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot snapshot) {

                        List<Observable<Snap>> media = new ArrayList<>();

                        for (DataSnapshot data : snapshot.getChildren()) {
                            // The entry's value is the thread that holds the message and its key
                            // is the message id; getMessage needs both to find the message node.
                            String threadId = data.getValue(String.class);

                            media.add(getMessage(chatId, threadId, data.getKey()));
                        }

                        subscriber.onNext(media);
                    }

                    @Override
                    public void onCancelled(DatabaseError error) {
                        subscriber.onError(error.toException());
                    }
                });
                // Only the index listener is detached here; each per-message listener is removed
                // when combineLatest unsubscribes from its getMessage stream.
                subscriber.add(FirebaseRefs.removal(ref, listener));
            }
        }).flatMap(new Func1<List<Observable<Snap>>, Observable<Snap[]>>() {
            @Override
            public Observable<Snap[]> call(List<Observable<Snap>> observables) {
                // An empty index yields one empty array rather than no emission.
                return combineMessages(observables);
            }
        });
    }

    /**
     * Same shape as fetchChatMedia, but entries are read from chatLocationsRef(chatId).
     */
    private Observable<Snap[]> fetchChatLocations(final String chatId) {
        return Observable.create(new Observable.OnSubscribe<List<Observable<Snap>>>() {
            @Override
            public void call(final Subscriber<? super List<Observable<Snap>>> subscriber) {

                final DatabaseReference ref = FirebaseRefs.chatLocationsRef(chatId);
                final ValueEventListener listener = ref.addValueEventListener(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot snapshot) {

                        List<Observable<Snap>> media = new ArrayList<>();

                        for (DataSnapshot data : snapshot.getChildren()) {
                            String threadId = data.getValue(String.class);
                            media.add(getMessage(chatId, threadId, data.getKey()));
                        }

                        subscriber.onNext(media);
                    }

                    @Override
                    public void onCancelled(DatabaseError error) {
                        subscriber.onError(error.toException());
                    }
                });
                subscriber.add(FirebaseRefs.removal(ref, listener));
            }
        }).flatMap(new Func1<List<Observable<Snap>>, Observable<Snap[]>>() {
            @Override
            public Observable<Snap[]> call(List<Observable<Snap>> observables) {
                return combineMessages(observables);
            }
        });
    }

    /**
     * A snap that already has both user id and user name is sent as is. Any other snap is
     * rebuilt for the current user, keeping only text, poll and attachment. The cache receives
     * the original snap and the server receives the rebuilt one. The shared messageId ties the two
     * together.
     */
    private Single<Snap> sendMessageWithId(final String chatId, final String threadId, final Snap snap, final String messageId) {
        Snap s;
        if (snap.getUserId() != null && snap.getUserName() != null) {
            s = snap;
        }
        else {
            Person person = User.currentUser();

            s = new Snap(snap.getText(), person.getObjectId(), person.getFullName(), person.getProfileLargeUrl(), snap.getPoll(), snap.getAttachment(Attachment.class));
        }

        // Starts timing message_sent; the doOnSuccess or doOnError step below records the outcome
        // under the same name.
        analytics.timeEvent("message_sent");

        final Snap sentSnap = s;

        // zip subscribes to both singles and succeeds only when both succeed; if either fails, the
        // result fails and doOnError records the error flag. The returned value is the snap sent
        // to the server, not the cached original.
        return Single.zip(
                messageCache.cacheMessage(chatId, threadId, messageId, snap),
                ChatRepository.sendMessage(chatId, threadId, messageId, s, messageCache),
                new Func2<Void, Void, Snap>() {
                    @Override
                    public Snap call(Void cached, Void sent) {
                        return sentSnap;
                    }
                })
                .doOnSuccess(new Action1<Snap>() {
                    @Override
                    public void call(Snap snap) {
                        // getTypeName can return null, for example for type 3, and that null is
                        // passed on as the type value.
                        analytics.trackEvent("message_sent", "type", getTypeName(snap));
                    }
                })
                .doOnError(new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        analytics.trackEvent("message_sent", "error", true);
                    }
                });
    }

    private String getTypeName(Snap snap) {
        // Maps Snap.getType to an analytics label; types not listed, including 3, fall through to
        // null.
        switch (snap.getType()) {
            case 1:
                return "text";
            case 2:
                return "photo";
            case 4:
                return "location";
            case 6:
                return "snapPhoto";
            case 7:
                return "snapVideo";
            case 99:
                return "poll";

        }

        return null;
    }


    @Override
    public Single<Snap> sendMessageToThread(String chatId, String threadId, Snap snap) {

        // newMessageKey creates the id locally, so the cache entry and the server message share it
        // before either write.
        return sendMessageWithId(chatId, threadId, snap, newMessageKey(chatId, threadId));
    }

    @Override
    public Single<Snap> sendAttachmentToThread(String chatId, String threadId, Attachment attachment) {
        final Snap snap = createSnapFromAttachment(attachment);

        Single<Snap> single;

        // A media or votable attachment that has a uri is only written to messageCache on this
        // path; nothing goes to the server here, and the cached snap is returned. Any other
        // attachment is sent at once through sendMessageToThread.
        if (attachment instanceof MediaAttachment && ((MediaAttachment) attachment).hasUri()) {
            final String messageId = newMessageKey(chatId, threadId);

            single = messageCache.cacheMessage(chatId, threadId, messageId, snap).map(new Func1<Void, Snap>() {
                @Override
                public Snap call(Void aVoid) {
                    return snap;
                }
            });
        }
        else if (attachment instanceof VotableMedia && ((VotableMedia) attachment).hasUri()) {
            // Same handling as the MediaAttachment branch, with a fresh key for the cache entry.
            final String messageId = newMessageKey(chatId, threadId);

            single = messageCache.cacheMessage(chatId, threadId, messageId, snap).map(new Func1<Void, Snap>() {
                @Override
                public Snap call(Void aVoid) {
                    return snap;
                }
            });
        }

        else {
            single = sendMessageToThread(chatId, threadId, snap);
        }

        return single;
    }

    /**
     * The poll snap has a null text and a null attachment and carries only the poll and the
     * current user's identity.
     */
    @Override
    public Single<Snap> sendPoll(String chatId, String threadId, Poll poll) {

        final User currentUser = User.currentUser();

        Snap pollSnap = new Snap(null, currentUser.getObjectId(), currentUser.getFullName(), currentUser.getProfileLargeUrl(), poll, null);

        return sendMessageToThread(chatId, threadId, pollSnap);
    }

    @Override
    public Single<Snap> sendMessage(String otherUserId, final Snap snap) {
        // A direct message to one user goes through ChatRepository.sendContactMessage alone, with
        // no cache write and no analytics. On success the given snap is returned unchanged.
        return ChatRepository.sendContactMessage(otherUserId, snap).map(new Func1<Void, Snap>() {
            @Override
            public Snap call(Void aVoid) {
                return snap;
            }
        });
    }

    @Override
    public Single<Snap> sendAttachment(final String otherUserId, Attachment attachment) {
        // Unlike sendAttachmentToThread, nothing is cached first and the built snap is sent at
        // once.
        return sendMessage(otherUserId, createSnapFromAttachment(attachment));
    }

    @Override
    public Observable<Change<Snap>> watchMessages(final String chatId, final String threadId, final int limit) {

        // Two listeners cover the thread: addedQuery reports new messages and the listener on ref
        // reports edits and removals. Both feed the same subscriber, so their events arrive as one
        // Change stream.
        Observable<Change<Snap>> observable = Observable.create(new Observable.OnSubscribe<Change<Snap>>() {
            @Override
            public void call(final Subscriber<? super Change<Snap>> subscriber) {

                final User currentUser = User.currentUser();

                final DatabaseReference ref = FirebaseRefs.chatMessageRef(chatId, threadId);
                // Only messages whose info/createdAt is at or after this moment count as added, so
                // existing messages are not replayed as additions. The time comes from the device
                // clock when the stream is subscribed, not when watchMessages is called.
                final Query addedQuery = ref.orderByChild("info/createdAt").startAt(System.currentTimeMillis());

                final ChildEventListener addedListener = addedQuery.addChildEventListener(new ChildEventListener() {
                    @Override
                    public void onChildAdded(DataSnapshot snapshot, String previousChildName) {
                        Timber.d("Message Added: %s", snapshot.getKey());

                        // Deleted by the Firebase key here, while onChildRemoved below deletes by
                        // the snap's uuid.
                        messageCache.deleteMessageInBackground(snapshot.getKey());

                        subscriber.onNext(new Change<>(new Snap(threadId, snapshot, currentUser.getObjectId(), chatId), Change.ChangeType.ADDED));
                    }

                    @Override
                    public void onChildChanged(DataSnapshot snapshot, String previousChildName) {

                    }

                    @Override
                    public void onChildRemoved(DataSnapshot snapshot) {

                    }

                    @Override
                    public void onChildMoved(DataSnapshot snapshot, String previousChildName) {

                    }

                    @Override
                    public void onCancelled(DatabaseError error) {
                        subscriber.onError(error.toException());
                    }
                });



                // This listener is on the whole thread, so it replays every existing message to
                // onChildAdded. That callback is left empty so that additions come only from
                // addedListener, and only changes and removals are used here.
                final ChildEventListener changeListener = ref.addChildEventListener(new ChildEventListener() {
                    @Override
                    public void onChildAdded(DataSnapshot snapshot, String previousChildName) {

                    }

                    @Override
                    public void onChildChanged(DataSnapshot snapshot, String previousChildName) {
                        Timber.d("Message Changed: %s", snapshot.getKey());
                        messageCache.deleteMessageInBackground(snapshot.getKey());
                        subscriber.onNext(new Change<>(new Snap(threadId, snapshot, currentUser.getObjectId(), chatId), Change.ChangeType.MODIFIED));
                    }

                    @Override
                    public void onChildRemoved(DataSnapshot snapshot) {
                        Timber.d("Message Removed: %s", snapshot.getKey());
                        // The removed snapshot still holds the message data, so a full Snap is
                        // built for the DELETED change.
                        Snap snap = new Snap(threadId, snapshot, currentUser.getObjectId(), chatId);

                        messageCache.deleteMessageInBackground(snap.getUuid());

                        subscriber.onNext(new Change<>(snap, Change.ChangeType.DELETED));
                    }

                    @Override
                    public void onChildMoved(DataSnapshot snapshot, String previousChildName) {

                    }

                    @Override
                    public void onCancelled(DatabaseError error) {
                        subscriber.onError(error.toException());
                    }
                });

                // Both listeners go when the last subscriber of the shared stream leaves.
                subscriber.add(FirebaseRefs.removal(addedQuery, addedListener));
                // share() keeps one pair of listeners for all subscribers; they are added on the
                // first subscription and removed when the last subscriber leaves.
                subscriber.add(FirebaseRefs.removal(ref, changeListener));
            }
        }).share();

        // Runs on every watchMessages call rather than on subscription, and is not tied to the
        // returned stream, so the unread reset happens even if nothing subscribes.
        markLastChecked(chatId, threadId).subscribe(clearCounterObserver);


        // mergeWith adds messageCache.observeChanges beside the shared server stream; the cache
        // stream is subscribed once for each subscriber of the merged result.
        return observable.mergeWith(messageCache.observeChanges(chatId, threadId));
    }

    @Override
    public Single<Void> likeMessage(String chatId, String threadId, String messageId) {
        // Timing starts before the request and track runs only on success; unlike
        // sendMessageWithId, a failure records no event.
        analytics.timeEvent("message_liked");

        return ChatRepository.like(chatId, threadId, messageId).doOnSuccess(new Action1<Void>() {
            @Override
            public void call(Void aVoid) {
                analytics.track("message_liked");
            }
        });
    }

    @Override
    public Single<Void> unlikeMessage(String chatId, String threadId, String messageId) {
        // Mirrors likeMessage under the message_unliked event name.
        analytics.timeEvent("message_unliked");

        return ChatRepository.unlike(chatId, threadId, messageId).doOnSuccess(new Action1<Void>() {
            @Override
            public void call(Void aVoid) {
                analytics.track("message_unliked");
            }
        });
    }

    /**
     * Same shape as fetchChatMedia, but entries are read from chatPollsRef(chatId).
     */
    private Observable<Snap[]> fetchChatPolls(final String chatId) {
        return Observable.create(new Observable.OnSubscribe<List<Observable<Snap>>>() {
            @Override
            public void call(final Subscriber<? super List<Observable<Snap>>> subscriber) {

                // Poll index entries have the same key and value layout as the media index, so the
                // same getMessage lookup applies.
                final DatabaseReference ref = FirebaseRefs.chatPollsRef(chatId);
                final ValueEventListener listener = ref.addValueEventListener(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot snapshot) {
                        List<Observable<Snap>> media = new ArrayList<>();

                        for (DataSnapshot data : snapshot.getChildren()) {
                            String threadId = data.getValue(String.class);

                            media.add(getMessage(chatId, threadId, data.getKey()));
                        }

                        subscriber.onNext(media);
                    }

                    @Override
                    public void onCancelled(DatabaseError error) {
                        subscriber.onError(error.toException());
                    }
                });
                subscriber.add(FirebaseRefs.removal(ref, listener));
            }
        }).flatMap(new Func1<List<Observable<Snap>>, Observable<Snap[]>>() {
            @Override
            public Observable<Snap[]> call(List<Observable<Snap>> observables) {
                return combineMessages(observables);
            }
        });
    }

    /**
     * combineLatest emits only after every message stream has emitted once, then again whenever
     * any of them changes, so each array is the current state of all indexed messages. Because
     * getMessage emits null for a missing message, a missing entry still counts as emitted; its
     * null is dropped in toSnapArray. Example: an index of three entries, one of them deleted,
     * gives a sorted array of two.
     */
    private Observable<Snap[]> combineMessages(List<Observable<Snap>> observables) {
        // An empty list is answered with an empty array, since combineLatest would emit nothing.
        return observables.isEmpty() ? Observable.just(new Snap[0])
                : Observable.combineLatest(observables, new FuncN<Snap[]>() {
            @Override
            public Snap[] call(Object... args) {
                return toSnapArray(args);
            }

            private Snap[] toSnapArray(Object... args) {
                List<Snap> validData = new ArrayList<>(args.length);

                for (Object o : args) {
                    Snap snap = (Snap) o;

                    if (snap != null) {
                        validData.add(snap);
                    }
                }

                // Sorted by Snap's natural ordering, because combineLatest returns values in index
                // key order.
                Collections.sort(validData);

                return validData.toArray(new Snap[validData.size()]);
            }
        });
    }

    /**
     * Text is one emoji code point above the basic plane, so toChars gives a surrogate pair and
     * the text is two chars long. Types 2, 3, 6 and 7 share one emoji and type 4 uses another.
     * Any other type returns null.
     */
    private Snap createSnapFromAttachment(Attachment attachment) {

        // Identity fields come from the current user, and the poll is always null for attachment
        // snaps.
        User currentUser = User.currentUser();

        switch (attachment.getType()) {
            case 2:
            case 3:
            case 6:
            case 7:
                return new Snap(new String(Character.toChars(0x1F4F7)),
                        currentUser.getObjectId(), currentUser.getFullName(), currentUser.getProfileLargeUrl(), null, attachment);

            case 4:
                return new Snap(new String(Character.toChars(0x1F4CD)),
                        currentUser.getObjectId(), currentUser.getFullName(), currentUser.getProfileLargeUrl(), null, attachment);
        }

        return null;
    }

    /**
     * push() generates a new key on the client without writing anything; the send paths use it so
     * the cache and the server share one id.
     */
    private String newMessageKey(String chatId, String threadId) {
        return FirebaseRefs.chatMessageRef(chatId, threadId)
                .push()
                .getKey();
    }

    /*
     * Reset unread counter
     */
    private Observable<Void> markLastChecked(final String chatId, final String threadId) {
        // Emits null once on success and never completes; a transaction error goes to onError,
        // which clearCounterObserver only logs.
        return Observable.create(new Observable.OnSubscribe<Void>() {
            @Override
            public void call(final Subscriber<? super Void> subscriber) {

                FirebaseRefs.chatThreadUnreadRef(chatId, threadId).runTransaction(new Transaction.Handler() {
                    @Override
                    public Transaction.Result doTransaction(MutableData data) {

                        // Sets the counter to 0 whatever its current value; as a transaction,
                        // Firebase runs this again if the node changes during the write.
                        data.setValue(0);

                        return Transaction.success(data);
                    }

                    @Override
                    public void onComplete(DatabaseError error, boolean commited, DataSnapshot dataSnapshot) {
                        // lastChecked is written only after the counter reset ends without error,
                        // using the server's timestamp rather than the device clock; that write is
                        // not awaited and its result is not reported.
                        if (error == null) {

                            FirebaseRefs.threadMessageRef(User.currentUser().getObjectId(), chatId, threadId).child("lastChecked").setValue(ServerValue.TIMESTAMP);

                            subscriber.onNext(null);
                        } else {
                            subscriber.onError(error.toException());
                        }
                    }
                });
            }
        });
    }
}
