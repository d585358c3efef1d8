/*
 * Models a poll, either parsed from a Firebase snapshot with meta, options and votes children or
 * built locally from a title, expiry and option list. Parsing fills the votes map first, then
 * creates one PollOption per option child and hands each the current user's vote. getLeader
 * tallies option vote counts, and toMap reduces the poll to its expiration and option titles.
 */
package co.welnevo.nelson.model.data;

import android.support.v4.util.ArrayMap;

import com.google.firebase.database.DataSnapshot;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class Poll {

    private final String title;
    private final long expirationTime;
    private final List<PollOption> options;
    private final String creatorId;
    private final Date creationDate;
    private final Map<String, String> votes;

    /**
     * title is the message's text. messageId is only passed on to each option.
     */
    public Poll(String title, String messageId, String userId, DataSnapshot snapshot) {
        DataSnapshot metaSnapshot = snapshot.child("meta");
        DataSnapshot optionSnapshot = snapshot.child("options");
        DataSnapshot votesSnapshot = snapshot.child("votes");
        this.title = title;
        Long expiration = metaSnapshot.child("expiration").getValue(Long.class);
        // A missing expiration becomes 0, which isExpired treats as already past, unlike -1, which
        // never expires.
        expirationTime = expiration == null ? 0 : expiration;
        options = new ArrayList<>();
        // Votes must be filled before the options loop below, since each option receives the
        // current user's entry from this map.
        votes = new ArrayMap<>();
        for (DataSnapshot snap : votesSnapshot.getChildren()) {
            Object dataValue = snap.getValue();
            // Only String values are kept, keyed by each child's getKey().
            if (dataValue instanceof String) {
                votes.put(snap.getKey(), (String) dataValue);
            }
        }
        for (DataSnapshot option : optionSnapshot.getChildren()) {
            // votes.get(userId) is null when that user has no entry or their entry was not a
            // String.
            options.add(new PollOption(messageId, option, votes.get(userId)));
        }
        creatorId = metaSnapshot.child("creatorID").getValue(String.class);
        Long data = metaSnapshot.child("creationTimestamp").getValue(Long.class);
        // A missing creationTimestamp defaults to the parsing time, so getCreationTime is never 0
        // for a parsed poll.
        creationDate = data == null ? new Date() : new Date(data);
    }

    /**
     * Builds a poll with no votes, dated now; the given list is stored as is.
     */
    public Poll(String title, long expirationTime, List<PollOption> options, String creatorId) {
        this.title = title;
        this.expirationTime = expirationTime;
        this.options = options;
        this.creatorId = creatorId;
        creationDate = new Date();
        votes = new ArrayMap<>();
    }

    /**
     * Like the constructor above, but with an explicit creation time; 0 or less leaves the date
     * null, so getCreationTime returns 0.
     */
    public Poll(String title, long expirationTime, long creationTime, List<PollOption> options, String creatorId) {
        this.title = title;
        this.expirationTime = expirationTime;
        this.options = options;
        this.creatorId = creatorId;
        creationDate = creationTime > 0 ? new Date(creationTime) : null;
        votes = new ArrayMap<>();
    }

    /**
     * Returns a new list on each call, so callers can add or reorder without touching the poll,
     * though the PollOption objects are shared.
     */
    public List<PollOption> getOptions() {
        return new ArrayList<>(options);
    }

    public String getTitle() {
        return title;
    }

    public long getExpirationTime() {
        return expirationTime;
    }

    public long getCreationTime() {
        return creationDate != null ? creationDate.getTime() : 0;
    }

    /**
     * -1 marks a poll that never expires; any other value expires once the clock passes it, so 0
     * is always expired.
     */
    public boolean isExpired() {
        return expirationTime != -1L && System.currentTimeMillis() > expirationTime;
    }

    /**
     * Ties keep the earliest option in list order. Starting at -1 lets an all-zero poll still have
     * a leader. With no options the leader holds null. The leader also carries the votes of all
     * options.
     */
    public PollLeader getLeader() {
        int highestVotes = -1;
        int totalVotes = 0;
        PollOption leader = null;
        for (PollOption opt : options) {
            totalVotes += opt.getVoteCount();
            if (opt.getVoteCount() > highestVotes) {
                highestVotes = opt.getVoteCount();
                leader = opt;
            }
        }
        // Example: vote counts 3, 5, 5 make the second option the leader with 5 votes and a total
        // of 13.
        return new PollLeader(leader, totalVotes);
    }

    public Date getExpirationDate() {
        return new Date(expirationTime);
    }

    public Collection<String> getVoterIds() {
        return votes.keySet();
    }

    public Map<String, String> getVotes() {
        return votes;
    }

    public String getCreatorId() {
        return creatorId;
    }

    /**
     * Only expiration and option titles are included; the title, creator, creation time and votes
     * are left out.
     */
    public Map<String, Object> toMap() {
        Map<String, Object> map = new ArrayMap<>();
        List<String> poTitles = new ArrayList<>();
        for (PollOption option : options) {
            poTitles.add(option.getTitle());
        }
        map.put("expiration", expirationTime);
        map.put("options", poTitles);
        return map;
    }

    @Override public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        Poll poll = (Poll) o;

        if (expirationTime != poll.expirationTime) {
            return false;
        }
        if (title != null ? !title.equals(poll.title) : poll.title != null) {
            return false;
        }
        if (options != null ? !options.equals(poll.options) : poll.options != null) {
            return false;
        }
        if (creatorId != null ? !creatorId.equals(poll.creatorId) : poll.creatorId != null) {
            return false;
        }
        if (creationDate != null ? !creationDate.equals(poll.creationDate) : poll.creationDate != null) {
            return false;
        }
        return votes != null ? votes.equals(poll.votes) : poll.votes == null;

    }

    /**
     * Mixes every field that equals compares and folds the high and low halves of the long
     * expiration together, so equal polls hash equally.
     */
    @Override public int hashCode() {
        int result = title != null ? title.hashCode() : 0;
        result = 31 * result + (int) (expirationTime ^ (expirationTime >>> 32));
        result = 31 * result + (options != null ? options.hashCode() : 0);
        result = 31 * result + (creatorId != null ? creatorId.hashCode() : 0);
        result = 31 * result + (creationDate != null ? creationDate.hashCode() : 0);
        result = 31 * result + (votes != null ? votes.hashCode() : 0);
        return result;
    }
}
