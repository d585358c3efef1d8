/*
 * Shows one person in a shared-location list: an avatar from the user's profile thumbnail, the
 * full name, and a status saying whether that person is sharing a location. Row taps go to the
 * listener as item clicks with the adapter position.
 */
package co.welnevo.nelson.viewholder;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import co.welnevo.nelson.R;
import co.welnevo.nelson.model.Person;
import co.welnevo.nelson.model.data.SharedLocation;

import com.bumptech.glide.Glide;

public class LocationContactViewHolder extends BaseViewHolder {

    private final ImageView avatarImage;
    private final TextView nameView;
    private final TextView statusView;
    private final ItemClickListener listener;

    public LocationContactViewHolder(View itemView, final ItemClickListener listener) {
        super(itemView);
        avatarImage = (ImageView) itemView.findViewById(R.id.iv_loccontact_icon);
        nameView = (TextView) itemView.findViewById(R.id.tv_loccontact_name);
        statusView = (TextView) itemView.findViewById(R.id.tv_loccontact_status);

        this.listener = listener;
        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.onItemClick(getPosition());
            }
        });
    }

    @Override
    public void bind(Object object) {
        bindLocation((SharedLocation) object);
    }

    public void bindLocation(SharedLocation sharedLocation) {
        Context context = avatarImage.getContext();
        // getUser() is read without a null check, so every SharedLocation bound here needs a user.
        Person user = sharedLocation.getUser();
        Glide.with(context)
                .load(user.getProfileThumbnailUrl())
                .into(avatarImage);
        nameView.setText(user.getFullName());
        // isOptedIn() picks one of two string resources, and TextView.setText(int) resolves that
        // id to its text.
        statusView.setText(sharedLocation.isOptedIn() ? R.string.sharing_location : R.string.not_sharing_location);
    }
}
