/*
 * Tracks one upload: the id, name and source Uri are fixed, while the download URL, byte counts,
 * retries and state are public mutable fields that start at null or 0.
 */
package co.welnevo.nelson.model.data;

import android.net.Uri;

public class UploadTask {

    public final String id;
    public final String name;
    public final Uri uri;
    public String downloadUrl;
    public long bytesTransferred;
    public long totalBytes;
    public int retryCount;
    public int state;

    public UploadTask(String id, String name, Uri uri) {
        this.id = id;
        this.name = name;
        this.uri = uri;
    }

    public boolean hasDownloadUrl() {
        return this.downloadUrl != null;
    }

}
