package co.welnevo.nelson.model.data;

import co.welnevo.nelson.model.Person;
import co.welnevo.nelson.model.PreviewMode;

/**
 * A Person built from plain fields. It has no first or last name, and its preview mode is always
 * UNKNOWN.
 */
public class Entity implements Person {

    private final int numericId;

    private final String name;

    private final String subtitle;

    private final String imageUrl;

    private final String url;

    public Entity(int numericId, String name, String subtitle, String imageUrl, String url) {
        this.numericId = numericId;
        this.name = name;
        this.subtitle = subtitle;
        this.imageUrl = imageUrl;
        this.url = url;
    }

    public String getUrl() {
        return url;
    }

    @Override
    public String getFullName() {
        return imageUrl;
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
        return name;
    }

    @Override
    public String getProfileThumbnailUrl() {
        return subtitle;
    }

    @Override
    public PreviewMode getPreviewMode() {
        return PreviewMode.UNKNOWN;
    }

    @Override
    public String getObjectId() {
        // The numeric id is returned as its decimal string; for example, 42 gives "42".
        return String.valueOf(numericId);
    }

    @Override
    public int compareTo(Person another) {
        return compareItem(another);
    }

    /**
     * Always 0, so all entities compare equal and a stable sort keeps the input order.
     */
    public int compareItem(Person another) {
        return 0;
    }
}
