/*
 * Declares thread operations within a chat. One-shot writes return Single<Void>, and reads return
 * Observables that may emit again. Every per-thread call takes the chat id before the thread id.
 */
package co.welnevo.nelson.model.repositories;

import co.welnevo.nelson.model.data.Category;
import co.welnevo.nelson.model.data.Conversation;

import java.util.Date;
import java.util.List;

import rx.Observable;
import rx.Single;

public interface FeedRepository {

    /**
     * Muting takes a Date, while unmuteThread takes only the two ids.
     */
    Single<Void> muteThread(final String chatId, final String threadId,
                                      final Date date);

    /**
     * Creates the thread with the chat's members, an expiry date and a note.
     */
    Single<Void> createThread(final String chatId, final String threadId,
                                               final Date date, final String note);

    /**
     * getCategories is the only read here that takes no chat id.
     */
    Observable<Category[]> getCategories();

    /**
     * Joined, unjoined and hidden threads are each listed per chat id.
     */
    Observable<List<Conversation>> getJoinedThreads(String chatId);

    Observable<Conversation> getThread(String chatId, String threadId);

    /**
     * Per-thread actions take the chat id first, then the thread id.
     */
    Single<Void> hideThread(String chatId, String threadId);

    Observable<List<Conversation>> getUnjoinedThreads(String chatId);

    Single<Void> unhideThread(String chatId, String threadId);

    Observable<List<Conversation>> getHiddenThreads(String chatId);

    Single<Void> unjoinThread(String chatId, String threadId);

    Single<Void> joinThread(String chatId, String threadId);

    Single<Void> unmuteThread(String chatId, String threadId);

    Single<Void> deleteThread(String chatId, String threadId);
}
