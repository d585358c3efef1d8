/*
 * Represents a group record read from a Firebase snapshot, together with a list of member
 * conversations supplied by the caller. The snapshot supplies the name, image URLs and a type
 * whose value "group" sets isGroup. The member list drives the member and unread counts and the
 * sort order. Sorting puts the group with the most recent member update first. Equality and
 * hashing rest on groupId alone.
 */
package co.welnevo.nelson.model.data;

import co.welnevo.nelson.R;

import com.google.firebase.database.DataSnapshot;

import java.util.Date;
import java.util.List;

public class Group implements Comparable<Group> {
    
    private final String groupId;

    private final String largeUrl;
    
    private final String thumbnailUrl;
    
    private final String name;
    
    private final boolean isGroup;
    
    private final List<Conversation> members;

    public Group(String groupId, DataSnapshot groupSnapshot, List<Conversation> members) {
        this.groupId = groupId;
        this.largeUrl = groupSnapshot.child("largeURL").getValue(String.class);
        this.thumbnailUrl = groupSnapshot.child("thumbnailURL").getValue(String.class);
        this.name = groupSnapshot.child("name").getValue(String.class);
        String type = groupSnapshot.child("type").getValue(String.class);
        // Any type other than exactly "group", including a missing one, counts as not a group.
        this.isGroup = type != null && type.equals("group");
        this.members = members;
    }
    
    public String getGroupId() {
        return groupId;
    }
    
    public String getLargeUrl() {
        return largeUrl;
    }

    public String getName() {
        return name;
    }

    public boolean isGroup() {
        return isGroup;
    }

    public List<Conversation> getMembers() {
        return members;
    }

    public int getMemberCount() {
        // A null member list counts as zero members.
        return members != null ? members.size() : 0;
    }
    
    public int getUnreadCount() {
        // Counts members whose conversation is not expired; a null list gives 0.
        int count = 0;
        if (members != null) {
            for (Conversation member: members) {
                if (!member.isExpired()) {
                    count++;
                }
            }
        }
        return count;
    }
    
    public int getPlaceholderDrawable() {
        return isGroup() ? R.drawable.img_groups_default : R.drawable.img_privat_default;
    }

    /**
     * Returns the newest lastUpdated time among the members in epoch millis, or 0 when no member
     * has one. The member list must be non-null here.
     */
    private long getLatestActivityTime() {
        long latestTime = 0;
        for (Conversation member: members) {
            Date lastUpdated = member.getLastUpdated();
            if (lastUpdated != null) {
                long time = lastUpdated.getTime();
                if (time > latestTime) {
                    latestTime = time;
                }
            }
        }
        return latestTime;
    }

    @Override
    public int compareTo(Group another) {
        return compareByActivity(another);
    }

    public int compareByActivity(Group that) {
        long thisTime = this.getLatestActivityTime();
        long thatTime = that.getLatestActivityTime();
        // Example: activity at 5000 against 3000 returns -1, so the more recent group sorts first.
        // Two groups with no dated members both get 0 and compare equal.
        return thisTime > thatTime ? -1 : (thisTime == thatTime ? 0 : 1);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        // Groups with matching ids are equal whatever their names or members; groupId must be
        // non-null.
        return this.getGroupId().equals(((Group) o).getGroupId());
    }

    @Override
    public int hashCode() {
        return groupId.hashCode();
    }
}
