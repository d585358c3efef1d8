/*
 * Sorted list of Person rows inflated from item_mention_option; clicking a row passes that Person
 * to the ValueListener.
 */
package co.welnevo.nelson.adapter;

import android.view.View;

import co.welnevo.nelson.R;
import co.welnevo.nelson.adapter.callback.ValueListener;
import co.welnevo.nelson.viewholder.BaseViewHolder;
import co.welnevo.nelson.viewholder.UserViewHolder;
import co.welnevo.nelson.model.Person;

public class MentionAdapter extends SortedListAdapter<UserViewHolder, Person>
    implements BaseViewHolder.ItemClickListener
{
  private final ValueListener<Person> listener;

  public MentionAdapter(ValueListener<Person> listener) {
    super(Person.class, R.layout.item_mention_option);
    this.listener = listener;
  }

  @Override
  public UserViewHolder onCreateHolder(View view) {
    return new UserViewHolder(view, this);
  }

  @Override
  public void onItemClick(int position) {
    // get returns a Person here because of the generic parameters given to SortedListAdapter.
    listener.accept(get(position));
  }
}
