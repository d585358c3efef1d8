package co.welnevo.nelson.model.data;

import com.google.firebase.database.DataSnapshot;

/**
 * One answer in a poll. Ordering uses only index, while equals and hashCode use key, title and
 * messageId, so compareTo can return 0 for options that are not equal.
 */
public class PollOption implements Comparable<PollOption> {

    private final int index;

    private final String key;

    private final String title;

    private final String messageId;

    private final int voteCount;

    private final boolean voted;

    /**
     * Options built locally have no key and zero votes, and index sets their order.
     */
    public PollOption(int index, String title) {
        this.key = null;
        this.index = index;
        this.title = title;
        this.messageId = null;
        this.voteCount = 0;
        this.voted = false;
    }
    
    public PollOption(int index, String title, String messageId) {
        this.key = null;
        this.index = index;
        this.title = title;
        this.messageId = messageId;
        this.voteCount = 0;
        this.voted = false;
    }
    
    /**
     * Options read from a snapshot all get index -1, so they compare equal to each other. messageId
     * is the poll's message, and voted is true only when voteUserId equals this option's key.
     */
    public PollOption(String messageId, DataSnapshot snapshot, String voteUserId) {
        this.key = snapshot.getKey();
        this.index = -1;
        this.title = snapshot.child("title").getValue(String.class);
        Long voteCount = snapshot.child("voteCount").getValue(Long.class);
        // A missing voteCount reads as 0. Values beyond int range are truncated by intValue.
        this.voteCount = voteCount == null ? 0: voteCount.intValue();
        this.messageId = messageId;
        this.voted = voteUserId != null && key.equals(voteUserId);
    }

    public String getKey() {
        return key;
    }

    public String getTitle() {
        return title;
    }

    public String getMessageId() {
        return messageId;
    }

    public int getVoteCount() {
        return voteCount;
    }

    public boolean isVoted() {
        return voted;
    }

    public int getIndex() {
        return index;
    }

    @Override
    public int compareTo(PollOption another) {
        return compareByIndex(another);
    }

    public int compareByIndex(PollOption that) {
        return this.index < that.index ? -1 : (this.index == that.index ? 0 : 1);
    }

    @Override
    public String toString() {
        return title;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        PollOption that = (PollOption) o;

        if (key != null ? !key.equals(that.key) : that.key != null) return false;
        // title must be non-null here and in hashCode.
        if (!title.equals(that.title)) return false;
        return !(messageId != null ? !messageId.equals(that.messageId) : that.messageId != null);

    }

    @Override
    public int hashCode() {
        int result = key != null ? key.hashCode() : 0;
        result = 31 * result + title.hashCode();
        result = 31 * result + (messageId != null ? messageId.hashCode() : 0);
        return result;
    }
}
