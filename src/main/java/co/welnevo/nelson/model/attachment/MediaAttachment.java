/*
 * Describes a photo or video attachment by a remote url and pixel size, by a local Uri, or by
 * both, depending on which constructor built it. The snapshot constructor and toMap share one
 * layout: a "photo" child for type 2 or a "video" child for any other type, each holding url,
 * width and height. toMap writes no Uri, so only the url and size survive a round trip. hasUri and
 * hasSize tell callers which of the two forms an instance holds.
 */
package co.welnevo.nelson.model.attachment;

import android.net.Uri;

import com.google.firebase.database.DataSnapshot;

import java.util.HashMap;
import java.util.Map;

/*
 * Media attachment holds the media attributes: Photo or Video.
 */
public class MediaAttachment extends Attachment {
    private final Uri uri;
    protected final String url;
    private final int width;
    private final int height;

    public MediaAttachment(DataSnapshot snap, int type) {
        super(type);
        final DataSnapshot media;
        // type 2 is a photo, anything else is read as a video
        if (type == 2) {
            media = snap.child("photo");
        } else {
            media = snap.child("video");
        }
        this.uri = null;
        this.url = media.child("url").getValue(String.class);
        // Both size children must exist, because a missing value cannot be unboxed into the int
        // field.
        this.height = media.child("height").getValue(Integer.class);
        this.width = media.child("width").getValue(Integer.class);
    }

    /*
     * Attachment that only has a uri, without url and size.
     */
    public MediaAttachment(int type, Uri uri) {
        super(type);
        this.uri = uri;
        this.url = null;
        // Zero size makes hasSize return false for this Uri-only form.
        this.width = 0;
        this.height = 0;
    }

    /**
     * The url constructor without a type argument always uses type 2.
     */
    public MediaAttachment(String url, int width, int height) {
        super(2);
        this.uri = null;
        this.url = url;
        this.width = width;
        this.height = height;
    }

    public MediaAttachment(int type, String url, int width, int height, Uri uri) {
        super(type);
        this.uri = uri;
        this.url = url;
        this.width = width;
        this.height = height;
    }

    public MediaAttachment(int type, String url, int width, int height) {
        super(type);
        this.uri = null;
        this.url = url;
        this.width = width;
        this.height = height;
    }

    public String getUrl() {
        return url;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public Uri getUri() {
        return uri;
    }

    public boolean hasUri() {
        return uri != null;
    }

    public boolean hasSize() {
        // Either dimension at zero or below counts as no size; a 640 x 0 attachment reports false.
        return width > 0 && height > 0;
    }

    @Override
    public void toMap(Map<String, Object> map) {
        final Map<String, Object> photo = new HashMap<>();
        photo.put("height", height);
        photo.put("width", width);
        photo.put("url", url);
        // The key chosen here matches the one the snapshot constructor reads for the same type.
        map.put(getType() == 2 ? "photo" : "video", photo);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        MediaAttachment that = (MediaAttachment) o;
        if (width != that.width) return false;
        if (height != that.height) return false;
        // Equality compares uri, url, width and height but not the attachment type, so a photo and
        // a video with the same fields are equal.
        if (uri != null ? !uri.equals(that.uri) : that.uri != null) return false;
        return url != null ? url.equals(that.url) : that.url == null;
    }

    @Override
    public int hashCode() {
        int result = uri != null ? uri.hashCode() : 0;
        result = 31 * result + (url != null ? url.hashCode() : 0);
        result = 31 * result + width;
        result = 31 * result + height;
        return result;
    }
}
