/*
 * Holds one comment read from a Firebase snapshot: its key, author name, profile image URL, text
 * and creation time. Every field is set once in the constructor and never changes. compareTo
 * orders comments by creation time, oldest first. A comment with no time counts as -1, so it sorts
 * before all dated ones.
 */
package co.welnevo.nelson.model.data;

import com.google.firebase.database.DataSnapshot;

import java.util.Date;

public class Comment implements Comparable<Comment> {

    private final String key;
    
    private final String username;
    
    private final Date timestamp;
    
    private final String profileImageUrl;
    
    private final String text;

    public Comment (DataSnapshot commentSnapshot) {
        this.key = commentSnapshot.getKey();
        this.username = commentSnapshot.child("username").getValue(String.class);
        this.profileImageUrl = commentSnapshot.child("userProfileImageURL").getValue(String.class);
        Long timestamp = commentSnapshot.child("timestamp").getValue(Long.class);
        // A missing timestamp leaves the date null instead of the epoch, and getTimestampMillis
        // then reports -1.
        this.timestamp = timestamp != null ? new Date(timestamp) : null;
        this.text = commentSnapshot.child("text").getValue(String.class);
    }

    public String getProfileImageUrl() {
        return profileImageUrl;
    }
    
    public Date getDate() {
        return timestamp;
    }
    
    public long getTimestampMillis() {
        return timestamp != null ? timestamp.getTime() : -1;
    }

    public String getText() {
        return text;
    }

    @Override
    public int compareTo(Comment another) {
        return compareByTimestamp(another);
    }

    public int compareByTimestamp(Comment that) {
        long thisTime = this.getTimestampMillis();
        long thatTime = that.getTimestampMillis();
        // Example: times 1000 and 2000 give -1 for the first comment, so an ascending sort puts it
        // first.
        return thisTime == thatTime ? 0 : (thisTime > thatTime ? 1 : -1);
    }
}
