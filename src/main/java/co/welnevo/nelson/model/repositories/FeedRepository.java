package co.welnevo.nelson.model.repositories;

import co.welnevo.nelson.model.data.Category;
import co.welnevo.nelson.model.data.Conversation;

import java.util.Date;
import java.util.List;

import rx.Observable;
import rx.Single;

public interface FeedRepository {

    Single<Void> scheduleEvent(final String calendarId, final String feedId,
                                      final Date date);

    /**
     * Same as scheduleEvent, with a note attached.
     */
    Single<Void> scheduleEventWithNote(final String calendarId, final String feedId,
                                               final Date date, final String note);

    Observable<Category[]> getAllFeeds();

    Observable<List<Conversation>> getFeed(String id);

    Observable<Conversation> getFeedEntry(String id, String entryId);

    /**
     * Per-entry actions take the feed id first, then the entry id.
     */
    Single<Void> markRead(String feedId, String entryId);

    Observable<List<Conversation>> getFeedEntries(String entryId);

    Single<Void> hideEntry(String id, String entryId);

    Observable<List<Conversation>> getNotifications(String id);

    Single<Void> pinEntry(String id, String entryId);

    Single<Void> unpinEntry(String id, String entryId);

    Single<Void> archiveEntry(String id, String entryId);

    Single<Void> restoreEntry(String id, String entryId);
}
