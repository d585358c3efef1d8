package co.welnevo.nelson.model.repositories;

import co.welnevo.nelson.model.Change;
import co.welnevo.nelson.model.data.Poll;
import co.welnevo.nelson.model.data.Snap;
import co.welnevo.nelson.model.attachment.Attachment;

import rx.Observable;
import rx.Single;

/**
 * Message operations per topic; the Thread variants target one thread inside that topic.
 */
public interface TopicRepository {

    Single<Snap> sendAttachment(String topicName, Attachment attachment);

    Single<Snap> sendMedia(String topicName, Snap snap);

    Single<Snap> sendAttachmentToThread(String topicName, String threadId,
                                        Attachment attachment);

    Single<Snap> sendMediaToThread(String topicName, String threadId, Snap snap);

    Single<Snap> sendQueuedMedia(String topicName, String parentId, Poll poll);

    Observable<Snap[]> getMedia(String topic, int page);

    Observable<Snap[]> getMediaByOwner(String topic, String snapId);

    Observable<Snap[]> getMediaByOwnerPage(String topic, String snapId, int page);

    Observable<Snap> getMediaItem(String topic, String uid, String snapId);

    Observable<Snap[]> getMediaItemPage(String topic, String uid, String snapId, int commentsPage);

    Single<Void> deleteMedia(String topic, String uid, String snapId);

    Observable<Snap[]> getMediaPage(String topic, String uid, int page);

    Single<Void> flagMedia(String topic, String postId, String uid);

    /**
     * Unlike the page reads, this emits Change wrappers rather than whole arrays.
     */
    Observable<Change<Snap>> watchMedia(final String topicId, final String uid, final int page);

}
