/*
 * Fixes ProfileViewHolder's type to Person. The two constructors forward unchanged, with or
 * without a row click listener.
 */
package co.welnevo.nelson.viewholder;

import android.view.View;

import co.welnevo.nelson.model.Person;

public class UserViewHolder extends ProfileViewHolder<Person> {

  public UserViewHolder(View itemView) {
    super(itemView);
  }

  public UserViewHolder(View itemView, ItemClickListener listener) {
    super(itemView, listener);
  }
}
