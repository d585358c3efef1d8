/*
 * Sorted list of PollOption rows in a layout chosen by the caller, each wrapped in a
 * ChoiceViewHolder. Selecting a row hands the option at that position to the ValueCallback given
 * at construction. Clicks on the vote button or vote count are accepted but do nothing here.
 */
package co.welnevo.nelson.adapter;

import android.view.View;

import co.welnevo.nelson.adapter.callback.ValueCallback;
import co.welnevo.nelson.viewholder.BaseViewHolder;
import co.welnevo.nelson.viewholder.BaseViewHolder.ItemSelectionListener;
import co.welnevo.nelson.viewholder.ChoiceViewHolder;
import co.welnevo.nelson.viewholder.ChoiceViewHolder.ChoiceListener;
import co.welnevo.nelson.model.data.PollOption;

public class PollOptionAdapter extends SortedListAdapter<ChoiceViewHolder, PollOption> implements ItemSelectionListener, ChoiceListener {
    private final ValueCallback<PollOption> optionCallback;

    public PollOptionAdapter(int layout, ValueCallback<PollOption> optionCallback) {
        super(PollOption.class, layout);
        this.optionCallback = optionCallback;
    }

    @Override
    public ChoiceViewHolder onCreateHolder(View view) {
        return wrapView(view);
    }

    public ChoiceViewHolder wrapView(View view) {
        // The adapter passes itself as the holder's listener, which is how selection and vote
        // clicks reach the methods below.
        return new ChoiceViewHolder(view, this);
    }

    @Override
    public void onItemSelected(int position) {
        optionCallback.accept(get(position));
    }

    @Override
    public void onVoteButtonClick(int position) {}

    @Override
    public void onVoteCountClick(int position) {}
}
