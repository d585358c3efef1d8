package co.welnevo.nelson.model.repositories;

import co.welnevo.nelson.model.Person;

import java.util.List;

import rx.Observable;
import rx.Single;

public interface GroupRepository {

    Observable<List<Person>> getTypingUsers(String chatId, String threadId);

    /**
     * Starting and stopping act on the current user's typing node.
     */
    Single<Void> startTyping(String chatId, String threadId);

    Single<Void> stopTyping(String chatId, String threadId);
}
