/*
 * Declares poll and message-expiry writes on a single message. Each call addresses the message by
 * chat, thread and message id in that order and returns Single<Void>.
 */
package co.welnevo.nelson.model.repositories;

import co.welnevo.nelson.model.data.PollOption;

import java.util.List;

import rx.Single;

public interface StatusRepository {

    Single<Void> removePoll(String chatId, String threadId, String messageId);

    /**
     * The expiry is a boxed Long, so a null value can be passed.
     */
    Single<Void> setExpiry(String chatId, String threadId, String messageId, Long expiry);

    Single<Void> vote(String chatId, String threadId, String messageId, String title);

    Single<Void> addPollOption(String chatId, String threadId, String messageId, PollOption option);

    /**
     * The duration is a primitive long and cannot be null, unlike the expiry above.
     */
    Single<Void> attachPoll(String chatId, String threadId, String messageId, long duration,
                            List<PollOption> options);

}
