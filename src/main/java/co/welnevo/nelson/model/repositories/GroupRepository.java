package co.welnevo.nelson.model.repositories;

import co.welnevo.nelson.model.Person;

import java.util.List;

import rx.Observable;
import rx.Single;

public interface GroupRepository {

    Observable<List<Person>> getMembers(String id, String topicId);

    /**
     * Invites and removals identify users by username, not by id.
     */
    Single<Void> inviteUser(String username, String roomId);

    Single<Void> removeUser(String username, String roomId);
}
