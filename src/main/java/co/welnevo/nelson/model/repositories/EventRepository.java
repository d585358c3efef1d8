package co.welnevo.nelson.model.repositories;

import co.welnevo.nelson.model.data.Entity;

import java.util.List;

import rx.Observable;

/**
 * Read access to events, either the full list or one by id.
 */
public interface EventRepository {
    Observable<List<Entity>> getEvents();

    Observable<Entity> getEvent(final String id);
}
