/*
 * Extends the media attachment with three sets of user ids (upvoters, downvoters and screenshot
 * takers) and a liked flag for one user, all fixed once constructed. The snapshot constructor
 * fills the sets from vote and screenshot children. The other two constructors start the sets
 * empty and set liked to false. Counts are read as set sizes, so each id counts once.
 */
package co.welnevo.nelson.model.attachment;

import android.net.Uri;
import android.support.v4.util.ArraySet;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.storage.StorageReference;

import co.welnevo.nelson.contacts.FirebaseRefs;

import java.util.Map;
import java.util.Set;

/*
Media attachment with its votes and views.
 */
public class VotableMedia extends MediaAttachment {
    private final Set<String> upvoterIds;
    private final Set<String> downvoterIds;
    private final Set<String> screenshotterIds;
    private final boolean liked;

    public VotableMedia(Uri uri, int type) {
        super(type, uri);
        this.upvoterIds = new ArraySet<>();
        this.downvoterIds = new ArraySet<>();
        this.screenshotterIds = new ArraySet<>();
        this.liked = false;
    }

    public VotableMedia(int type, String url, int width, int height) {
        super(type, url, width, height);
        this.upvoterIds = new ArraySet<String>();
        this.downvoterIds = new ArraySet<String>();
        this.screenshotterIds = new ArraySet<String>();
        this.liked = false;
    }

    /**
     * Vote children are keyed by voter id and screenshot children by user id. Size starts at 0 x 0.
     */
    public VotableMedia(int type, String url, DataSnapshot votes, DataSnapshot screenshots, String userId) {
        super(type, url, 0, 0);
        this.upvoterIds = new ArraySet<String>();
        this.downvoterIds = new ArraySet<String>();
        this.screenshotterIds = new ArraySet<String>();
        for (DataSnapshot vote: votes.getChildren()) {
            Long value = vote.getValue(Long.class);
            // A positive vote makes the key an upvoter; a null, zero or negative vote puts it
            // among the downvoters. With votes {a: 1, b: -1, c: 0}, upvoters are {a} and
            // downvoters are {b, c}, so getRatingCount gives 3 and getUpvoteCount gives 1.
            if (value != null && value > 0) {
                this.upvoterIds.add(vote.getKey());
            } else {
                this.downvoterIds.add(vote.getKey());
            }
        }
        // Only the keys are read here; screenshot values are ignored.
        for (DataSnapshot screenshot: screenshots.getChildren()) {
            this.screenshotterIds.add(screenshot.getKey());
        }
        // liked is set once here from the given user id and does not follow later vote changes.
        this.liked = upvoterIds.contains(userId);
    }

    @Override
    public void toMap(Map<String, Object> map) {
    }

    public String getMediaUrl() {
        return url;
    }

    public StorageReference getStorageReference() {
        // The reference is derived from the url, which the Uri-only constructor leaves null.
        return FirebaseRefs.snapStorageRef(url);
    }

    public int getRatingCount() {
        return upvoterIds.size() + downvoterIds.size();
    }

    public int getUpvoteCount() {
        return upvoterIds.size();
    }

    public int getScreenshotCount() {
        return screenshotterIds.size();
    }

    public boolean isLiked() {
        return liked;
    }
}
