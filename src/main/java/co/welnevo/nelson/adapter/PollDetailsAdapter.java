/*
 * Shows one poll's results as a flat list: the poll's message as a header, one row per option, and
 * the results object as a footer. setPoll builds that list and must run before any click or
 * progress call, since those read the stored poll. Clicking an option row toggles it. Expanding
 * inserts that option's voters as Person rows right after it, and collapsing removes the run of
 * Person rows that follows. Option holders get this adapter as their click listener and data
 * source, and expandedSections is read both by the toggle and by isExpanded.
 */
package co.welnevo.nelson.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import co.welnevo.nelson.R;
import co.welnevo.nelson.viewholder.BaseViewHolder;
import co.welnevo.nelson.viewholder.PollOptionViewHolder;
import co.welnevo.nelson.viewholder.PollOptionViewHolder.PollOptionListener;
import co.welnevo.nelson.viewholder.PollQuestionViewHolder;
import co.welnevo.nelson.viewholder.PollSummaryViewHolder;
import co.welnevo.nelson.viewholder.ProfileViewHolder;
import co.welnevo.nelson.model.Person;
import co.welnevo.nelson.model.data.PollOption;
import co.welnevo.nelson.model.data.PollResults;
import co.welnevo.nelson.model.data.Snap;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class PollDetailsAdapter extends RecyclerView.Adapter implements PollOptionListener, PollDataSource {
    /**
     * Mixed row list. Each entry's class decides its view type, so only Snap, PollOption, Person
     * and PollResults entries can be shown.
     */
    private final List<Object> items = new ArrayList<>();
    /**
     * Options whose voter rows are currently in items. onItemClick reads this set to choose
     * between expanding and collapsing.
     */
    private final Set<PollOption> expandedSections = new HashSet<>();
    private PollResults poll;

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int type) {
        return createHolder(parent, type);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindViewHolder((BaseViewHolder) holder, position);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * The view type picks the layout in createHolder. Snap rows give 0 when isOwn() is true (sent
     * header layout) and 4 otherwise (received header layout). Any other class throws.
     */
    @Override
    public int getItemViewType(int position) {
        Object item = items.get(position);

        if (item instanceof Snap) {
            return ((Snap) item).isOwn() ? 0 : 4;
        } else if (item instanceof PollOption) {
            return 1;
        } else if (item instanceof Person) {
            return 2;
        } else if (item instanceof PollResults) {
            return 3;
        }

        throw new UnsupportedOperationException("Unsupported type: " + item.getClass().getSimpleName());
    }

    public BaseViewHolder createHolder(ViewGroup parent, int type) {
        BaseViewHolder holder;
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());

        switch (type) {
            case 0:
                View sentQuestion = inflater.inflate(R.layout.item_poll_details_header_sent, parent, false);
                holder = new PollQuestionViewHolder(sentQuestion);
                break;

            case 1:
                View option = inflater.inflate(R.layout.item_poll_details_option, parent, false);
                // The adapter serves as both the PollOptionListener and the PollDataSource for
                // this holder.
                holder = new PollOptionViewHolder(option, this, this);
                break;

            case 2:
                View member = inflater.inflate(R.layout.item_poll_details_option_voter, parent, false);
                holder = new ProfileViewHolder<>(member);
                break;

            case 3:
                View footer = inflater.inflate(R.layout.item_poll_details_footer, parent, false);
                holder = new PollSummaryViewHolder(footer);
                break;

            case 4:
                View receivedQuestion = inflater.inflate(R.layout.item_poll_details_header_received, parent, false);
                holder = new PollQuestionViewHolder(receivedQuestion);
                break;

            default:
                throw new UnsupportedOperationException("Unknown type: " + type);
        }

        return holder;
    }

    public void bindViewHolder(BaseViewHolder holder, int position) {
        holder.bind(items.get(position));
    }

    public void setPoll(PollResults poll) {
        this.poll = poll;

        // Example: a poll with three options gives five rows, with the header at 0, options at 1
        // to 3 and the footer at 4.
        items.clear();
        items.add(poll.getMessage());

        for (PollOption option: poll.getMessage().getPoll().getOptions()) {
            items.add(option);
        }

        items.add(poll);
        notifyDataSetChanged();
    }

    private void collapseSection(PollOption option, int index) {
        expandedSections.remove(option);

        // Removal starts right after the option row and stops at the first non-Person row, which
        // is the next option or the footer. Each removal shifts the next voter into the same
        // index, so the index is not advanced.
        index++;
        while (index < items.size() && items.get(index) instanceof Person) {
            items.remove(index);
            notifyItemRemoved(index);
        }
    }

    private void expandSection(PollOption option, int index) {
        List<Person> voters = poll.getVoters(option);

        // An option with null or empty voters is not marked expanded, so the next click tries to
        // expand it again.
        if (voters != null && voters.size() > 0) {
            // Example: an option at row 2 with three voters puts them at rows 3 to 5 and pushes
            // every later row down by three.
            items.addAll(index + 1, voters);
            notifyItemRangeInserted(index + 1, voters.size());
            expandedSections.add(option);
        }
    }

    @Override
    public float getProgress(int value) {
        // Gives the vote count as a percentage of the poll's total; for example, 3 of 12 votes
        // gives 25.0.
        return ((float) value / (float) poll.getTotalVotes()) * 100;
    }

    @Override
    public List<Person> getVoters(PollOption option) {
        return poll.getVoters(option);
    }

    @Override
    public boolean isExpanded(PollOption option) {
        return expandedSections.contains(option);
    }

    @Override
    public void onItemClick(int position) {
        Object item = items.get(position);

        // Clicks on header, voter or footer rows are ignored.
        if (item instanceof PollOption) {
            if (expandedSections.contains(item)) {
                collapseSection((PollOption) item, position);
            } else {
                expandSection((PollOption) item, position);
            }

            // The option row itself is rebound so it can redraw from isExpanded.
            notifyItemChanged(position);
        }
    }
}
