/*
 * Reads a user's profile from a Firebase snapshot into an immutable Person, with the object id
 * passed in separately. Name and photo URL fields are copied as nullable strings, lastOnline
 * becomes a Date or null, and meta/defaultNotifications is mapped to a PreviewMode. Users sort
 * case-insensitively by full name.
 */
package co.welnevo.nelson.model.data;

import com.google.firebase.database.DataSnapshot;

import java.util.Date;

import co.welnevo.nelson.model.Person;
import co.welnevo.nelson.model.PreviewMode;

public class FirebaseUser implements Person {

    private final String fullName;
    private final String firstName;
    private final String lastName;
    private final String profileUrl;
    private final String thumbnailUrl;
    private final String objectId;
    private final Date lastOnline;
    private final PreviewMode defaultNotifications;

    /**
     * Shows only the first name, which is null when the snapshot lacks firstName.
     */
    @Override public String toString() {
        return firstName;
    }

    public FirebaseUser(String id, DataSnapshot snapshot) {
        objectId = id;
        fullName = snapshot.child("fullName").getValue(String.class);
        firstName = snapshot.child("firstName").getValue(String.class);
        lastName = snapshot.child("lastName").getValue(String.class);
        profileUrl = snapshot.child("profileURL").getValue(String.class);
        thumbnailUrl = snapshot.child("thumbnailURL").getValue(String.class);
        Long lastOnlineData = snapshot.child("lastOnline").getValue(Long.class);
        // A missing lastOnline leaves the date null instead of defaulting to now.
        lastOnline = lastOnlineData == null ? null : new Date(lastOnlineData);
        String defaultNotiMode = snapshot.child("meta").child("defaultNotifications").getValue(String.class);

        // Each known string maps to one mode; a missing value or any other string becomes UNKNOWN,
        // so the field is never null.
        if (defaultNotiMode != null) {
            switch (defaultNotiMode) {
                case "noPreview":
                    defaultNotifications = PreviewMode.NO_PREVIEW;
                    break;
                case "showPreview":
                    defaultNotifications = PreviewMode.PREVIEW;
                    break;
                case "muted":
                    defaultNotifications = PreviewMode.MUTE;
                    break;
                default:
                    defaultNotifications = PreviewMode.UNKNOWN;
                    break;
            }
        } else {
            defaultNotifications = PreviewMode.UNKNOWN;
        }
    }

    @Override public String getFullName() {
        return fullName;
    }

    @Override public String getFirstName() {
        return firstName;
    }

    @Override public String getLastName() {
        return lastName;
    }

    @Override public String getProfileLargeUrl() {
        return profileUrl;
    }

    @Override public String getProfileThumbnailUrl() {
        return thumbnailUrl;
    }

    @Override public String getObjectId() {
        return objectId;
    }

    @Override public PreviewMode getPreviewMode() {
        return defaultNotifications;
    }

    /**
     * Both full names are lowercased before comparing, so "anna" sorts before "Bob"; both must be
     * non-null.
     */
    @Override public int compareTo(Person o) {
        return this.getFullName().toLowerCase().compareTo(o.getFullName().toLowerCase());
    }

}
