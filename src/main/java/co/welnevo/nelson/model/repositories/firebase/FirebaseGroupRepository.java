/*
 * Publishes and reads per-thread typing indicators in Firebase. getTypingUsers turns the typing
 * node's child keys, minus the current user, into profiles. startTyping writes the user's typing
 * flag once, then keeps a 6-second timer in typingTimers, run on a dedicated HandlerThread. Each
 * further startTyping pushes the timer back, and when it fires it removes the flag through
 * stopTyping. typingTimers is shared by caller threads and the handler thread, so every access
 * locks on the map.
 */
package co.welnevo.nelson.model.repositories.firebase;

import android.os.Handler;
import android.os.HandlerThread;

import co.welnevo.nelson.contacts.FirebaseRefs;
import co.welnevo.nelson.model.Person;
import co.welnevo.nelson.model.User;
import co.welnevo.nelson.model.repositories.GroupRepository;
import co.welnevo.nelson.model.repositories.ProfileRepository;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.ValueEventListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import rx.Observable;
import rx.Single;
import rx.SingleSubscriber;
import rx.Subscriber;
import rx.functions.Func1;
import timber.log.Timber;

public class FirebaseGroupRepository implements GroupRepository {

    private final ProfileRepository profileRepository;

    /**
     * The HandlerThread is started in the constructor and its looper runs every typing timer, so
     * the blocking removal inside a timer runs on this thread rather than on the caller's.
     */
    private final HandlerThread typingThread;
    private final Handler typingHandler;
    /**
     * Maps a timerKey to the pending Runnable for that chat and thread; an entry means a typing
     * flag was written and its timer has not yet finished.
     */
    private final Map<String, Runnable> typingTimers;

    public FirebaseGroupRepository(ProfileRepository profileRepository) {
        this.profileRepository = profileRepository;

        typingThread = new HandlerThread("typing_pr");
        typingThread.start();
        typingHandler = new Handler(typingThread.getLooper());
        typingTimers = new HashMap<>();
    }

    @Override
    public Observable<List<Person>> getTypingUsers(final String chatId, final String threadId) {
        // The current user id is read once when the stream is built, and that user's own key is
        // left out of every emission.
        final String currentUserId = User.currentUser().getObjectId();
        return Observable.create(new Observable.OnSubscribe<List<String>>() {
            @Override
            public void call(final Subscriber<? super List<String>> subscriber) {
                final DatabaseReference ref = FirebaseRefs.chatTypingRef(chatId, threadId);
                final ValueEventListener listener = ref.addValueEventListener(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot snapshot) {
                        List<String> ids = new ArrayList<>();

                        for (DataSnapshot entrySnapshot : snapshot.getChildren()) {
                            String id = entrySnapshot.getKey();
                            if (!id.equals(currentUserId)) {
                                ids.add(id);
                            }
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
        }).flatMap(new Func1<List<String>, Observable<List<Person>>>() {
            @Override
            public Observable<List<Person>> call(List<String> ids) {
                // Each id list, including an empty one, is resolved to profiles by the profile
                // repository.
                return profileRepository.getProfilesByIds(ids);
            }
        });
    }

    @Override
    public Single<Void> startTyping(final String chatId, final String threadId) {
        final String key = timerKey(chatId, threadId);

        // The check runs when startTyping is called, not when the Single is subscribed; if a timer
        // is pending it is pushed back 6 s and no write happens.
        if (isTypingScheduled(key)) {
            return Single.just(null);
        } else {
            final String currentUserId = User.currentUser().getObjectId();
            return Single.create(new Single.OnSubscribe<Void>() {
                @Override
                public void call(final SingleSubscriber<? super Void> subscriber) {
                    Timber.i("Setting typing node");

                    FirebaseRefs.chatTypingItemRef(chatId, threadId, currentUserId).setValue(true, new DatabaseReference.CompletionListener() {
                        @Override
                        public void onComplete(DatabaseError error, DatabaseReference ref) {
                            if (error == null) {
                                // The timer starts only after the write succeeds, so a failed
                                // write leaves no map entry and the next startTyping tries the
                                // write again.
                                startTypingTimer(chatId, threadId, currentUserId);
                                subscriber.onSuccess(null);
                            } else {
                                subscriber.onError(error.toException());
                            }
                        }
                    });
                }
            });
        }
    }

    @Override
    public Single<Void> stopTyping(final String chatId, final String threadId) {
        final String currentUserId = User.currentUser().getObjectId();
        return Single.create(new Single.OnSubscribe<Void>() {
            @Override
            public void call(final SingleSubscriber<? super Void> subscriber) {
                Timber.i("Removing typing node");

                FirebaseRefs.chatTypingItemRef(chatId, threadId, currentUserId).removeValue(new DatabaseReference.CompletionListener() {
                    @Override
                    public void onComplete(DatabaseError error, DatabaseReference ref) {
                        if (error == null) {
                            subscriber.onSuccess(null);
                        } else {
                            subscriber.onError(error.toException());
                        }
                    }
                });
            }
        });
    }

    /**
     * The read and the refresh take the lock separately, so refreshTimer looks the entry up again
     * in case the timer removed it in between.
     */
    private boolean isTypingScheduled(String key) {
        boolean hasKey;
        synchronized (typingTimers) {
            hasKey = typingTimers.containsKey(key);
        }

        if (hasKey) refreshTimer(key);
        return hasKey;
    }

    private void refreshTimer(String key) {
        synchronized (typingTimers) {
            Runnable timer = typingTimers.get(key);
            if (timer != null) {
                Timber.i("Updating an timer");

                typingHandler.removeCallbacks(timer);
                // Moves expiry to 6000 ms from now; for example, startTyping at 0 s and again at 4
                // s moves the removal from 6 s to 10 s.
                typingHandler.postDelayed(timer, 6000);
            }
        }
    }

    private void startTypingTimer(final String chatId, final String threadId, final String userId) {
        final String key = timerKey(chatId, threadId);
        Runnable timer = new Runnable() {
            @Override
            public void run() {
                // Remove typing node. A failed removal is logged, so it neither ends the app nor
                // keeps the map entry below.
                try {
                    // Blocks typingThread, not the main thread, until the removal completes or
                    // fails.
                    stopTyping(chatId, threadId).toBlocking().value();
                } catch (RuntimeException e) {
                    Timber.w(e, "Failed to remove typing node");
                }

                // Remove timer
                synchronized (typingTimers) {
                    // The map entry goes only after the removal attempt, so isTypingScheduled keeps
                    // reporting true until it is done.
                    typingTimers.remove(key);
                }
            }
        };

        Timber.i("Putting a new timer");

        // Put timer
        synchronized (typingTimers) {
            // Uses the same timerKey format as the lookup; for example, chat c1 and thread t9 give
            // c1#t9.
            typingTimers.put(timerKey(chatId, threadId), timer);
        }

        // Start timer
        typingHandler.postDelayed(timer, 6000);
    }

    private String timerKey(String chatId, String threadId) {
        return String.format("%s#%s", chatId, threadId);
    }

}
