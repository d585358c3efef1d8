/*
 * Builds a read-only view of one chat circle, either from its ids alone or from a Firebase
 * snapshot of the circle read for one profile. The snapshot constructor takes circle-wide fields
 * from the info child and per-member data from members/<profileId>, and fills defaults where data
 * is missing. Conversations sort newest first by last update, hash by circle id, and are equal
 * only when every field matches.
 */
package co.welnevo.nelson.model.data;

import com.google.firebase.database.DataSnapshot;

import java.util.Date;

public class Conversation implements Comparable<Conversation> {

    private final String id;
    private final String title;
    private final String emoji;
    private final Date lastUpdated;
    private final String lastMessage;
    private final String lastUpdaterName;
    private final String lastUpdaterId;
    private final String lastUpdaterPhoto;
    private final Date expiration;
    private final int unreadCount;
    private final boolean main;
    private final boolean creator;
    private final boolean member;
    private final Long joinTime;
    private final String chatId;

    /**
     * Builds a conversation from ids alone: the title mirrors the id, every flag is false, the
     * unread count is 0 and all dates are null, so compareTo ranks it as time 0, after any dated
     * conversation.
     */
    public Conversation(String objectId, String chatId) {
        this.chatId = chatId;
        this.id = objectId;
        this.title = this.id;
        this.emoji = null;
        this.lastMessage = null;
        this.lastUpdaterName = null;
        this.lastUpdaterId = null;
        this.lastUpdaterPhoto = null;
        this.lastUpdated = null;
        this.expiration = null;
        this.unreadCount = 0;
        this.creator = false;
        this.main = false;
        this.member = false;
        this.joinTime = null;
    }

    /**
     * Member data and the creator check use profileId. chatId is only stored for equals and
     * getChatId.
     */
    public Conversation(DataSnapshot circle, String profileId, String chatId, Long joinTime) {
        this.chatId = chatId;
        this.joinTime = joinTime;
        // info holds the circle-wide fields and memberInfo is this profile's own entry; when that
        // entry is absent its exists() is false, which is what leaves member false below.
        DataSnapshot info = circle.child("info");
        DataSnapshot memberInfo = circle.child("members").child(profileId);
        DataSnapshot memberUnread = memberInfo.child("unreadCount");
        this.id = circle.getKey();
        this.title = info.child("displayName").getValue(String.class);
        this.emoji = info.child("emoji").getValue(String.class);
        this.lastMessage = info.child("lastMessage").getValue(String.class);
        this.lastUpdaterId = info.child("luID").getValue(String.class);
        this.lastUpdaterName = info.child("luDisplayName").getValue(String.class);
        this.lastUpdaterPhoto = info.child("luProfileURL").getValue(String.class);
        Long updatedAt = info.child("lastUpdated").getValue(Long.class);
        // A missing lastUpdated falls back to the time of parsing, so an undated circle sorts as
        // if just updated.
        this.lastUpdated = updatedAt == null ? new Date() : new Date(updatedAt);
        Long exp = info.child("expiration").getValue(Long.class);
        // Unlike lastUpdated, a missing expiration stays null, which isExpired reads as never
        // expiring.
        this.expiration = exp == null ? null : new Date(exp);
        // The count is read as a Long and narrowed to int; an absent entry counts as 0, so
        // hasUnread is false.
        this.unreadCount = memberUnread.exists() ? memberUnread.getValue(Long.class).intValue() : 0;
        Boolean mainFlag = info.child("isMain").getValue(Boolean.class);
        // An explicit isMain flag wins; without one, only a circle whose key is exactly "main" is
        // treated as main.
        this.main = mainFlag == null ? this.id.equals("main") : mainFlag;
        String creatorId = null;
        if (info.hasChild("creatorID")) {
            creatorId = info.child("creatorID").getValue(String.class);
        }
        // True only when creatorID is present and equals the viewing profile id; a null creatorID
        // never matches.
        this.creator = creatorId != null && creatorId.equals(profileId);
        this.member = memberInfo.exists();
    }

    public String getId() {
        return id;
    }

    /**
     * String concatenation turns a null title into "#null".
     */
    public String getHashtag() {
        return "#" + this.title;
    }

    public String getEmoji() {
        return emoji;
    }

    public Date getLastUpdated() {
        return lastUpdated;
    }

    private long lastUpdatedMillis() {
        return lastUpdated != null ? lastUpdated.getTime() : 0;
    }

    public String getLastMessage() {
        return lastMessage;
    }

    public String getLastUpdaterName() {
        return lastUpdaterName;
    }

    public boolean hasUnread() {
        return unreadCount > 0;
    }

    public boolean isMain() {
        return main;
    }

    public boolean isCreator() {
        return creator;
    }

    public boolean hasJoinTime() {
        return joinTime != null;
    }

    /**
     * Expires only once the stored time is strictly in the past; a null expiration never expires.
     */
    public boolean isExpired() {
        return expiration != null && expiration.getTime() < System.currentTimeMillis();
    }

    public boolean isMember() {
        return member;
    }

    public String getChatId() {
        return chatId;
    }

    /**
     * Sorts descending by last update: for times 200 and 100 the first returns -1 and is placed
     * first. Equal times, including two null dates read as 0, compare as 0 even when the ids
     * differ.
     */
    @Override public int compareTo(Conversation circle) {
        long thisTime = this.lastUpdatedMillis();
        long thatTime = circle.lastUpdatedMillis();
        return thisTime > thatTime ? -1 : thisTime == thatTime ? 0 : 1;
    }

    /**
     * Uses only the id, which agrees with equals because equal conversations share the id.
     */
    @Override public int hashCode() {
        return id.hashCode();
    }

    @Override public String toString() {
        return this.getHashtag();
    }

    @Override public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        // Primitives are compared first, then the two ids, then each nullable field with a
        // null-safe check, so two reads of the same circle differ as soon as any field changes.
        Conversation that = (Conversation) o;

        if (unreadCount != that.unreadCount) {
            return false;
        }
        if (creator != that.creator) {
            return false;
        }
        if (member != that.member) {
            return false;
        }
        // chatId and id must be non-null on this side.
        if (!chatId.equals(that.chatId)) {
            return false;
        }
        if (!id.equals(that.id)) {
            return false;
        }
        if (title != null ? !title.equals(that.title) : that.title != null) {
            return false;
        }
        if (emoji != null ? !emoji.equals(that.emoji) : that.emoji != null) {
            return false;
        }
        if (lastMessage != null ? !lastMessage.equals(that.lastMessage) : that.lastMessage != null) {
            return false;
        }
        if (lastUpdaterName != null ? !lastUpdaterName.equals(that.lastUpdaterName) : that.lastUpdaterName != null) {
            return false;
        }
        if (lastUpdaterId != null ? !lastUpdaterId.equals(that.lastUpdaterId) : that.lastUpdaterId != null) {
            return false;
        }
        if (lastUpdaterPhoto != null ? !lastUpdaterPhoto.equals(that.lastUpdaterPhoto) : that.lastUpdaterPhoto != null) {
            return false;
        }
        if (lastUpdated != null ? !lastUpdated.equals(that.lastUpdated) : that.lastUpdated != null) {
            return false;
        }
        if (expiration != null ? !expiration.equals(that.expiration) : that.expiration != null) {
            return false;
        }
        // Two null join times count as equal; one null and one set do not.
        return joinTime != null ? joinTime.equals(that.joinTime) : that.joinTime == null;

    }
}
