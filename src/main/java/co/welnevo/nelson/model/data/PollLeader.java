package co.welnevo.nelson.model.data;

/**
 * Wraps a possibly null option. When it is null, every getter returns null or 0 and hasLeader is
 * false.
 */
public class PollLeader {

    private final PollOption option;
    private final int totalVotes;

    public PollLeader(PollOption option, int totalVotes) {
        this.option = option;
        this.totalVotes = totalVotes;
    }

    /**
     * The message id comes from getMessageId, the id from getKey, and the title from getTitle.
     */
    public String getMessageId() {
        return this.option != null ? this.option.getMessageId() : null;
    }

    public String getId() {
        return this.option != null ? this.option.getKey() : null;
    }

    public String getTitle() {
        return this.option != null ? this.option.getTitle() : null;
    }

    public int getVoteCount() {
        return this.option != null ? this.option.getVoteCount() : 0;
    }

    /**
     * The votes of all options of the poll.
     */
    public int getTotalVotes() {
        return totalVotes;
    }

    public boolean hasLeader() {
        return this.option != null;
    }

}
