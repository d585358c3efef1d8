package co.welnevo.nelson.model.exceptions;

import android.net.Uri;

/**
 * Thrown when a media file cannot be encoded.
 */
public class FileEncodeException extends RuntimeException {
    private final Uri uri;

    public FileEncodeException(Uri uri) {
        this.uri = uri;
    }

    public Uri getUri() {
        return uri;
    }
}
