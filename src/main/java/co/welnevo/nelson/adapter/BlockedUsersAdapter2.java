/*
 * Shows a list of friend requests, one row per request, with the sender's name, an avatar loaded
 * through Glide, and two buttons. The RecyclerView overrides only delegate to the public
 * createHolder and bindViewHolder, which inflate the row layout and fill a BlockedUserViewHolder.
 * Button clicks pass that row's request to the BlockedUserListener. removeUser drops a request
 * from the list the caller passed in and animates its row away.
 */
package co.welnevo.nelson.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import co.welnevo.nelson.R;
import co.welnevo.nelson.model.Person;
import co.welnevo.nelson.model.FriendRequest;

import com.bumptech.glide.Glide;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.List;

public class BlockedUsersAdapter2 extends RecyclerView.Adapter {
    private final Context context;
    private final BlockedUserListener listener;
    /**
     * The caller's list is stored as is, so removals made by removeUser also change the caller's
     * list. getItemCount treats a null list as empty.
     */
    private List<FriendRequest> blockedUsers;

    public BlockedUsersAdapter2(Context context, List<FriendRequest> blockedUsers,
                                BlockedUserListener listener) {
        this.context = context;
        this.blockedUsers = blockedUsers;
        this.listener = listener;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int type) {
        return createHolder(parent, type);
    }

    public BlockedUserViewHolder createHolder(ViewGroup parent, int type) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_blocked_user, parent, false);
        return new BlockedUserViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // This cast holds because createHolder is the only source of holders here, and it always
        // builds a BlockedUserViewHolder.
        bindViewHolder((BlockedUserViewHolder) holder, position);
    }

    public void bindViewHolder(BlockedUserViewHolder holder, int position) {
        // The request is final so the click listeners below capture the one bound to this
        // position. A recycled holder gets new listeners on each bind, which replace the old ones.
        final FriendRequest request = blockedUsers.get(position);
        Person user = request.getFromUser();

        holder.nameView.setText(user.getFullName());
        Glide.with(context).load(user.getProfileLargeUrl())
                .into(holder.avatarView);

        holder.declineButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With a null listener both buttons do nothing instead of failing.
                if (listener != null) {
                    listener.onDecline(request);
                }
            }
        });

        holder.addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onAccept(request);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return blockedUsers != null ? blockedUsers.size() : 0;
    }

    public void removeUser(FriendRequest request) {
        if (request == null || blockedUsers == null) {
            return;
        }

        // Only the first request that hasSameId matches is removed. With no match the list is
        // unchanged and no notification is sent.
        for (int i = 0; i < blockedUsers.size(); i++) {
            if (blockedUsers.get(i).hasSameId(request)) {
                blockedUsers.remove(i);
                notifyItemRemoved(i);
                return;
            }
        }
    }

    public interface BlockedUserListener {
        public void onAccept(FriendRequest request);
        public void onDecline(FriendRequest request);
    }

    public static class BlockedUserViewHolder extends RecyclerView.ViewHolder {
        private CircleImageView avatarView;
        private TextView nameView;
        private ImageButton addButton;
        private ImageButton declineButton;

        public BlockedUserViewHolder(View content) {
            super(content);

            nameView = (TextView) content.findViewById(R.id.name);
            avatarView = (CircleImageView) content.findViewById(R.id.profile);
            addButton = (ImageButton) content.findViewById(R.id.add_button);
            declineButton = (ImageButton) content.findViewById(R.id.decline_button);
        }
    }
}
