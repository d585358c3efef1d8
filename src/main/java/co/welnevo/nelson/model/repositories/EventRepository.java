package co.welnevo.nelson.model.repositories;

import co.welnevo.nelson.model.data.Entity;

import java.util.List;

import rx.Observable;

/**
 * Read access to contacts, either the full list or one by phone number.
 */
public interface EventRepository {
    Observable<List<Entity>> getContacts();

    Observable<Entity> getContact(final String phoneNumber);
}
