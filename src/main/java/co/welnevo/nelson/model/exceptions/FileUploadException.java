/*
 * Unchecked exception that carries a Uri and a reason string, both fixed at construction and read
 * back through getters.
 */
package co.welnevo.nelson.model.exceptions;

import android.net.Uri;

public class FileUploadException extends RuntimeException {
    private final Uri uri;
    private final String reason;

    public FileUploadException(Uri uri, String reason) {
        this.uri = uri;
        this.reason = reason;
    }

    public Uri getUri() {
        return uri;
    }

    public String getReason() {
        return reason;
    }
}
