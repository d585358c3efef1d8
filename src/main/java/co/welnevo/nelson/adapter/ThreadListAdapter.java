/*
 * Shows conversations in three titled sections, joined, hidden and unjoined, held in one
 * GroupedListModel keyed by Identifier objects built from the given title ids. Each setter closes
 * any open swipe rows and then replaces one section's items. The joined and hidden setters also
 * record their items in sets that statusOf reads at bind time to pick each row's JoinStatus. Row
 * types are 1 for an Identifier title row, 2 for a conversation and 3 for a String row, which gets
 * the empty-section layout. Swipe actions are resolved to the Conversation at that position and
 * forwarded to the ThreadActionListener.
 */
package co.welnevo.nelson.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import co.welnevo.nelson.R;
import co.welnevo.nelson.list.GroupedListModel;
import co.welnevo.nelson.list.GroupedModel;
import co.welnevo.nelson.viewholder.BaseViewHolder;
import co.welnevo.nelson.viewholder.EmptyViewHolder;
import co.welnevo.nelson.viewholder.ThreadItemViewHolder;
import co.welnevo.nelson.viewholder.ThreadItemViewHolder.ThreadItemListener;
import co.welnevo.nelson.viewholder.TitleViewHolder;
import co.welnevo.nelson.model.data.Conversation;
import co.welnevo.nelson.model.data.Identifier;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ThreadListAdapter extends SwipeListAdapter implements ThreadItemListener, com.daimajia.swipe.interfaces.SwipeAdapterInterface {

    /**
     * The superclass's swipe manager, seen through the library's type. It is shared with every
     * conversation holder and has all its rows closed whenever a section is replaced.
     */
    private final com.daimajia.swipe.implments.SwipeItemRecyclerMangerImpl swipeHelper
            = swipeManager;
    private final Identifier joinedSection;
    private final Identifier hiddenSection;
    private final Identifier unjoinedSection;
    private final GroupedModel dataSet;
    private final ThreadActionListener listener;
    /**
     * Used only by statusOf. Lookups go through Conversation's own equals and hashCode, so a row
     * matches an entry only when Conversation equality says so.
     */
    private final Set<Conversation> joinedItems;
    private final Set<Conversation> hiddenItems;

    public ThreadListAdapter(String joinedTitleId, String joinedTitle,
                             String hiddenTitleId, String hiddenTitle,
                             String unjoinedTitleId, String unjoinedTitle,
                             ThreadActionListener listener) {
        this.listener = listener;
        dataSet = new GroupedListModel();
        setDataSource(dataSet);

        joinedSection = new Identifier(joinedTitleId);
         hiddenSection = new Identifier(hiddenTitleId);
         unjoinedSection = new Identifier(unjoinedTitleId);

        dataSet.setGroupPlaceholder(joinedSection, joinedTitle);
        dataSet.setGroupPlaceholder(hiddenSection, hiddenTitle);
        dataSet.setGroupPlaceholder(unjoinedSection, unjoinedTitle);

        joinedItems = new HashSet<>();
        hiddenItems = new HashSet<>();
        // No stable ids: header and placeholder rows have none, the model reports a shrinking
        // section as changed rows, and a topic moving between sections shows in both for a moment.
    }

    public void setJoinedItems(List<Conversation> items) {
        // Any open swipe row is closed before the section changes under it.
        swipeHelper.closeAllItems();

        dataSet.setGroupItems(joinedSection, items);

        joinedItems.clear();
        joinedItems.addAll(items);
        // Rows of every section show actions by these sets, so all are bound again.
        notifyItemRangeChanged(0, getItemCount());
    }

    public void setHiddenItems(List<Conversation> items) {
        swipeHelper.closeAllItems();

        dataSet.setGroupItems(hiddenSection, items);

        hiddenItems.clear();
        hiddenItems.addAll(items);
        notifyItemRangeChanged(0, getItemCount());
    }

    /**
     * Unjoined items need no set, because statusOf falls through to UNJOINED for anything in
     * neither set.
     */
    public void setUnjoinedItems(List<Conversation> items) {
        swipeHelper.closeAllItems();

        dataSet.setGroupItems(unjoinedSection, items);
    }

    @Override
    protected BaseViewHolder createItemViewHolder(ViewGroup parent, int type) {
        BaseViewHolder holder;
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());

        switch (type) {
            case 1:
                View section = inflater.inflate(R.layout.item_polls_section, parent, false);
                holder = new TitleViewHolder(section);
                break;

            case 2:
                View thread = inflater.inflate(R.layout.item_thread, parent, false);
                holder = new ThreadItemViewHolder(thread, this, swipeHelper);
                break;

            case 3:
                View empty = inflater.inflate(R.layout.item_section_empty_view, parent, false);
                holder = new EmptyViewHolder(empty);
                break;

            default:
                throw new UnsupportedOperationException("Type is not supported: " + type);
        }

        return holder;
    }

    @Override
    public long getItemId(int position) {
        Object data = dataSet.get(position);

        // Conversation rows use the hash of their id, and other rows defer to the superclass.
        return data instanceof Conversation ?
                ((Conversation) data).getId().hashCode() : super.getItemId(position);
    }

    @Override
    public void bindViewHolder(BaseViewHolder holder, int position) {
        Object data = dataSet.get(position);
        holder.bind(data);

        // Only conversation rows get a state. The cast holds because a ThreadItemViewHolder is
        // only created for type 2, which only Conversation rows get.
        if (holder instanceof ThreadItemViewHolder) {
            ((ThreadItemViewHolder) holder).applyState(statusOf(data), (Conversation) data);
        }
    }

    private JoinStatus statusOf(Object data) {
        // Joined wins over hidden, so a conversation in both sets is NORMAL. Example: one in
        // neither set, such as an item given only to setUnjoinedItems, is UNJOINED.
        return joinedItems.contains(data) ? JoinStatus.NORMAL :
                hiddenItems.contains(data) ? JoinStatus.HIDDEN : JoinStatus.UNJOINED;
    }

    @Override
    public int getItemViewType(int position) {
        Object data = dataSet.get(position);

        // Identifier rows are section titles. Anything that is not an Identifier, Conversation or
        // String falls back to the superclass type.
        return data instanceof Identifier ? 1 :
                data instanceof Conversation ? 2 :
                        data instanceof String ? 3 : super.getItemViewType(position);
    }

    @Override
    public void onOpen(int position) {
        Conversation thread = threadAt(position);

        // Opening reaches the listener only when one is set and the conversation reports isMember.
        if (listener != null && thread != null
                && thread.isMember()) {
            listener.onOpenThread(thread);
        }
    }

    @Override
    public void onHide(int position) {
        Conversation thread = threadAt(position);

        // A position that lands on a title or placeholder row yields null, and the action is
        // dropped.
        if (thread != null) {
            listener.onHideThread(thread);
        }
    }

    @Override
    public void onUnhide(int position) {
        Conversation thread = threadAt(position);

        if (thread != null) {
            listener.onUnhideThread(thread);
        }
    }

    @Override
    public void onDelete(int position) {
        Conversation thread = threadAt(position);

        if (thread != null) {
            listener.onDeleteThread(thread);
        }
    }

    @Override
    public void onJoin(int position) {
        Conversation thread = threadAt(position);

        if (thread != null) {
            listener.onJoinThread(thread);
        }
    }

    @Override
    public void onUnjoin(int position) {
        Conversation thread = threadAt(position);

        if (thread != null) {
            listener.onUnjoinThread(thread);
        }
    }

    @Override
    public void onMute(int position) {
        Conversation thread = threadAt(position);

        if (thread != null) {
            listener.onMuteThread(thread);
        }
    }

    @Override
    public void onUnmute(int position) {
        Conversation thread = threadAt(position);

        if (thread != null) {
            listener.onUnmuteThread(thread);
        }
    }

    private Conversation threadAt(int position) {
        Object item = dataSet.get(position);
        // Returns null for title and placeholder rows so the swipe handlers above can skip them.
        return item instanceof Conversation ? (Conversation) item : null;
    }

    @Override
    public int getSwipeLayoutResourceId(int position) {
        // Every row uses the same swipe layout id.
        return R.id.swipe_layout;
    }

    public interface ThreadActionListener {
        void onOpenThread(Conversation thread);

        void onDeleteThread(Conversation thread);

        void onHideThread(Conversation thread);

        void onUnhideThread(Conversation thread);

        void onJoinThread(Conversation thread);

        void onUnjoinThread(Conversation thread);

        void onMuteThread(Conversation thread);

        void onUnmuteThread(Conversation thread);
    }
}
