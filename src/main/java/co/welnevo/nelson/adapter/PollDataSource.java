/*
 * Lets poll option rows look up voters, expanded state and a progress value for a vote count.
 */
package co.welnevo.nelson.adapter;

import co.welnevo.nelson.model.Person;
import co.welnevo.nelson.model.data.PollOption;

import java.util.List;

public interface PollDataSource {
    List<Person> getVoters(PollOption option);

    boolean isExpanded(PollOption option);

    float getProgress(int value);
}
