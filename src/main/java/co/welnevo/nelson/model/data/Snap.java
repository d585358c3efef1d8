/*
 * Models one message in a channel. It is built from caller-supplied fields, from local input for
 * sending, or from a Firebase snapshot. The snapshot constructor reads the info child for the
 * author, text and time, and a numeric type that picks the attachment class. It also collects like
 * keys and builds a Poll when a poll child exists. getType reports 99 for polls, 1 for plain text,
 * or the attachment's own type. toMap turns a message back into the info and poll maps written to
 * the database. Sorting puts newer messages first.
 */
package co.welnevo.nelson.model.data;

import android.support.v4.util.ArrayMap;

import co.welnevo.nelson.model.attachment.Attachment;
import co.welnevo.nelson.model.attachment.LocationAttachment;
import co.welnevo.nelson.model.attachment.MediaAttachment;
import co.welnevo.nelson.model.attachment.SystemAttachment;
import co.welnevo.nelson.model.attachment.VotableMedia;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.ServerValue;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class Snap implements Comparable<Snap> {

    private final String userId;

    private final Attachment attachment;

    private final String key;

    private final boolean own;

    private final String text;

    private final String userName;

    private final String userProfileUrl;

    private final Date createdDate;

    private final Poll poll;

    private final String snapId;

    private final String channelId;

    private final List<String> likedBy;

    private final boolean liked;

    private final boolean visible;

    private final String uuid;

    /**
     * Takes every field as given; uuid is always null here.
     */
    public Snap(String channelId, String snapId, String key, String text, String userId, String userName, boolean own,
            boolean liked, boolean visible, Date createdDate, String userProfileUrl, Poll poll,
            Attachment attachment, List<String> likedBy) {
        super();
        this.channelId = channelId;
        this.snapId = snapId;
        this.key = key;
        this.text = text;
        this.userId = userId;
        this.userName = userName;
        this.own = own;
        this.liked = liked;
        this.visible = visible;
        this.createdDate = createdDate;
        this.userProfileUrl = userProfileUrl;
        this.poll = poll;
        this.attachment = attachment;
        this.likedBy = likedBy;
        this.uuid = null;
    }

    /**
     * When a poll is attached, text is replaced by the poll title, so toMap writes the poll title as
     * the text.
     */
    public Snap(String text, String userId, String userName, String userProfileUrl, Poll poll, Attachment attachment) {
        // Fields that only the database assigns, such as ids, key and likes, start null. The
        // message is marked as the sender's own and as visible.
        this.channelId = null;
        this.snapId = null;
        this.liked = false;
        this.visible = true;
        this.key = null;
        this.text = poll != null ? poll.getTitle() : text;
        this.userId = userId;
        this.userName = userName;
        this.own = true;
        // createdDate is local clock time; toMap sends a server timestamp instead.
        this.createdDate = new Date();
        this.likedBy = null;
        this.userProfileUrl = userProfileUrl;
        this.poll = poll;
        this.attachment = attachment;
        this.uuid = null;
    }

    /**
     * ownerId must be non-null. own is true when ownerId matches the author id, and liked is true
     * when ownerId appears among the like keys.
     */
    public Snap(String snapId, DataSnapshot snapshot, String ownerId, String channelId) {
        this.snapId = snapId;
        this.key = snapshot.getKey();
        this.channelId = channelId;
        DataSnapshot infoSnapshot = snapshot.child("info");
        // Likes sit one level down, under likes/likes, keyed by user id.
        DataSnapshot likesSnapshot = snapshot.child("likes").child("likes");
        this.userId = infoSnapshot.child("userId").getValue(String.class);
        this.userName = infoSnapshot.child("userName").getValue(String.class);
        Long type = infoSnapshot.child("type").getValue(Long.class);
        this.userProfileUrl = infoSnapshot.child("userProfileURL").getValue(String.class);
        Long createdAt = infoSnapshot.child("createdAt").getValue(Long.class);
        this.text = infoSnapshot.child("text").getValue(String.class);
        this.own = ownerId.equals(userId);
        this.likedBy = new ArrayList<>();
        this.liked = likesSnapshot.child(ownerId).exists();
        // Messages read from a snapshot always start not visible.
        this.visible = false;
        this.createdDate = createdAt != null ? new Date(createdAt) : null;
        // likedBy collects each liker's key, so getLikeCount equals the number of children under
        // likes/likes.
        for (DataSnapshot likeSnapshot : likesSnapshot.getChildren()) {
            likedBy.add(likeSnapshot.getKey());
        }

        DataSnapshot attachments = infoSnapshot.child("attachments");
        DataSnapshot pollSnapshot = snapshot.child("poll");
        DataSnapshot views = snapshot.child("snapViews");
        DataSnapshot screenshots = snapshot.child("snapScreenshots");

        // a missing type is read as plain text (1)
        int typeValue = type != null ? (int)type.longValue() : 1;
        switch (typeValue) {
            case 1:
                this.attachment = null;
                break;
            case 2:
            case 3:
                this.attachment = new MediaAttachment(attachments, typeValue);
                break;
            case 4:
                this.attachment = new LocationAttachment(attachments);
                break;
            case 6:
            case 7:
                String fileId = infoSnapshot.child("fileID").getValue(String.class);
                // Types 6 and 7 also take the fileID and the view and screenshot children, checked
                // against ownerId.
                this.attachment = new VotableMedia(typeValue, fileId, views, screenshots, ownerId);
                break;
            case 8:
                Long subTypeValue = infoSnapshot.child("subType").getValue(Long.class);
                // A missing subType falls back to 0.
                int subType = subTypeValue != null ? (int)subTypeValue.longValue(): 0;
                this.attachment = new SystemAttachment(userName, snapId, subType);
                break;
            // Unknown types, such as 5, carry no attachment, so getType reports them as 1 unless a
            // poll is present.
            default:
                this.attachment = null;
                break;
        }

        // The poll is built from this message's text and key, and only when the poll child exists.
        this.poll = pollSnapshot.exists() ? new Poll(text, key, ownerId, pollSnapshot) : null;
        this.uuid = infoSnapshot.child("uuid").getValue(String.class);
    }

    public long getCreatedAtMillis() {
        // A missing date counts as 0, so such messages sort after all dated ones under compareTo.
        return createdDate != null ? createdDate.getTime() : 0;
    }

    public int getType() {
        // A poll wins over any attachment, so a snap with both reports 99. Example: no poll and no
        // attachment gives 1, the same value the snapshot constructor treats as plain text.
        return poll != null ? 99 : (attachment == null ? 1 : attachment.getType());
    }

    public String getAttachmentUrl() {
        MediaAttachment attachment = getAttachment(MediaAttachment.class);
        return attachment == null ? null : attachment.getUrl();
    }

    public String getUserProfileUrl() {
        return userProfileUrl;
    }

    public double getLatitude() {
        LocationAttachment attachment = getAttachment(LocationAttachment.class);
        // Without a location attachment both coordinates read as 0.
        return attachment == null ? 0d : attachment.getLatitude();
    }

    public double getLongitude() {
        LocationAttachment attachment = getAttachment(LocationAttachment.class);
        return attachment == null ? 0d : attachment.getLongitude();
    }

    public String getKey() {
        return key;
    }

    public <T extends Attachment> T getAttachment(Class<T> clz) {
        // Returns null both when there is no attachment and when the attachment is another class,
        // so callers can look up an attachment by class without casting.
        return attachment != null && clz.isInstance(attachment) ? clz.cast(attachment) : null;
    }

    public Poll getPoll() {
        return poll;
    }

    public boolean isOwn() {
        return own;
    }

    public boolean isLiked() {
        return liked;
    }

    public String getText() {
        return text;
    }

    public String getUserId() {
        return userId;
    }

    public String getUserName() {
        return userName;
    }

    public Date getCreatedDate() {
        return createdDate;
    }

    public int getLikeCount() {
        return likedBy == null ? 0 : likedBy.size();
    }

    public String getChannelId() {
        return channelId;
    }

    public String getSnapId() {
        return snapId;
    }

    public String getHashtag() {
        return "#" + snapId;
    }

    public String getUuid() {
        return uuid;
    }

    public boolean isVisible() {
        return visible;
    }

    public Long getCreatedAtTime() {
        // Unlike getCreatedAtMillis, a missing date yields null here instead of 0.
        return createdDate != null ? createdDate.getTime() : null;
    }

    /**
     * Builds the database map for this message, writing the uuid argument and not the uuid field.
     * createdAt is the Firebase server timestamp placeholder, which the server replaces with its
     * own time on write.
     */
    public Map<String, Object> toMap(String uuid) {
        Map<String, Object> map = new ArrayMap<>();
        Map<String, Object> info = new ArrayMap<>();
        info.put("createdAt", ServerValue.TIMESTAMP);
        info.put("userId", userId);
        info.put("userName", userName);
        info.put("userProfileURL", userProfileUrl);
        info.put("type", getType());
        info.put("text", text);
        info.put("uuid", uuid);
        
        // The attachment writes its own keys into attachmentMap. With no attachment, an empty map
        // is still stored under attachments.
        ArrayMap<String, Object> attachmentMap = new ArrayMap<>();
        if (attachment != null) {
            attachment.toMap(attachmentMap);
            // Votable media also adds a fixed duration of 10 and stores its media URL as fileID,
            // the same key the snapshot constructor reads back.
            if (attachment instanceof VotableMedia) {
                info.put("duration", 10L);
                info.put("fileID", ((VotableMedia)attachment).getMediaUrl());
            }
        }
        // The poll goes beside info at the top level, where the snapshot constructor looks for it.
        if (poll != null) {
            map.put("poll", poll.toMap());
        }
        info.put("attachments", attachmentMap);
        map.put("info", info);
        return map;
    }

    @Override
    public String toString() {
        return key + "-" + text;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Snap snap = (Snap) o;

        // snapId is null on the local copy of a message being sent. Likes, own, liked and visible
        // take no part in equality.
        if (snapId != null ? !snapId.equals(snap.snapId) : snap.snapId != null) return false;
        if (key != null ? !key.equals(snap.key) : snap.key != null) return false;
        if (text != null ? !text.equals(snap.text) : snap.text != null) return false;
        if (userId != null ? !userId.equals(snap.userId) : snap.userId != null) return false;
        if (userName != null ? !userName.equals(snap.userName) : snap.userName != null) return false;
        if (createdDate != null ? !createdDate.equals(snap.createdDate) : snap.createdDate != null) return false;
        if (userProfileUrl != null ? !userProfileUrl.equals(snap.userProfileUrl) : snap.userProfileUrl != null)
            return false;
        if (poll != null ? !poll.equals(snap.poll) : snap.poll != null) return false;
        return !(attachment != null ? !attachment.equals(snap.attachment) : snap.attachment != null);

    }

    @Override
    public int hashCode() {
        // Hashes only key, which equals also compares, so equal snaps always share a hash.
        return key != null ? key.hashCode() : 0;
    }

    @Override
    public int compareTo(Snap another) {
        return compareByCreatedAt(another);
    }

    public int compareByCreatedAt(Snap that) {
        long thisTime = this.getCreatedAtMillis();
        long thatTime = that.getCreatedAtMillis();
        // Example: createdAt 2000 against 1000 returns -1, so newer messages sort first.
        return thisTime > thatTime ? -1 : (thisTime == thatTime ? 0 : 1);
    }
}
