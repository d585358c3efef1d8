/*
 * Sorted list of Group rows; a click passes the Group at that position to the GroupListener.
 */
package co.welnevo.nelson.adapter;

import android.view.View;

import co.welnevo.nelson.R;
import co.welnevo.nelson.viewholder.BaseViewHolder;
import co.welnevo.nelson.viewholder.GroupViewHolder;
import co.welnevo.nelson.model.data.Group;

public class GroupAdapter extends SortedListAdapter
    implements BaseViewHolder.ItemClickListener
{
  private final GroupListener listener;

  public GroupAdapter(GroupListener listener) {
    super(Group.class, R.layout.item_group);
    this.listener = listener;
    setHasStableIds(true);
  }

  @Override
  public GroupViewHolder onCreateHolder(View view) {
    return new GroupViewHolder(view, this);
  }

  @Override
  public long getItemId(int position) {
    // The id is the hash of the group id, so a row keeps its id when sorting moves it. The cast
    // requires every item to be a Group.
    return ((Group) get(position)).getGroupId().hashCode();
  }

  @Override
  public void onItemClick(int pos) {
    listener.onGroupSelected((Group) get(pos));
  }

  public interface GroupListener {
    void onGroupSelected(Group group);
  }
}
