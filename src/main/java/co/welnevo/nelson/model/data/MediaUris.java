/*
 * Groups the full, thumbnail and preview URIs of one media item with a mutable progress value.
 * Progress starts at 0. The item is complete only when progress is set to exactly 100, so 99 and
 * 101 both report incomplete.
 */
package co.welnevo.nelson.model.data;

import android.net.Uri;

public class MediaUris {

    private final Uri fullUri;
    
    private final Uri thumbUri;
    
    private final Uri previewUri;

    private int progress;

    public MediaUris(Uri fullUri, Uri thumbUri, Uri previewUri) {
        this.fullUri = fullUri;
        this.thumbUri = thumbUri;
        this.previewUri = previewUri;
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }

    public Uri getFullUri() {
        return fullUri;
    }

    public Uri getThumbUri() {
        return thumbUri;
    }

    public Uri getPreviewUri() {
        return previewUri;
    }

    public int getProgress() {
        return progress;
    }

    public boolean isComplete() {
        return progress == 100;
    }
}
