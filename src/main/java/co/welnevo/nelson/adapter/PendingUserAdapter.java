/*
 * Sorted list of Participant rows in the pending-user layout, each view wrapped in a
 * ContactViewHolder. onCreateHolder only delegates to createContactViewHolder.
 */
package co.welnevo.nelson.adapter;

import android.view.View;

import co.welnevo.nelson.R;
import co.welnevo.nelson.viewholder.BaseViewHolder;
import co.welnevo.nelson.viewholder.ContactViewHolder;
import co.welnevo.nelson.model.data.Participant;

public class PendingUserAdapter extends SortedListAdapter {
    public PendingUserAdapter() {
        super(Participant.class, R.layout.item_pending_user);
    }

    @Override
    public BaseViewHolder onCreateHolder(View view) {
        return createContactViewHolder(view);
    }

    public ContactViewHolder createContactViewHolder(View view) {
        return new ContactViewHolder(view);
    }
}
