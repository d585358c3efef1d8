package co.welnevo.nelson.model.repositories;

import rx.Single;

public interface MembershipRepository {
    /**
     * Both calls take the chat, thread and message ids in the same order.
     */
    Single<Void> reportScreenshot(String chatId, String threadId, String messageId);

    Single<Void> updateSnapView(String chatId, String threadId, String messageId);
}
