/*
 * Lists SharedLocation entries in a support SortedList that keeps them ordered and forwards each
 * insert, remove, move and change to the matching RecyclerView notify call. Order comes from
 * comparator. Identity comes from the user id and content from equals, which SortedList uses to
 * tell an updated entry from a new one. setParticipants replaces the whole contents, and a click
 * is resolved to the entry at that position and handed to the ParticipantListener.
 */
package co.welnevo.nelson.adapter;

import android.support.v7.util.SortedList;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import co.welnevo.nelson.R;
import co.welnevo.nelson.viewholder.BaseViewHolder;
import co.welnevo.nelson.viewholder.LocationContactViewHolder;
import co.welnevo.nelson.model.data.SharedLocation;

import java.util.Comparator;
import java.util.List;

public class ParticipantAdapter extends RecyclerView.Adapter<LocationContactViewHolder>
    implements BaseViewHolder.ItemClickListener
{
  private final Comparator<SharedLocation> comparator
      = new Comparator<SharedLocation>()
  {
    @Override
    public int compare(SharedLocation lhs, SharedLocation rhs) {
      return compareLocations(lhs, rhs);
    }

    public int compareLocations(SharedLocation lhs, SharedLocation rhs) {
      // If either side opted in, entries sort by opt-in time ascending, even when only one side
      // did; for example, times 100 and 200 put the 100 entry first.
      if (lhs.isOptedIn() || rhs.isOptedIn()) {
        return Long.valueOf(lhs.getOptInTime())
                   .compareTo(rhs.getOptInTime());
      }
      else {
        // Only when neither side opted in are full names compared, with String.compareTo, which is
        // case-sensitive, so "Zoe" sorts before "adam".
        return lhs.getUser().getFullName()
                  .compareTo(rhs.getUser().getFullName());
      }
    }
  };

  private final ParticipantListener listener;
  private final SortedList<SharedLocation> sortedList;

  public ParticipantAdapter(ParticipantListener listener) {
    this.listener = listener;
    this.sortedList = new SortedList<SharedLocation>(SharedLocation.class,
        new SortedList.Callback<SharedLocation>()
    {
      @Override
      public int compare(SharedLocation lhs, SharedLocation rhs) {
        return compareItems(lhs, rhs);
      }

      public int compareItems(SharedLocation lhs, SharedLocation rhs) {
        return comparator.compare(lhs, rhs);
      }

      @Override
      public void onChanged(int start, int count) {
        // Each SortedList callback maps one-to-one onto the RecyclerView notification of the same
        // kind.
        ParticipantAdapter.this.notifyItemRangeChanged(start, count);
      }

      @Override
      public boolean areItemsTheSame(SharedLocation item1, SharedLocation item2) {
        return isSameUser(item1, item2);
      }

      public boolean isSameUser(SharedLocation lhs, SharedLocation rhs) {
        // Entries with equal user ids count as one item, so SortedList treats a second entry for
        // that user as an update, not an insert.
        return lhs.getUserId().equals(rhs.getUserId());
      }

      @Override
      public boolean areContentsTheSame(SharedLocation item1, SharedLocation item2) {
        return isSameLocation(item1, item2);
      }

      public boolean isSameLocation(SharedLocation lhs, SharedLocation rhs) {
        // When equals is false for the same user, SortedList reports a change and onChanged
        // refreshes that row.
        return lhs.equals(rhs);
      }

      @Override
      public void onInserted(int position, int count) {
        ParticipantAdapter.this.notifyItemRangeInserted(position, count);
      }

      @Override
      public void onRemoved(int start, int count) {
        ParticipantAdapter.this.notifyItemRangeRemoved(start, count);
      }

      @Override
      public void onMoved(int fromPosition, int toPosition) {
        ParticipantAdapter.this.notifyItemMoved(fromPosition, toPosition);
      }
    });
  }

  @Override
  public LocationContactViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    return createHolder(parent, viewType);
  }

  public LocationContactViewHolder createHolder(ViewGroup parent, int viewType) {
    View view = LayoutInflater.from(parent.getContext())
                              .inflate(R.layout.item_live_location_participant,
                                  parent, false);
    return new LocationContactViewHolder(view, this);
  }

  @Override
  public void onBindViewHolder(LocationContactViewHolder holder, int position) {
    bindHolder(holder, position);
  }

  public void bindHolder(LocationContactViewHolder holder, int position) {
    // Positions index straight into sortedList, whose order matches the rows already notified.
    holder.bindLocation(sortedList.get(position));
  }

  @Override
  public int getItemCount() {
    return sortedList.size();
  }

  @Override
  public void onItemClick(int position) {
    // The click position is resolved against the current sorted order.
    listener.onParticipantSelected(sortedList.get(position));
  }

  public void setParticipants(List<SharedLocation> participants) {
    // Every old row is reported as removed and then the new rows are inserted, so no row carries
    // over between calls.
    sortedList.clear();
    sortedList.addAll(participants);
  }

  public interface ParticipantListener {
    void onParticipantSelected(SharedLocation location);
  }
}
