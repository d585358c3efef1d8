package co.welnevo.nelson.model.repositories;

import co.welnevo.nelson.model.data.PollOption;

import java.util.List;

import rx.Single;

public interface StatusRepository {

    Single<Void> updateStatus(String topic, String snapId, String status);

    /**
     * Expiry is a boxed Long, so null can be passed.
     */
    Single<Void> setExpiry(String topic, String streamId, String snapId, Long expiry);

    Single<Void> updateTitle(String topic, String snapId, String title, String uid);

    Single<Void> setReaction(String topic, String postId, String uid, PollOption emoji);

    /**
     * The interval is a primitive long and cannot be null, unlike the expiry above.
     */
    Single<Void> scheduleNotification(String calendarId, String postId, String uid, long interval,
                                      List<PollOption> timerEvents);

}
