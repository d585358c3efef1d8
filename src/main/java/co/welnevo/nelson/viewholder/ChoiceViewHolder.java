/*
 * Binds one poll option row whose layout decides its behavior. A row with a radio button reports
 * taps as votes. A row without one can report taps as selections. A vote count view, when present,
 * reports its own taps. bindOption fills the title and, when those views exist, the checked state
 * and the count.
 */
package co.welnevo.nelson.viewholder;

import android.view.View;
import android.widget.RadioButton;
import android.widget.TextView;

import co.welnevo.nelson.R;
import co.welnevo.nelson.model.data.PollOption;

import java.util.Locale;

public class ChoiceViewHolder extends BaseViewHolder {

    private final TextView titleView;
    private final TextView voteCountView;
    private final RadioButton voteButton;

    public interface ChoiceListener {
        void onVoteCountClick(int position);
        void onVoteButtonClick(int position);
    }

    public ChoiceViewHolder(View itemView, final ChoiceListener listener) {
        super(itemView);
        titleView = (TextView) itemView.findViewById(R.id.title);
        voteCountView = (TextView) itemView.findViewById(R.id.vote_count);
        voteButton = (RadioButton) itemView.findViewById(R.id.vote_button);

        // The vote button's presence picks the row type, and the tap handler goes on the whole
        // row, so tapping anywhere in it votes.
        if (voteButton != null) {
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    listener.onVoteButtonClick(getPosition());
                }
            });
        } else if (listener instanceof ItemSelectionListener) {
            // Rows without a vote button (the options of a poll being made) are removed by a tap.
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ((ItemSelectionListener) listener).onItemSelected(getPosition());
                }
            });
        }
        // The count has its own click listener, so a tap on it is consumed there and goes to
        // onVoteCountClick instead of the row's handler.
        if (voteCountView != null) {
            voteCountView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    listener.onVoteCountClick(getPosition());
                }
            });
        }
    }

    @Override
    public void bind(Object object) {
        bindOption((PollOption) object);
    }

    public void bindOption(PollOption option) {
        titleView.setText(option.getTitle());
        if (voteButton != null) {
            voteButton.setChecked(option.isVoted());
        }
        if (voteCountView != null) {
            voteCountView.setVisibility(View.VISIBLE);
            // Formats with the default locale, so the digits follow the device's locale settings.
            voteCountView.setText(String.format(Locale.getDefault(), "%d", option.getVoteCount()));
        }
    }
}
