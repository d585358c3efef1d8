/*
 * Shows a poll's summary: how many of its members have voted and when voting ends.
 */
package co.welnevo.nelson.viewholder;

import android.view.View;
import android.widget.TextView;

import co.welnevo.nelson.R;
import co.welnevo.nelson.model.data.PollResults;

import java.text.DateFormat;

public class PollSummaryViewHolder extends BaseViewHolder {

    /**
     * Shared by all instances; one formatter gives the time part and the other the date part of
     * the same expiration Date.
     */
    private static final DateFormat timeFormat = DateFormat.getTimeInstance();
    private static final DateFormat dateFormat = DateFormat.getDateInstance();

    private final TextView votesSummaryView;
    private final TextView expirationView;

    public PollSummaryViewHolder(View itemView) {
        super(itemView);
        votesSummaryView = (TextView) itemView.findViewById(R.id.votes_summary);
        expirationView = (TextView) itemView.findViewById(R.id.poll_expiration);
    }

    @Override
    public void bind(Object object) {
        bindSummary((PollResults) object);
    }

    public void bindSummary(PollResults results) {
        votesSummaryView.setText(votesSummaryView.getContext().getString(R.string.n_of_m_voted, results.getTotalVotes(), results.getMemberCount()));
        // The expiration Date is formatted twice, date first and time second, matching the order
        // of the template's arguments.
        expirationView.setText(expirationView.getContext().getString(R.string.voting_ends_date_at_time, dateFormat.format(results.getExpirationDate()), timeFormat.format(results.getExpirationDate())));
    }
}
