/*
 * Wraps one participant entry from a Firebase snapshot, keyed by the snapshot key, together with
 * the Person and an optional nickname supplied by the caller.
 */
package co.welnevo.nelson.model.data;

import com.google.firebase.database.DataSnapshot;

import java.util.Date;

import co.welnevo.nelson.model.Person;

public class Participant implements Comparable<Participant> {

    private final String objectId;
    private final String displayName;
    private final Entity nickname;
    private final Date timestamp;
    private final Person user;

    public Participant(DataSnapshot snapshot, Person user, Entity nickname) {
        objectId = snapshot.getKey();
        displayName = snapshot.child("displayName").getValue(String.class);
        this.user = user;
        this.nickname = nickname;
        // A missing timestamp stays null.
        Long data = snapshot.child("timestamp").getValue(Long.class);
        timestamp = data == null ? null : new Date(data);
    }

    public Person getUser() {
        return user;
    }

    public String getName() {
        // A nickname, when given, overrides the stored displayName; without one the snapshot's
        // displayName, possibly null, is returned.
        return nickname != null ? nickname.getFullName() : getDisplayName();
    }

    public String getDisplayName() {
        return displayName;
    }

    /**
     * Ordered by the objectId from getKey() alone, so both must be non-null.
     */
    @Override
    public int compareTo(Participant o) {
        return this.objectId.compareTo(o.objectId);
    }

}
