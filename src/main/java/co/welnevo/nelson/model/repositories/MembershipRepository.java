package co.welnevo.nelson.model.repositories;

import rx.Single;

public interface MembershipRepository {
    /**
     * Both calls take the topic, then the two user ids in the same order.
     */
    Single<Void> addMember(String topicId, String fromId, String toId);

    Single<Void> removeMember(String topicId, String fromId, String toId);
}
