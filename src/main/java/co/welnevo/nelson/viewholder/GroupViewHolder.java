/*
 * Shows one group row with its picture, name and a counter line, and reports taps on the row as
 * item clicks by adapter position.
 */
package co.welnevo.nelson.viewholder;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import co.welnevo.nelson.R;
import co.welnevo.nelson.model.data.Group;

import com.bumptech.glide.Glide;

public class GroupViewHolder extends BaseViewHolder {

    private final ImageView profileImage;
    private final TextView nameView;
    private final TextView counterView;

    public GroupViewHolder(View itemView, final ItemClickListener listener) {
        super(itemView);

        profileImage = (ImageView) itemView.findViewById(R.id.profile);
        nameView = (TextView) itemView.findViewById(R.id.name);
        counterView = (TextView) itemView.findViewById(R.id.counter);

        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.onItemClick(getPosition());
            }
        });
    }

    public void bindGroup(Group group) {
        // Loads the large picture URL decoded as a bitmap, showing the group's own placeholder
        // drawable while the load runs.
        Glide.with(profileImage.getContext())
                .load(group.getLargeUrl())
                .asBitmap()
                .placeholder(group.getPlaceholderDrawable())
                .into(profileImage);

        nameView.setText(group.getName());
        // The group_counter_template receives the unread count first and the member count second,
        // so the template's placeholders must keep that order.
        counterView.setText(counterView.getContext().getString(R.string.group_counter_template, group.getUnreadCount(), group.getMemberCount()));
    }

    @Override
    public void bind(Object object) {
        bindGroup((Group) object);
    }
}
