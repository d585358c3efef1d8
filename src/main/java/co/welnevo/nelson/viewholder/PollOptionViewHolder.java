/*
 * Shows one poll option with its title, a progress circle, up to three voter avatars and a votes
 * line. The shared PollDataSource supplies the progress value, the voter list and whether the
 * option is expanded. An option it marks as expanded renders in a different mode. Row taps report
 * item clicks by adapter position.
 */
package co.welnevo.nelson.viewholder;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import co.welnevo.nelson.R;
import co.welnevo.nelson.adapter.PollDataSource;
import co.welnevo.nelson.model.Person;
import co.welnevo.nelson.model.data.PollOption;
import co.welnevo.nelson.widget.ProgressCircleView;

import com.bumptech.glide.Glide;

import java.util.List;

public class PollOptionViewHolder extends BaseViewHolder {

    private final TextView titleView;
    private final TextView votesView;
    private final ImageView[] voterImages;
    private final ProgressCircleView progressView;
    private final TextView viewVotesButton;
    private final PollDataSource voteResolver;

    public interface PollOptionListener {
        void onItemClick(int position);
    }

    public PollOptionViewHolder(View itemView, PollDataSource voteResolver, final PollOptionListener listener) {
        super(itemView);
        titleView = (TextView) itemView.findViewById(R.id.poll_option_title);
        votesView = (TextView) itemView.findViewById(R.id.poll_option_votes);
        progressView = (ProgressCircleView) itemView.findViewById(R.id.poll_votes_percentage);
        viewVotesButton = (TextView) itemView.findViewById(R.id.poll_votes_view_btn);
        this.voteResolver = voteResolver;

        // Fixed at three slots; bindOption fills at most this many avatars and counts the
        // remaining voters as overflow.
        voterImages = new ImageView[3];
        voterImages[0] = (ImageView) itemView.findViewById(R.id.voter1);
        voterImages[1] = (ImageView) itemView.findViewById(R.id.voter2);
        voterImages[2] = (ImageView) itemView.findViewById(R.id.voter3);

        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.onItemClick(getPosition());
            }
        });
    }

    @Override
    public void bind(Object object) {
        bindOption((PollOption) object);
    }

    public void bindOption(PollOption pollOption) {
        titleView.setText(pollOption.getTitle());
        // Progress comes from the option's own vote count, while the texts below use the size of
        // the voter list, so the two can differ.
        progressView.setProgress(voteResolver.getProgress(pollOption.getVoteCount()));
        List<Person> voters = voteResolver.getVoters(pollOption);
        int voteCount = voters != null ? voters.size() : 0;
        Context context = titleView.getContext();
        if (voteCount > 0) {
            viewVotesButton.setVisibility(View.VISIBLE);
        } else {
            // INVISIBLE keeps the button's space in the row.
            viewVotesButton.setVisibility(View.INVISIBLE);
        }
        if (voteResolver.isExpanded(pollOption)) {
            for (ImageView imageView : voterImages) {
                // Expanded mode hides every avatar, and the plural votes string receives the voter
                // count as both its quantity and its argument.
                imageView.setVisibility(View.GONE);
            }
            votesView.setText(votesView.getContext().getResources().getQuantityString(R.plurals.votes, voteCount, voteCount));
            viewVotesButton.setText(R.string.view_less);
        } else {
            // Starts at the voter count and drops by one for each avatar shown; for example five
            // voters fill three avatars and leave 2, shown as "+2".
            int overflowCount = voteCount;
            for (int i = 0; i < voterImages.length; i++) {
                if (i < voteCount) {
                    // voters is non-null here, since i < voteCount needs voteCount > 0, which only
                    // a non-null list gives.
                    Person voter = voters.get(i);
                    voterImages[i].setVisibility(View.VISIBLE);
                    Glide.with(context)
                            .load(voter.getProfileLargeUrl())
                            .into(voterImages[i]);
                    overflowCount--;
                } else {
                    voterImages[i].setVisibility(View.GONE);
                }
            }

            if (overflowCount > 0) {
                votesView.setText("+" + overflowCount);
            } else if (voteCount == 0) {
                votesView.setText(R.string.no_votes_yet);
            } else {
                // One to three voters: all appear as avatars, so the text is cleared.
                votesView.setText(null);
            }
            viewVotesButton.setText(R.string.view_more);
        }
    }
}
