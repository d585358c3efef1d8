package co.welnevo.nelson.model.exceptions;

import android.net.Uri;

/**
 * Thrown when a media file cannot be encoded.
 */
public class FileEncodeException extends RuntimeException {
    private Uri uri;

    public Uri getUri() {
        return uri;
    }
}
