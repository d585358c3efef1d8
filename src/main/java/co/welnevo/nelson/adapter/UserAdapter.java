/*
 * Sorted list of Person rows drawn with the layout id passed in, using a UserViewHolder that has
 * no click listener.
 */
package co.welnevo.nelson.adapter;

import android.view.View;

import co.welnevo.nelson.viewholder.UserViewHolder;
import co.welnevo.nelson.model.Person;

public class UserAdapter extends SortedListAdapter
{
  public UserAdapter(int layout) {
    super(Person.class, layout);
  }

  @Override
  public UserViewHolder onCreateHolder(View view) {
    return new UserViewHolder(view);
  }
}
