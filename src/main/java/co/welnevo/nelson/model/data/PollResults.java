/*
 * Joins a poll message's votes with a member list to group voters by the option they picked. The
 * constructor scans the members for each vote and files a match under the vote's value; getVoters
 * looks that group up by an option's key.
 */
package co.welnevo.nelson.model.data;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import co.welnevo.nelson.model.Person;

public class PollResults {

    private final List<PollOption> options;
    private final int memberCount;
    private final Map<String, List<Person>> votersByOption;
    private final List<Person> members;
    private final Snap message;
    private final Poll poll;

    public PollResults(Snap message, List<Person> members, int memberCount) {
        this.message = message;
        this.members = members;
        this.memberCount = memberCount;
        poll = message.getPoll();
        // getOptions returns a new list, so options later added to or removed from the poll do not
        // change these totals.
        options = poll.getOptions();
        votersByOption = new HashMap<>();
        for (Map.Entry<String, String> vote : poll.getVotes().entrySet()) {
            for (Person user : members) {
                // A vote whose voter id matches no member is dropped, and the break stops at the
                // first matching member.
                if (user.getObjectId().equals(vote.getKey())) {
                    addVoter(user, vote.getValue());
                    break;
                }
            }
        }
    }

    private void addVoter(Person voter, String option) {
        List<Person> voters = votersByOption.get(option);
        if (voters == null) {
            voters = new ArrayList<>();
            votersByOption.put(option, voters);
        }
        voters.add(voter);
    }

    public Snap getMessage() {
        return message;
    }

    public Date getExpirationDate() {
        return message.getPoll().getExpirationDate();
    }

    /**
     * Returns null, not an empty list, for an option that no listed member chose.
     */
    public List<Person> getVoters(PollOption option) {
        return votersByOption.get(option.getKey());
    }

    public int getTotalVotes() {
        int sum = 0;
        for (PollOption opt : options) {
            sum += opt.getVoteCount();
        }
        return sum;
    }

    public int getMemberCount() {
        return memberCount;
    }

    @Override public String toString() {
        return message.toString() + members.toString();
    }
}
