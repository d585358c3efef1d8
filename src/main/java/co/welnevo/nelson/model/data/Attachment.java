/*
 * Immutable value pairing an id and name with a Uri; only the name and Uri have getters.
 */
package co.welnevo.nelson.model.data;

import android.net.Uri;

public class Attachment {

    private final String id;
    private final String name;
    private final Uri uri;

    public Attachment(String id, String name, Uri uri) {
        this.id = id;
        this.name = name;
        this.uri = uri;
    }

    public String getName() {
        return name;
    }

    public Uri getUri() {
        return uri;
    }
}
