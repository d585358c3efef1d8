/*
 * Shows one sticky-header list that merges pending friend requests and contacts. Adapter positions
 * 0 to friendRequests.size()-1 are requests; later positions index contacts after subtracting that
 * count. getHeaderId and bindHeader put all requests under one header and group contacts by the
 * upper-cased first letter of their full name. setContacts and setFriendRequests reconcile the
 * current lists with new ones in three steps: remove, insert, then reorder. Each step sends item
 * notifications with the offset applied, and a full refresh follows. Row taps, the popup menu, and
 * accept or decline buttons are routed to a ContactsListener that may be null.
 */
package co.welnevo.nelson.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;

import co.welnevo.nelson.R;
import co.welnevo.nelson.model.FriendRequest;
import co.welnevo.nelson.model.User;

import com.bumptech.glide.Glide;

import java.util.ArrayList;
import java.util.List;

public class ContactsAdapter extends RecyclerView.Adapter implements com.timehop.stickyheadersrecyclerview.StickyRecyclerHeadersAdapter {

    private final ContactsListener listener;

    /**
     * setContacts only adds contacts with a non-empty full name, which the header code relies on
     * when it calls charAt(0).
     */
    private List<User> contacts = new ArrayList<>();
    private List<FriendRequest> friendRequests = new ArrayList<>();
    private Context context;

    public ContactsAdapter(Context context, ContactsListener listener) {
        this.context = context;
        this.listener = listener;
    }

    @Override
    public RecyclerView.ViewHolder onCreateHeaderViewHolder(ViewGroup parent) {
        return createHeaderViewHolder(parent);
    }

