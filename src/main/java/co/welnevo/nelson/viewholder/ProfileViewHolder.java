/*
 * Shows a person's photo and full name, with an optional checkbox for selection. Taps take one of
 * two routes: an ItemClickListener given to the constructor, or a PositionListener given later
 * through setPositionListener. Both set the root view's single click listener, so whichever is set
 * last wins.
 */
package co.welnevo.nelson.viewholder;

import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import co.welnevo.nelson.R;
import co.welnevo.nelson.callback.Selectable;
import co.welnevo.nelson.model.Person;

import com.bumptech.glide.Glide;

public class ProfileViewHolder<T extends Person> extends BaseViewHolder
    implements Selectable {
  /**
   * Same object as itemView; kept so setPositionListener can replace the row's click listener.
   */
  private final View rootView;
  private final ImageView profileImage;
  private final TextView nameText;
  private final TextView nicknameText;
  /**
   * May be null when the layout has no checkbox; setSelected then does nothing.
   */
  private final CheckBox checkBox;


  public ProfileViewHolder(View itemView) {
    super(itemView);

    rootView = itemView;
    profileImage = (ImageView) itemView.findViewById(R.id.profile);
    nameText = (TextView) itemView.findViewById(R.id.name);
    nicknameText = (TextView) itemView.findViewById(R.id.user_nickname);
    checkBox = (CheckBox) itemView.findViewById(R.id.checkbox);
  }

  /**
   * Does the same view lookups as the one-argument constructor, and also passes getAdapterPosition() to the
   * listener as the position when the whole row is clicked.
   */
  public ProfileViewHolder(View itemView, final ItemClickListener listener) {
    super(itemView);

    rootView = itemView;
    profileImage = (ImageView) itemView.findViewById(R.id.profile);
    nameText = (TextView) itemView.findViewById(R.id.name);
    nicknameText = (TextView) itemView.findViewById(R.id.user_nickname);
    checkBox = (CheckBox) itemView.findViewById(R.id.checkbox);

    itemView.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        listener.onItemClick(ProfileViewHolder.this.getAdapterPosition());
      }
    });
  }

  public void bindProfile(T profile) {
    // R.drawable.profile shows until the profile image finishes loading.
    Glide.with(profileImage.getContext())
        .load(profile.getProfileLargeUrl())
        .placeholder(R.drawable.profile)
        .into(profileImage);

    nameText.setText(profile.getFullName());
  }

  @Override
  public void bind(Object object) {
    // T erases to Person, so this unchecked cast only checks for Person at runtime, and any Person
    // subtype passes here.
    bindProfile((T) object);
  }

  @Override
  public void setSelected(boolean selected) {
    if (checkBox != null) {
      checkBox.setChecked(selected);
    }
  }

  @Override
  public void setPositionListener(final PositionListener listener) {
      rootView.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          listener.onPositionChanged(ProfileViewHolder.this.getAdapterPosition());
        }
      });
  }
}
