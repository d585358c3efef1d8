/*
 * Lists Person rows in the item_blocked_user layout, kept in order by SortedListAdapter through
 * Person's compareTo. It reuses FriendRequestViewHolder and registers itself as the holders'
 * action listener. onUserAction currently does nothing with those actions.
 */
package co.welnevo.nelson.adapter;

import android.view.View;

import co.welnevo.nelson.R;
import co.welnevo.nelson.viewholder.FriendRequestViewHolder;
import co.welnevo.nelson.model.Person;

public class BlockedUsersAdapter extends SortedListAdapter<FriendRequestViewHolder, Person>
        implements FriendRequestViewHolder.UserActionListener {

    private final OnBlockedUserListener listener;

    public BlockedUsersAdapter(OnBlockedUserListener listener) {
        // Person.class lets the SortedList create its backing array.
        super(Person.class, R.layout.item_blocked_user);
        this.listener = listener;
    }

    @Override
    public FriendRequestViewHolder onCreateHolder(View rootView) {
        return new FriendRequestViewHolder(rootView, this);
    }

    @Override
    public void onUserAction(View responder, int position) {

    }

    public interface OnBlockedUserListener {

    }
}
