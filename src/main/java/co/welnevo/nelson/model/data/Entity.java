/*
 * A Person built from values passed in, with the numeric id turned into a string for getObjectId.
 * It has no first or last name, and its preview mode is always UNKNOWN. compareTo returns 0
 * against every other Person, so a stable sort of a list of them keeps the order it was given.
 */
package co.welnevo.nelson.model.data;

import co.welnevo.nelson.model.Person;
import co.welnevo.nelson.model.PreviewMode;

public class Entity implements Person {

    private final int numericId;

    private final String profileLargeUrl;

    private final String profileThumbnailUrl;

    private final String fullName;

    private final String phoneNumber;

    public Entity(int numericId, String profileLargeUrl, String profileThumbnailUrl, String fullName, String phoneNumber) {
        this.numericId = numericId;
        this.profileLargeUrl = profileLargeUrl;
        this.profileThumbnailUrl = profileThumbnailUrl;
        this.fullName = fullName;
        this.phoneNumber = phoneNumber;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    @Override
    public String getFullName() {
        return fullName;
    }

    @Override
    public String getFirstName() {
        return null;
    }

    @Override
    public String getLastName() {
        return null;
    }

    @Override
    public String getProfileLargeUrl() {
        return profileLargeUrl;
    }

    @Override
    public String getProfileThumbnailUrl() {
        return profileThumbnailUrl;
    }

    @Override
    public PreviewMode getPreviewMode() {
        return PreviewMode.UNKNOWN;
    }

    @Override
    public String getObjectId() {
        // Example: numericId 42 yields the object id "42".
        return String.valueOf(numericId);
    }

    @Override
    public int compareTo(Person another) {
        return compareItem(another);
    }

    public int compareItem(Person another) {
        return 0;
    }
}
