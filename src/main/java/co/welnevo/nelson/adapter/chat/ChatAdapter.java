/*
 * Backs a chat list where each row in the shared dataSource is either a Snap message or a poll
 * child row (PollOption, Tag, PollLeader, Date or Identifier), and getItemViewType turns each row
 * into an int that both the ViewFactory and createItemViewHolder key on. Poll snaps of type 99 get
 * their child rows through showPollRows, which hands them to the SelectionTracker decorator.
 * insertAt and updateItem call it only after the snap is in the list, and updateItem and
 * deleteItem deselect a snap before replacing or removing it. View holders report taps as
 * positions; these are looked up in dataSource and forwarded to the ChatEventListener when one is
 * set. insertItem keeps a queue of visibly appended snaps that a later hidden snap removes, and
 * toggleHighlight keeps one selected snap that bindViewHolder marks on Selectable holders.
 */
package co.welnevo.nelson.adapter.chat;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import co.welnevo.nelson.R;
import co.welnevo.nelson.adapter.DecoratedAdapter;
import co.welnevo.nelson.adapter.callback.ValueListener;
import co.welnevo.nelson.list.ListModel;
import co.welnevo.nelson.callback.Selectable;
import co.welnevo.nelson.callback.selection.AbstractItemHandler;
import co.welnevo.nelson.callback.selection.DateHeaderHandler;
import co.welnevo.nelson.callback.selection.SelectionTracker;
import co.welnevo.nelson.viewholder.AnswerInputViewHolder;
import co.welnevo.nelson.viewholder.BaseViewHolder;
import co.welnevo.nelson.viewholder.ChatItemViewHolder;
import co.welnevo.nelson.viewholder.ChoiceViewHolder;
import co.welnevo.nelson.viewholder.ClickableTextViewHolder;
import co.welnevo.nelson.viewholder.ExpirationViewHolder;
import co.welnevo.nelson.viewholder.ImageMessageViewHolder;
import co.welnevo.nelson.viewholder.LocationMessageViewHolder;
import co.welnevo.nelson.viewholder.MessageBodyViewHolder;
import co.welnevo.nelson.viewholder.MessageViewHolder;
import co.welnevo.nelson.viewholder.ProgressItemViewHolder;
import co.welnevo.nelson.viewholder.ResultViewHolder;
import co.welnevo.nelson.viewholder.SnapViewHolder;
import co.welnevo.nelson.viewholder.TitleViewHolder;
import co.welnevo.nelson.model.data.Identifier;
import co.welnevo.nelson.model.data.PollLeader;
import co.welnevo.nelson.model.data.PollOption;
import co.welnevo.nelson.model.data.Snap;
import co.welnevo.nelson.model.data.Tag;
import co.welnevo.nelson.model.attachment.MediaAttachment;

import java.util.ArrayDeque;
import java.util.Date;
import java.util.Deque;
import java.util.Iterator;
import java.util.List;

