/*
 * Shows the leading option of a poll with its share of the votes, or a no-result line when there
 * is no leader. Row taps report item clicks by adapter position.
 */
package co.welnevo.nelson.viewholder;

import android.view.View;
import android.widget.TextView;

import co.welnevo.nelson.R;
import co.welnevo.nelson.model.data.PollLeader;

import java.util.Locale;

public class ResultViewHolder extends BaseViewHolder {

    private final TextView titleView;
    private final TextView voteCountView;

    public ResultViewHolder(View itemView, final ItemClickListener listener) {
        super(itemView);
        titleView = (TextView) itemView.findViewById(R.id.title);
        voteCountView = (TextView) itemView.findViewById(R.id.vote_count);

        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.onItemClick(getPosition());
            }
        });
    }

    @Override
    public void bind(Object object) {
        bindResult((PollLeader) object);
    }

    public void bindResult(PollLeader leader) {
        // hasLeader() picks the branch, and the title and counts are read only when it is true.
        if (leader.hasLeader()) {
            titleView.setText(leader.getTitle());
            // The leader's votes out of all votes, e.g. 2/3.
            voteCountView.setText(String.format(Locale.getDefault(), "%d/%d", leader.getVoteCount(), leader.getTotalVotes()));
        } else {
            titleView.setText(R.string.no_result);
            // Clears the count so a reused row does not keep a previous leader's numbers.
            voteCountView.setText(null);
        }
    }
}
