/*
 * Sorted list of Comment items, each bound to an item_event row through an EventViewHolder that
 * has no click listener.
 */
package co.welnevo.nelson.adapter;

import android.view.View;

import co.welnevo.nelson.R;
import co.welnevo.nelson.viewholder.EventViewHolder;
import co.welnevo.nelson.model.data.Comment;

public class EventAdapter extends SortedListAdapter {

  public EventAdapter() {
    super(Comment.class, R.layout.item_event);
  }

  @Override
  public EventViewHolder onCreateHolder(View view) {
    return new EventViewHolder(view);
  }
}