public class ChatAdapter extends DecoratedAdapter
        implements MessageViewHolder.MessageActionListener, AnswerInputViewHolder.AnswerListener, ChoiceViewHolder.ChoiceListener {

    /**
     * Tracks the child rows added under poll snaps; it is built for the PollOption, Tag,
     * PollLeader and Date rows that showPollRows hands it.
     */
    private final SelectionTracker childRows;
    private final DateHeaderHandler dateHeaders;
    /**
     * Snaps appended by insertItem, oldest first. They are kept as snaps, not indexes, because
     * rows inserted or removed above them shift their positions.
     */
    private final Deque<Snap> appendedItems = new ArrayDeque<>();
    /**
     * Supplies each row view; the second constructor always uses DefaultViewFactory.
     */
    private final ViewFactory viewFactory;
    private final ChatEventListener listener;
    /**
     * Read once from resources and passed to every LocationMessageViewHolder.
     */
    private final String mapApiKey;
    /**
     * The highlighted snap, or null. bindViewHolder compares rows to it with equals, so any row
     * equal to it is shown as selected.
     */
    private Snap selectedItem;

    /**
     * Constructs a new adapter.
     *
     * @param context  The context
     * @param dataSource Default items for the adapter
     */
    public ChatAdapter(final Context context, final ListModel dataSource,
                       final ViewFactory viewFactory, final ChatEventListener listener) {
        super(dataSource);
        childRows = new SelectionTracker(dataSource, PollOption.class, Tag.class, PollLeader.class, Date.class);
        dateHeaders = new DateHeaderHandler(dataSource);
        this.viewFactory = viewFactory;
        this.listener = listener;
        mapApiKey = context.getString(R.string.map_api_key);
        // Both handlers are given to the superclass as decorators, the tracker first and the date
        // headers second.
        setDecorators(new AbstractItemHandler[]{childRows, dateHeaders});
    }

    /**
     * Constructs a new adapter.
     *
     * @param context  The context
     */
    public ChatAdapter(final Context context, final ChatEventListener listener) {
        // No list is passed to the superclass here, so both handlers take the dataSource field as
        // it stands after the implicit superclass constructor.
        childRows = new SelectionTracker(dataSource, PollOption.class, Tag.class, PollLeader.class, Date.class);
        dateHeaders = new DateHeaderHandler(dataSource);
        this.listener = listener;
        viewFactory = new DefaultViewFactory();
        mapApiKey = context.getString(R.string.map_api_key);
        setDecorators(new AbstractItemHandler[]{childRows, dateHeaders});
    }

    @Override
    protected BaseViewHolder createItemViewHolder(final ViewGroup parent, final int viewType) {
        final BaseViewHolder holder;
        // The view is made before the switch, so with either factory in this package an unknown
        // type such as -1 or a snap type 5 throws from the factory and never reaches the default
        // case below.
        final View view = viewFactory.createView(parent, viewType);
        switch (viewType) {
            case 0:
                holder = new ProgressItemViewHolder(view);
                break;

            // Each received type n and its sent form n + 1000 share one holder class; only the
            // layout chosen by the factory differs.
            case 1:
            case 1001:
                holder = new MessageBodyViewHolder(view, this);
                break;

            case 2:
            case 3:
            case 1002:
            case 1003:
                holder = new ImageMessageViewHolder(view, this);
                break;

            case 4:
            case 1004:
                holder = new LocationMessageViewHolder(view, mapApiKey, this);
                break;

            case 6:
            case 7:
            case 1006:
            case 1007:
                holder = new SnapViewHolder(view, this);
                break;

            case 8:
            case 1008:
                holder = new ClickableTextViewHolder(view, this);
                break;

            case 99:
            case 1099:
                holder = new ChatItemViewHolder(view, this);
                break;

            // getItemViewType yields only 200 and 202 for these rows, but 201 and 203 are accepted
            // here too.
            case 200:
            case 201:
                holder = new ChoiceViewHolder(view, this);
                break;

            case 202:
            case 203:
                holder = new AnswerInputViewHolder(view, this);
                break;

            case 204:
                holder = new ExpirationViewHolder(view);
                break;

            case 205:
                holder = new ResultViewHolder(view, this);
                break;

            case 207:
                holder = new TitleViewHolder(view);
                break;

            default:
                throw new UnsupportedOperationException("Unknown type: " + viewType);
        }
        return holder;
    }

    @Override
    public void bindViewHolder(final BaseViewHolder holder, final int position) {
        // The superclass binds first; then a Selectable holder is marked when its row equals
        // selectedItem, which is how the refreshes requested by toggleHighlight show up.
        super.bindViewHolder(holder, position);
        final Object item = dataSource.get(position);
        if (holder instanceof Selectable) {
            ((Selectable) holder).setSelected(item.equals(selectedItem));
        }
    }

    @Override
    public int getItemViewType(final int position) {
        final int viewType;
        final Object item = dataSource.get(position);
        if (item instanceof Snap) {
            final Snap snap = (Snap) item;
            final int type = snap.getType();
            // sent items use the received type offset by 1000
            final int typeOffset = (snap.isOwn() ? 1 : 0) * 1000;
            // For example, type 4 with isOwn() true gives 1004, the sent location view. With
            // isOwn() false it gives 4.
            viewType = type + typeOffset;
        } else if (item instanceof PollOption) {
            viewType = 200;
        } else if (item instanceof Tag) {
            viewType = 202;
        } else if (item instanceof PollLeader) {
            viewType = 205;
        } else if (item instanceof Date) {
            viewType = 204;
        } else if (item instanceof Identifier) {
            viewType = 207;
        } else {
            // A row of any other class gets -1, which neither factory accepts.
            viewType = -1;
        }
        return viewType;
    }

    /**
     * The cast is unchecked, so a position holding a poll child row throws ClassCastException.
     */
    public Snap getItem(final int position) {
        return ((Snap) dataSource.get(position));
    }

    /**
     * Visible snaps are appended and recorded. A hidden snap first removes every
     * recorded snap and then goes to the end. Returns the index the snap took.
     */
    public int insertItem(final Snap snap) {
        // Example: with 10 rows, two visible snaps return 10 and 11; a hidden snap then removes
        // both and, if nothing else changed, lands at and returns 10. appendItem does not call
        // showPollRows, so a visible poll snap gets no option rows here.
        final int result;
        if (snap.isVisible()) {
            result = dataSource.size();
            appendItem(snap);
        } else {
            removeAppendedItems();
            result = dataSource.size();
            insertAt(snap, result);
        }
        return result;
    }

    public void addItems(final Snap[] newItems) {
        if (newItems == null) {
            return;
        }
        // Going from the last element down while inserting at 0 keeps array order: [a, b, c] goes
        // in as c, then b, then a, leaving a, b, c above the old rows. Null entries are skipped by
        // insertAt.
        for (int i = newItems.length - 1; i >= 0; i--) {
            insertAt(newItems[i], 0);
        }
    }

    /**
     * Returns 1 if inserted and 0 for null. showPollRows needs the snap already in the list, because
     * it does nothing while indexOf is -1.
     */
    private int insertAt(final Snap snap, final int index) {
        final int result;
        if (snap != null) {
            dataSource.insert(index, snap);
            if (snap.getType() == 99) {
                showPollRows(snap, snap.getPoll().getOptions());
            }
            result = 1;
        } else {
            result = 0;
        }
        return result;
    }

    public void updateItem(final Snap snap) {
        // The row is found by its key: a changed poll (votes, options) no longer equals it.
        final int index = indexOfItemById(snap.getKey());
        // When the key is not found nothing is replaced, and the showPollRows call below then does
        // nothing unless an equal snap is already in the list.
        if (index != -1) {
            // The old snap's child rows are deselected while it still sits at index, before set
            // replaces it; showPollRows then builds them again for the new snap.
            childRows.deselect(dataSource.get(index));
            dataSource.set(index, snap);
        }

        if (snap.getType() == 99) {
            showPollRows(snap, snap.getPoll().getOptions());
        }
    }

    public void deleteItem(final Snap snap) {
        // Deselecting runs while the snap is still in the list, the same order updateItem uses.
        childRows.deselect(snap);
        dataSource.remove(snap);
    }

    public void toggleHighlight(final Snap snap) {
        // Example: with the selected snap at 3, a tap on row 5 refreshes rows 5 and 3 and selects
        // the new snap; a second tap on row 5 finds equal positions and clears the selection.
        final int prevPosition = (selectedItem != null) ? dataSource.indexOf(selectedItem) : -1;
        final int position = dataSource.indexOf(snap);
        if (position == prevPosition) {
            selectedItem = null;
            notifyItemChanged(position);
        } else {
            if (position != -1) {
                notifyItemChanged(position);
            }
            if (prevPosition != -1) {
                notifyItemChanged(prevPosition);
            }
            selectedItem = snap;
        }
    }

    @Override
    public void onItemClick(int position) {
        final Object item = dataSource.get(position);
        // With no listener set, taps are ignored.
        if (listener != null) {
            if (item instanceof Snap) {
                final Snap data = (Snap) item;
                // getType has no 1000 offset, so sent and received snaps share these cases.
                // accept below still runs for every snap.
                switch (data.getType()) {
                    case 3:
                        listener.onAttachmentSelected(data.getAttachment(MediaAttachment.class));
                        break;

                    case 6:
                    case 7:
                        listener.onItemPreview(data);
                        break;

                    case 8:
                        listener.onItemHighlighted(data);
                        break;

                    default:
                        // no-op
                        break;
                }
                listener.accept(data);

            } else if (item instanceof PollLeader) {
                final PollLeader data = (PollLeader) item;
                listener.onOpenPollDetails(data.getMessageId(), data.getId());
            }
        }
    }

    @Override
    public void onPollButtonClick(final int position) {
        final Object item = dataSource.get(position);
        // Goes to the listener's onItemSelected, not to this class's onItemSelected, which routes
        // to onDeletePoll or onItemUpdated instead.
        if (item instanceof Snap && listener != null) {
            listener.onItemSelected((Snap) item);
        }
    }

    @Override
    public void onLikeClick(final int position) {
        final Object item = dataSource.get(position);
        if (item instanceof Snap && listener != null) {

            // The like button reports checked as false every time; like or unlike by the snap's
            // state happens in onDoubleTap.
            listener.onItemChecked(false, (Snap) item);
        }
    }

    @Override
    public void onDoubleTap(int position) {
        final Object item = dataSource.get(position);
        if (item instanceof Snap && listener != null) {
            Snap data = (Snap) item;
            // isLiked() false leads to onLike and true leads to onUnlike.
            if (!data.isLiked()) {
                listener.onLike(data);
            } else {
                listener.onUnlike(data);
            }
        }
    }

    @Override
    public void onItemSelected(int position) {
        final Object item = dataSource.get(position);
        if (item instanceof Snap && listener != null) {
            Snap data = (Snap) item;
            // Snaps with a poll go to onDeletePoll, and all others go to onItemUpdated.
            if (data.getPoll() != null) {
                listener.onDeletePoll(data);
            } else {
                listener.onItemUpdated(data);
            }

        }
    }

    @Override
    public void onAnswerChanged(final String answer, final int position) {
        // A position of -1 is skipped. The typed text is stored on the Tag in the list, and
        // onAnswerSubmitted later reads it from there through toItem.
        if (position != -1) {
            final Object item = dataSource.get(position);
            if (item instanceof Tag) {
                ((Tag) item).setName(answer);
            }
        }
    }

    @Override
    public void onAnswerSubmitted(final int position) {
        final Object item = dataSource.get(position);
        if (item instanceof Tag && listener != null) {
            listener.onAddPollOption(((Tag) item).toItem());
        }
    }

    /**
     * Does nothing if the snap is not in the list. A closed poll gets its results and expiration
     * rows. An open poll gets its options, an answer Tag keyed by getKey(), and the expiration.
     */
    public void showPollRows(final Snap item, final List<PollOption> choices) {
        final int position = dataSource.indexOf(item);
        if (position != -1) {
            // Rows tracked for the snap are deselected first and then selected again from the
            // current poll, so each call follows isExpired as it is at that moment.
            childRows.deselect(item);
            if (item.getPoll().isExpired()) {
                // A closed poll passes the leader and expiration date as plain items; an open poll
                // passes its options as children plus the answer Tag and the date as items.
                childRows.selectWithItems(item, item.getPoll().getLeader(), item.getPoll().getExpirationDate());
            } else {
                childRows.selectWithChildrenAndItems(item, item.getPoll().getOptions(),
                        new Object[]{new Tag(item.getKey(), null), item.getPoll().getExpirationDate()});
            }
        }
    }

    /**
     * Linear scan from the top; the first matching Snap wins.
     */
    public int indexOfItemById(String id) {
        final int size = dataSource.size();
        for (int position = 0; position < size; position++) {
            final Object item = dataSource.get(position);
            // Only Snap rows are checked. A null id matches nothing, but a Snap whose getKey() is
            // null throws here.
            if (item instanceof Snap && ((Snap) item).getKey().equals(id)) {
                return position;
            }
        }
        return -1;
    }

    @Override
    public void onVoteButtonClick(final int position) {
        final Object item = dataSource.get(position);
        if (listener != null && item instanceof PollOption) {
            listener.onVote((PollOption) item);
        }
    }

    @Override
    public void onVoteCountClick(final int position) {
        final Object item = dataSource.get(position);
        if (listener != null && item instanceof PollOption) {
            PollOption data = (PollOption) item;
            // Option rows open details with their message id and key, where PollLeader rows pass
            // their id.
            listener.onOpenPollDetails(data.getMessageId(), data.getKey());
        }
    }

    public void replaceItem(final Snap snap) {
        // Unlike updateItem, the lookup is by equals, and poll child rows are left as they are.
        final int index = dataSource.indexOf(snap);
        if (index > -1) {
            dataSource.set(index, snap);
        }
    }

    private void appendItem(final Snap newItem) {
        dataSource.add(newItem);
        appendedItems.add(newItem);
    }

    private void removeAppendedItems() {
        // Each snap is removed where it is now; one already deleted is skipped.
        final Iterator<Snap> items = appendedItems.descendingIterator();
        while (items.hasNext()) {
            dataSource.remove(items.next());
        }
        // The hidden snap that triggers this is not recorded, so the next hidden snap removes only
        // the snaps appended after it.
        appendedItems.clear();
    }

    public void clearItems() {
        dataSource.clear();
    }

    /**
     * Each method is called from an adapter event. For example, onVote is called for
     * vote clicks and onAddPollOption for submitted Tag answers.
     */
    public interface ChatEventListener extends ValueListener<Snap> {
        void onAttachmentSelected(final MediaAttachment data);

        void onVote(final PollOption data);

        /**
         * Reached from onPollButtonClick only.
         */
        void onItemSelected(Snap data);

        /**
         * PollLeader rows pass their message id and id; PollOption rows pass their message id and
         * key.
         */
        void onOpenPollDetails(final String pollId, final String ownerId);

        /**
         * Called only from onLikeClick, with checked set to false.
         */
        void onItemChecked(final boolean checked, final Snap data);

        void onAddPollOption(final PollOption data);

        void onDeletePoll(final Snap data);

        void onItemUpdated(final Snap data);

        void onItemHighlighted(final Snap data);

        void onItemPreview(final Snap data);

        void onUnlike(final Snap data);

        void onLike(Snap data);
    }
}
