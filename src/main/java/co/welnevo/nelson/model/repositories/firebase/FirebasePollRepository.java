/*
 * Creates, edits, votes on and removes polls attached to chat messages. Every method except
 * removePoll delegates to a ChatRepository call; removePoll deletes the poll node in the database
 * directly and records no analytics. Each method returns a Single of Void that succeeds with null.
 */
package co.welnevo.nelson.model.repositories.firebase;

import co.welnevo.nelson.contacts.FirebaseRefs;
import co.welnevo.nelson.model.analytics.AnalyticsTracker;
import co.welnevo.nelson.model.data.PollOption;
import co.welnevo.nelson.model.repositories.StatusRepository;

import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;

import java.util.List;

import rx.Single;
import rx.SingleSubscriber;
import rx.functions.Action1;

/**
 * Each poll call is delegated to ChatRepository. timeEvent is called before the request and track
 * with the same name on success.
 */
public class FirebasePollRepository implements StatusRepository {

    private final AnalyticsTracker analytics;

    public FirebasePollRepository(AnalyticsTracker analytics) {
        this.analytics = analytics;
    }

    @Override
    public Single<Void> addPollOption(String chatId, String threadId, String messageId, PollOption option) {
        analytics.timeEvent("poll_option_added");

        // Only the option's title is sent; no other PollOption field is used here.
        return ChatRepository.createVoteOption(chatId, threadId, messageId, option.getTitle()).doOnSuccess(new Action1<Void>() {
            @Override
            public void call(Void aVoid) {
                analytics.track("poll_option_added");
            }
        });
    }

    /**
     * duration is added to System.currentTimeMillis(), so it must be in milliseconds. For example,
     * 60000 sets a deadline one minute after the call, by the device clock. -1 (never) is passed
     * through unchanged.
     */
    @Override
    public Single<Void> attachPoll(String chatId, String threadId, String messageId, long duration, List<PollOption> options) {
        analytics.timeEvent("poll_attached");

        // The -1 check runs before the addition, so the never value is not turned into a
        // timestamp.
        return ChatRepository.createPoll(chatId, threadId, messageId,
                duration == -1 ? -1 : System.currentTimeMillis() + duration,
                options).doOnSuccess(new Action1<Void>() {
            @Override
            public void call(Void aVoid) {
                analytics.track("poll_attached");
            }
        });
    }

    @Override
    public Single<Void> vote(String chatId, String threadId, String messageId, String title) {
        analytics.timeEvent("poll_voted");

        // The vote is identified by the option title, so the title must match the stored option's
        // title.
        return ChatRepository.vote(chatId, threadId, messageId, title).doOnSuccess(new Action1<Void>() {
            @Override
            public void call(Void aVoid) {
                analytics.track("poll_voted");
            }
        });
    }

    @Override
    public Single<Void> setExpiry(String chatId, String threadId, String messageId, Long expiry) {

        analytics.timeEvent("poll_exp_changed");

        // expiry is passed on unchanged, with no device time added, unlike the duration in
        // attachPoll.
        return ChatRepository.changePollExpiration(chatId, threadId, messageId, expiry).doOnSuccess(new Action1<Void>() {
            @Override
            public void call(Void aVoid) {
                analytics.track("poll_exp_changed");
            }
        });
    }

    @Override
    public Single<Void> removePoll(final String chatId, final String threadId, final String messageId) {

        // Removes the whole node at chatPollRef. The Single succeeds with null once the database
        // reports the removal complete, or fails with the database error, and nothing is removed
        // until the Single is subscribed.
        return Single.create(new Single.OnSubscribe<Void>() {
            @Override
            public void call(final SingleSubscriber<? super Void> singleSubscriber) {
                FirebaseRefs.chatPollRef(chatId, threadId, messageId).removeValue(new DatabaseReference.CompletionListener() {
                    @Override
                    public void onComplete(DatabaseError error, DatabaseReference ref) {
                        if (error == null) {
                            singleSubscriber.onSuccess(null);
                        }
                        else {
                            singleSubscriber.onError(error.toException());
                        }
                    }
                });
            }
        });
    }
}
