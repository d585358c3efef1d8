/*
 * Shows groups as header rows, each optionally followed by its member conversations as thread
 * rows, all in one flat ArrayListModel. A SelectionTracker over that same list records which
 * groups are expanded: onCollapseToggle flips a group's state, and setThreads rebuilds the rows
 * from it. Holder callbacks arrive as adapter positions. findItem turns each position into a Group
 * or Conversation before the call reaches the ChatListener, and rows of the wrong type are
 * ignored. View types 1 (group) and 2 (conversation) tie getItemViewType to createItemViewHolder.
 */
package co.welnevo.nelson.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import co.welnevo.nelson.R;
import co.welnevo.nelson.callback.selection.SelectionTracker;
import co.welnevo.nelson.list.ArrayListModel;
import co.welnevo.nelson.viewholder.BaseViewHolder;
import co.welnevo.nelson.viewholder.ChatViewHolder;
import co.welnevo.nelson.viewholder.ThreadViewHolder;
import co.welnevo.nelson.model.data.Conversation;
import co.welnevo.nelson.model.data.Group;

/**
 * Flat list where each Group row may be followed by its member Conversation rows. Whether a group
 * is expanded is kept in expansionTracker, not in the data.
 */
public class ChatAdapter extends SwipeListAdapter
    implements ChatViewHolder.ChatActionListener,
    ThreadViewHolder.ThreadListener, com.daimajia.swipe.interfaces.SwipeAdapterInterface
{
  private final ChatListener listener;
  private final SelectionTracker expansionTracker;

  public ChatAdapter(ChatListener listener) {
    this.listener = listener;
    ArrayListModel items = new ArrayListModel();
    // The tracker is built over the same list passed to setDataSource and is then installed as the
    // decorator, so it works on the same rows the adapter shows.
    expansionTracker = new SelectionTracker(items, Conversation.class);
    setDataSource(items);
    setDecorators(expansionTracker);
    // Stable ids come from getItemId, which derives them from item content rather than position.
    setHasStableIds(true);
  }

  @Override
  public long getItemId(int pos) {
    Object item = dataSource.get(pos);
    if (item instanceof Conversation) {
      // The id is the hash of the chat id joined with the conversation id, so it moves with the
      // conversation when rows above it are added or removed.
      return (((Conversation) item).getChatId()
          + ((Conversation) item).getId()).hashCode();
    }
    else if (item instanceof Group) {
      return ((Group) item).getGroupId().hashCode();
    }
    // Rows that are neither type use the superclass id.
    return super.getItemId(pos);
  }

  @Override
  protected BaseViewHolder createItemViewHolder(ViewGroup root, int viewType) {
    View view;
    LayoutInflater inflater = LayoutInflater.from(root.getContext());
    // These view type values must match the ones returned by getItemViewType below.
    switch (viewType) {
      case 1:
        view = inflater.inflate(R.layout.item_chat_header, root, false);
        return new ChatViewHolder(view, this);
      case 2:
        view = inflater.inflate(R.layout.item_chat_thread, root, false);
        // Thread rows get swipeManager, the same one setThreads uses to close open swipe rows.
        return new ThreadViewHolder(view, swipeManager, this);
      default:
        throw new UnsupportedOperationException("Unknown view type: "
            + viewType);
    }
  }

  @Override
  public int getSwipeLayoutResourceId(int position) {
    return R.id.swipe_layout;
  }

  @Override
  public void onCollapseToggle(int pos) {
    Object item = dataSource.get(pos);
    if (item instanceof Group) {
      Group group = (Group) item;
      // An expanded group is deselected, and a collapsed one is selected together with its members
      // through selectWithChildren.
      if (expansionTracker.isSelected(item)) {
        expansionTracker.deselect(item);
      }
      else {
        expansionTracker.selectWithChildren(item, group.getMembers());
      }
    }
  }

  @Override
  public void onSettingsClick(int pos) {
    // findItem returns null when the row is not a Group, so a click on a thread row does nothing.
    Group group = findItem(Group.class, pos);
    if (group != null) {
      listener.onOpenGroupSettings(group);
    }
  }

  @Override
  public void onCreateThreadClick(int pos) {
    Group group = findItem(Group.class, pos);
    if (group != null) {
      listener.onCreateThread(group);
    }
  }

  @Override
  public void onChatClick(int pos) {
    Group group = findItem(Group.class, pos);
    if (group != null) {
      listener.onOpenGroup(group);
    }
  }

  @Override
  public void onOpen(int position) {
    Conversation conversation = findItem(Conversation.class, position);
    if (conversation != null) {
      listener.onOpenThread(conversation);
    }
  }

  @Override
  public void onHide(int position) {
    Conversation conversation = findItem(Conversation.class, position);
    if (conversation != null) {
      listener.onHideThread(conversation);
    }
  }

  /**
   * Same effect as onUnjoin: the conversation is reported through onDeleteThread.
   */
  @Override
  public void onDelete(int position) {
    onUnjoin(position);
  }

  @Override
  public void onJoin(int position) {
    Conversation conversation = findItem(Conversation.class, position);
    if (conversation != null) {
      listener.onDeleteThread(conversation);
    }
  }

  @Override
  public void onUnjoin(int position) {
    Conversation conversation = findItem(Conversation.class, position);
    if (conversation != null) {
      listener.onDeleteThread(conversation);
    }
  }

  @Override
  public int getItemViewType(int position) {
    Object item = dataSource.get(position);
    if (item instanceof Conversation) {
      return 2;
    }
    else if (item instanceof Group) {
      return 1;
    }
    else {
      // The list may only hold Group and Conversation objects; anything else fails here.
      throw new UnsupportedOperationException("Unknown item type: "
          + item.getClass().getName());
    }
  }

  public void setThreads(Group[] groups) {
    // Open swipe rows are closed before the rows under them are replaced.
    swipeManager.closeAllItems();
    dataSource.clear();
    if (groups != null) {
      for (Group group : groups) {
        dataSource.add(group);
        // Groups are shown expanded unless they were collapsed before
        if (!expansionTracker.isDeselected(group)) {
          dataSource.addAll(group.getMembers());
          // Recording the group as expanded here lets a later onCollapseToggle collapse it.
          expansionTracker.markSelected(group);
        }
      }
    }
    // This is a whole-list refresh, since every row was rebuilt.
    notifyDataSetChanged();
  }

  private <T> T findItem(Class<T> klass, int position) {
    Object item = dataSource.get(position);
    return klass.isInstance(item) ? klass.cast(item) : null;
  }

  public interface ChatListener {
    void onOpenGroup(Group group);

    void onOpenThread(Conversation convo);

    void onOpenGroupSettings(Group group);

    void onHideThread(Conversation convo);

    void onCreateThread(Group group);

    void onDeleteThread(Conversation convo);
  }
}