    @Override
    public void onBindHeaderViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindHeader((HeaderViewHolder) holder, position);
    }

    public class ContactViewHolder extends RecyclerView.ViewHolder {
        private ImageView profileImage;
        private TextView nameText;
        private ImageButton menuButton;
        private ImageButton addButton;
        private ImageButton declineButton;

        /**
         * URL last loaded into this holder; it lets a rebind skip Glide when the image has not
         * changed.
         */
        private String profileUrl;

        public ContactViewHolder(View itemView) {
            super(itemView);
            profileImage = (ImageView) itemView.findViewById(R.id.profile);
            nameText = (TextView) itemView.findViewById(R.id.name);
            menuButton = (ImageButton) itemView.findViewById(R.id.actions_menu);
            addButton = (ImageButton) itemView.findViewById(R.id.add_button);
            declineButton = (ImageButton) itemView.findViewById(R.id.decline_button);
        }
    }

    public ContactViewHolder createContactViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(context).inflate(R.layout.contact_item, parent, false);
        return new ContactViewHolder(itemView);
    }

    @Override
    public long getHeaderId(int position) {
        long sectionId;
        // Every request shares header id 1, so all requests appear under one header.
        if (position < friendRequests.size()) {
            sectionId = 1;
        } else {
            // Example: with 2 requests, position 3 maps to contacts.get(1). A name "anna" gives
            // 'A', so the header id is 65. All contacts starting with A share that id and
            // therefore share one header.
            User contact = contacts.get(position - friendRequests.size());
            sectionId = contacts == null ? -1 : contact.getFullName().toUpperCase().charAt(0);
        }
        return sectionId;
    }

    public class HeaderViewHolder extends RecyclerView.ViewHolder {
        private TextView titleText;

        public HeaderViewHolder(View itemView) {
            super(itemView);
            titleText = (TextView) itemView.findViewById(R.id.title);
        }
    }

    public HeaderViewHolder createHeaderViewHolder(ViewGroup parent) {
        View itemView = LayoutInflater.from(context).inflate(R.layout.contact_header, parent, false);
        return new HeaderViewHolder(itemView);
    }

    /**
     * Must follow the same grouping as getHeaderId: requests get the friend_requests title, and contacts get
     * their upper-cased initial.
     */
    public void bindHeader(HeaderViewHolder holder, int position) {
        if (position < friendRequests.size()) {
            holder.titleText.setText(R.string.friend_requests);
        } else {
            User contact = contacts.get(position - friendRequests.size());
            holder.titleText.setText(String.valueOf(contact.getFullName().toUpperCase().charAt(0)));
        }
    }

    @Override
    public int getItemCount() {
        // Both lists are always non-null here, because the fields start as empty lists.
        return contacts.size() + friendRequests.size();
    }

    @Override
    public ContactViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // There is only one row type; request rows and contact rows use the same layout and differ
        // only in which views bindContact shows.
        return createContactViewHolder(parent, viewType);
    }


    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindContact((ContactViewHolder) holder, position);
    }

    public void bindContact(ContactViewHolder holder, int position) {
        // A request row takes its displayed user from the request's sender. A contact row takes
        // the user directly from contacts.
        FriendRequest friendRequest = null;
        if (position < friendRequests.size()) {
            friendRequest = friendRequests.get(position);
        }
        User contact = null;
        if (position >= friendRequests.size()) {
            contact = contacts.get(position - friendRequests.size());
        } else if (friendRequest != null) {
            contact = friendRequest.getFromUser();
        }

        if (contact != null) {
            String name = contact.getFullName();
            holder.nameText.setText(name);

            // Glide is called only when the URL differs from the one cached on the holder.
            if (holder.profileUrl == null || !holder.profileUrl.equals(contact.getProfileLargeUrl())) {
                Glide.with(context)
                        .load(contact.getProfileLargeUrl())
                        .into(holder.profileImage);
                holder.profileUrl = contact.getProfileLargeUrl();
            }

            // Contact row. Holders are recycled between request rows and contact rows, so every
            // click handler and visibility is set again on each bind.
            if (friendRequest == null) {
                final User clickedUser = contact;
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (listener != null) {
                            listener.onContactClicked(clickedUser);
                        }

                    }
                });
                holder.menuButton.setVisibility(View.VISIBLE);
                holder.menuButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        showContactMenu(view, clickedUser);
                    }
                });
                // The menu icon is tinted with the dark text color on every contact bind.
                int textColor = context.getResources().getColor(R.color.dark_text_color);
                holder.menuButton.setColorFilter(textColor);
                holder.addButton.setVisibility(View.GONE);
                holder.declineButton.setVisibility(View.GONE);
            } else {
                // The row's click is cleared so a recycled contact holder does not keep opening
                // the old contact.
                holder.itemView.setOnClickListener(null);
                holder.menuButton.setVisibility(View.GONE);
                holder.addButton.setVisibility(View.VISIBLE);
                final FriendRequest clickedRequest = friendRequest;
                holder.addButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (listener != null) {
                            listener.onFriendRequestAction(clickedRequest, true);
                        }

                    }
                });
                holder.declineButton.setVisibility(View.VISIBLE);
                holder.declineButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (listener != null) {
                            listener.onFriendRequestAction(clickedRequest, false);
                        }
                    }
                });
            }
        } else {
            // Reached when a request has no sender user. Resetting profileUrl makes the next bind
            // reload the image.
            holder.nameText.setText("");
            holder.profileUrl = null;
            holder.menuButton.setVisibility(View.GONE);
            holder.profileImage.setImageBitmap(null);
        }
    }

    private void showContactMenu(View anchor, final User user) {
        PopupMenu popup = new PopupMenu(context, anchor);
        popup.inflate(R.menu.menu_contact);
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // Returns false with no listener, so the menu click is reported as not handled.
                return listener != null && listener.onContactAction(user, item.getItemId());
            }
        });
        popup.show();
    }

    private User removeContact(int position) {
        User contact = contacts.remove(position);
        // Contacts follow the requests, so their adapter position is offset by the number of
        // requests.
        notifyItemRemoved(friendRequests.size() + position);
        return contact;
    }

    private void insertContact(int position, User contact) {
        contacts.add(position, contact);
        notifyItemInserted(friendRequests.size() + position);
    }

    private void moveContact(int fromPosition, int toPosition) {
        User contact = contacts.remove(fromPosition);
        contacts.add(toPosition, contact);
        notifyItemMoved(friendRequests.size() + fromPosition, friendRequests.size() + toPosition);
    }

    public void setContacts(List<User> contacts) {
        // Contacts with a null or empty full name are dropped, because the header code takes the
        // first character of the name.
        List<User> sortedContacts = new ArrayList<>();
        for (User contact : contacts) {
            if (contact.getFullName() != null && contact.getFullName().length() > 0) {
                sortedContacts.add(contact);
            }
        }

        // The steps must run in this order. Example: current [A,B,C], new [C,D,A]. Removal gives
        // [A,C]. Insertion puts D at 1, giving [A,D,C]. Reorder, going down from the end, moves A
        // from 0 to 2, giving [D,C,A], and then D from 0 to 1, giving [C,D,A].
        removeMissingContacts(sortedContacts);
        insertNewContacts(sortedContacts);
        reorderContacts(sortedContacts);

        // After the per-item notifications, a full refresh rebinds every row and header as well.
        notifyDataSetChanged();
    }

    private void removeMissingContacts(List<User> contacts) {
        // Iterates backwards so a removal does not shift the indexes still to be checked.
        for (int i = this.contacts.size() - 1; i >= 0; i--) {
            User contact = this.contacts.get(i);
            if (!contacts.contains(contact)) {
                removeContact(i);
            }
        }
    }

    private void insertNewContacts(List<User> contacts) {
        int length = contacts.size();
        for (int i = 0; i < length; i++) {
            User contact = contacts.get(i);
            // Membership and positions depend on User.equals. After removal, inserting at i puts
            // each new contact where the new list has it.
            if (!this.contacts.contains(contact)) {
                insertContact(i, contact);
            }
        }
    }

    private void reorderContacts(List<User> contacts) {
        for (int i = this.contacts.size() - 1; i >= 0; i--) {
            // Indexes the new list with the current list's size, so the new list must not be
            // shorter. That holds after the two earlier steps when the new list has no duplicates.
            User contact = contacts.get(i);
            int fromPosition = this.contacts.indexOf(contact);
            if (fromPosition >= 0 && fromPosition != i) {
                moveContact(fromPosition, i);
            }
        }
    }

    private FriendRequest removeRequest(int position) {
        FriendRequest request = friendRequests.remove(position);
        // Requests come first, so their list index is already the adapter position and needs no
        // offset.
        notifyItemRemoved(position);
        return request;
    }

    private void insertRequest(int position, FriendRequest request) {
        friendRequests.add(position, request);
        notifyItemInserted(position);
    }

    private void moveRequest(int fromPosition, int toPosition) {
        FriendRequest request = friendRequests.remove(fromPosition);
        friendRequests.add(toPosition, request);
        notifyItemMoved(fromPosition, toPosition);
    }

    public void setFriendRequests(List<FriendRequest> requests) {
        // Uses the same remove, insert, reorder reconciliation as setContacts, with the same
        // ordering example, but without filtering by name.
        removeMissingRequests(requests);
        insertNewRequests(requests);
        reorderRequests(requests);
        notifyDataSetChanged();
    }

    private void removeMissingRequests(List<FriendRequest> requests) {
        for (int i = this.friendRequests.size() - 1; i >= 0; i--) {
            FriendRequest request = this.friendRequests.get(i);
            if (!requests.contains(request)) {
                removeRequest(i);
            }
        }
    }

    private void insertNewRequests(List<FriendRequest> requests) {
        int length = requests.size();
        for (int i = 0; i < length; i++) {
            FriendRequest request = requests.get(i);
            if (!this.friendRequests.contains(request)) {
                insertRequest(i, request);
            }
        }
    }

    private void reorderRequests(List<FriendRequest> requests) {
        for (int i = this.friendRequests.size() - 1; i >= 0; i--) {
            FriendRequest request = requests.get(i);
            int fromPosition = this.friendRequests.indexOf(request);
            if (fromPosition >= 0 && fromPosition != i) {
                moveRequest(fromPosition, i);
            }
        }
    }

    public interface ContactsListener {
        void onContactClicked(User candidate);
        /**
         * Returns whether the menu item was handled; the result is passed back as the popup menu's
         * click result.
         */
        boolean onContactAction(User contact, int menuCode);
        boolean onFriendRequestAction(FriendRequest request, boolean accepted);
    }
}
