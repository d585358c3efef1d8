/*
 * Reads phone contacts from the Android contacts provider and wraps each row as an Entity, emitted
 * through RxJava observables. getContact looks up one number through the phone-lookup filter URI
 * and emits the first match or null. getContacts queries every mobile phone row, sorted by display
 * name, and emits them all as one list. Both queries are built inside Observable.create, so
 * nothing touches the provider until subscription, and each subscription queries again. Neither
 * applies a scheduler, so the query runs on the subscribing thread.
 */
package co.welnevo.nelson.model.repositories.contacts;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.telephony.PhoneNumberUtils;

import co.welnevo.nelson.model.data.Entity;
import co.welnevo.nelson.model.repositories.EventRepository;

import java.util.ArrayList;
import java.util.List;

import rx.Observable;
import rx.Subscriber;

/**
 * An {@link EventRepository} that fetches contacts from a device.
 */
public class DeviceContactRepository implements EventRepository {
    /**
     * Columns read from the phone data rows; NUMBER is needed because getContacts stores each
     * row's own number. Columns are found by name with getColumnIndex, so their order here does
     * not matter.
     */
    private static final String[] PHONE_PROJECTION = {
            ContactsContract.Contacts._ID,
            ContactsContract.Contacts.PHOTO_URI,
            ContactsContract.Contacts.PHOTO_THUMBNAIL_URI,
            ContactsContract.Contacts.DISPLAY_NAME,
            ContactsContract.Contacts.HAS_PHONE_NUMBER,
            ContactsContract.CommonDataKinds.Phone.NUMBER
    };
    /**
     * Columns for the phone-lookup query in getContact, which omits NUMBER because getContact
     * reuses the number it was given.
     */
    private static final String[] CONTACT_PROJECTION = {
            ContactsContract.Contacts._ID,
            ContactsContract.Contacts.PHOTO_URI,
            ContactsContract.Contacts.PHOTO_THUMBNAIL_URI,
            ContactsContract.Contacts.DISPLAY_NAME
    };

    private final Context context;

    public DeviceContactRepository(Context context) {
        this.context = context;
    }

    @Override
    public Observable<Entity> getContact(final String phoneNumber) {
        return Observable.create(new Observable.OnSubscribe<Entity>() {
            @Override
            public void call(Subscriber<? super Entity> subscriber) {
                // The number is URI-encoded before being appended so characters such as + or
                // spaces stay inside one path segment.
                Uri lookupUri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
                        Uri.encode(phoneNumber));
                Cursor mcursor = context.getContentResolver().query(lookupUri,
                        CONTACT_PROJECTION, null, null, null);

                try {
                    if (mcursor != null && mcursor.getCount() > 0) {
                        // Only the first matching row is read; further contacts sharing the same
                        // number are ignored.
                        mcursor.moveToNext();
                        int id = mcursor.getInt(mcursor.getColumnIndex(ContactsContract.Contacts._ID));
                        String photoUri = mcursor.getString(mcursor.getColumnIndex(ContactsContract.Contacts.PHOTO_URI));
                        String photoThumb = mcursor.getString(mcursor.getColumnIndex(ContactsContract.Contacts.PHOTO_THUMBNAIL_URI));
                        String name = mcursor.getString(mcursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
                        // The Entity carries the number exactly as passed in, not the stored form
                        // or a stripped one.
                        subscriber.onNext(new Entity(id, photoUri, photoThumb, name, phoneNumber));
                    } else subscriber.onNext(null);
                } finally {
                    if (mcursor != null) {
                        mcursor.close();
                        subscriber.onCompleted();
                    }
                }
            }
        });
    }

    @Override
    public Observable<List<Entity>> getContacts() {
        return Observable.create(new Observable.OnSubscribe<List<Entity>>() {
            @Override
            public void call(Subscriber<? super List<Entity>> subscriber) {
                List<Entity> people = new ArrayList<>();
                Cursor phones = context.getContentResolver().query(
                        ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                        PHONE_PROJECTION,
                        ContactsContract.Contacts.HAS_PHONE_NUMBER + " > 0 and " +
                                ContactsContract.CommonDataKinds.Phone.TYPE + "=" +
                                ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE,
                        null,
                        ContactsContract.Contacts.DISPLAY_NAME);
                if (phones.getCount() > 0) {
                    while (phones.moveToNext()) {
                        int id = phones.getInt(phones.getColumnIndex(ContactsContract.Contacts._ID));
                        String photoUri = phones.getString(phones.getColumnIndex(ContactsContract.Contacts.PHOTO_URI));
                        String photoThumb = phones.getString(phones.getColumnIndex(ContactsContract.Contacts.PHOTO_THUMBNAIL_URI));
                        String name = phones.getString(phones.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
                        String phoneNumber = phones.getString(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                        // Separators are stripped, so a stored number written (555) 010-0100
                        // becomes 5550100100; a contact with two mobile numbers produces two
                        // entries.
                        people.add(new Entity(id, photoUri, photoThumb, name, PhoneNumberUtils.stripSeparators(phoneNumber)));
                    }
                }
                // The list is emitted once, after every row has been read, and is empty when no
                // mobile numbers exist.
                subscriber.onNext(people);
                phones.close();
                subscriber.onCompleted();
            }
        });
    }
}
