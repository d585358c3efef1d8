/*
 * Shows a person with name and photo, and routes the action buttons to one UserActionListener. The
 * listener gets the clicked View along with the adapter position, so it tells the actions apart by
 * the view. bindUser picks which buttons show: add and decline for a FriendRequest, the actions
 * menu button for any other Person.
 */
package co.welnevo.nelson.viewholder;

import android.content.Context;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import co.welnevo.nelson.R;
import co.welnevo.nelson.model.FriendRequest;
import co.welnevo.nelson.model.Person;

import com.bumptech.glide.Glide;

import de.hdodenhof.circleimageview.CircleImageView;

public class FriendRequestViewHolder extends BaseViewHolder {
  public interface UserActionListener {
    void onUserAction(View view, int position);
  }

  private ImageView profileImage;
  private TextView nameText;
  private ImageButton menuButton;
  private ImageButton addButton;
  private ImageButton declineButton;


  public FriendRequestViewHolder(View itemView, final UserActionListener listener) {
    super(itemView);

    // The profile view must be a CircleImageView in the layout, or this cast throws
    // ClassCastException.
    profileImage = (CircleImageView) itemView.findViewById(R.id.profile);
    nameText = (TextView) itemView.findViewById(R.id.name);
    menuButton = (ImageButton) itemView.findViewById(R.id.actions_menu);
    addButton = (ImageButton) itemView.findViewById(R.id.add_button);
    declineButton = (ImageButton) itemView.findViewById(R.id.decline_button);

    // The menu button may be absent from the layout, so it is wired only when found; the add and
    // decline buttons are required.
    if (menuButton != null) {
      menuButton.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          listener.onUserAction(v, getAdapterPosition());
        }
      });
    }

    addButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        listener.onUserAction(v, getAdapterPosition());
      }
    });

    declineButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        listener.onUserAction(v, getAdapterPosition());
      }
    });
  }

  public void bindUser(Person person) {
    Context context = profileImage.getContext();
    nameText.setText(person.getFullName());
    Glide.with(context)
        .load(person.getProfileLargeUrl())
        .into(profileImage);

    // Both branches set all three buttons because the holder is reused for requests and plain
    // people alike.
    if (person instanceof FriendRequest) {

      if (menuButton != null) {
        menuButton.setVisibility(View.GONE);
      }
      addButton.setVisibility(View.VISIBLE);
      declineButton.setVisibility(View.VISIBLE);
    } else {

      if (menuButton != null) {
        menuButton.setVisibility(View.VISIBLE);
      }
      addButton.setVisibility(View.GONE);
      declineButton.setVisibility(View.GONE);
    }
  }

  @Override
  public void bind(Object object) {
    bindUser((Person)object);
  }
}
