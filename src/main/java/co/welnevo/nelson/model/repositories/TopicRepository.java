/*
 * Declares message sending and reading. Sends return the resulting Snap as a Single; reads return
 * Observables of one Snap, Snap arrays, or Change events. Direct sends take another user's id, and
 * thread sends take chat and thread ids.
 */
package co.welnevo.nelson.model.repositories;

import co.welnevo.nelson.model.Change;
import co.welnevo.nelson.model.data.Poll;
import co.welnevo.nelson.model.data.Snap;
import co.welnevo.nelson.model.attachment.Attachment;

import rx.Observable;
import rx.Single;

public interface TopicRepository {

    Single<Snap> sendAttachment(String otherUserId, Attachment attachment);

    Single<Snap> sendMessage(String otherUserId, Snap snap);

    Single<Snap> sendAttachmentToThread(String chatId, String threadId,
                                        Attachment attachment);

    Single<Snap> sendMessageToThread(String chatId, String threadId, Snap snap);

    Single<Snap> sendPoll(String chatId, String threadId, Poll poll);

    /**
     * getMedia works across a chat and getThreadMedia within one thread; both take an int type.
     */
    Observable<Snap[]> getMedia(String chatId, int type);

    Observable<Snap[]> getMentions(String chatId, String threadId);

    Observable<Snap[]> getLatestMessages(String chatId, String threadId, int limit);

    Observable<Snap> getMessage(String chatId, String threadId, String messageId);

    /**
     * getLatestMessages and getMessagesBefore both page by limit, and the latter starts from
     * startKey.
     */
    Observable<Snap[]> getMessagesBefore(String chatId, String threadId, String startKey, int limit);

    Single<Void> unlikeMessage(String chatId, String threadId, String messageId);

    Observable<Snap[]> getThreadMedia(String chatId, String threadId, int type);

    Single<Void> likeMessage(String chatId, String threadId, String messageId);

    /**
     * watchMessages emits individual Change<Snap> values rather than whole arrays.
     */
    Observable<Change<Snap>> watchMessages(final String chatId, final String threadId, final int limit);

}
