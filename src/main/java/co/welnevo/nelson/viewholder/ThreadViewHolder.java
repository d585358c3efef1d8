/*
 * Shows one thread as a swipeable row with title, emoji, unread badge, last-update time and a
 * last-message preview, plus hide, join-or-unjoin and delete actions. bindThread fills the views
 * and records membership in joined. The single join button reads joined at tap time to choose
 * between onJoin and onUnjoin, and a tap on the swipe surface calls onOpen.
 */
package co.welnevo.nelson.viewholder;

import android.graphics.Typeface;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import co.welnevo.nelson.R;
import co.welnevo.nelson.model.data.Conversation;
import co.welnevo.nelson.util.MentionUtils;
import co.welnevo.nelson.util.TimestampFormatter;

import com.daimajia.swipe.SwipeLayout;

import java.util.Date;

public class ThreadViewHolder extends BaseViewHolder {
  private final TextView titleText;
  private final TextView emojiText;
  private final TextView updatedText;
  private final TextView lastMessageText;
  private final ImageView unreadBadge;
  private final View hideButton;
  private final TextView joinButton;
  private final View deleteButton;
  private final SwipeLayout swipeLayout;

  private final com.daimajia.swipe.implments.SwipeItemRecyclerMangerImpl swipeManager;

  /**
   * Membership from the last bindThread; it is false before the first bind, so an early tap calls
   * onJoin.
   */
  private boolean joined;


  public interface ThreadListener {
    void onOpen(int position);
    void onHide(int position);
    void onDelete(int position);
    void onUnjoin(int position);
    void onJoin(int position);
  }

  public ThreadViewHolder(View itemView,
                          com.daimajia.swipe.implments.SwipeItemRecyclerMangerImpl swipeManager,
                          final ThreadListener listener) {
    super(itemView);

    titleText = (TextView) itemView.findViewById(R.id.thread_title);
    emojiText = (TextView) itemView.findViewById(R.id.emoji_view);
    updatedText = (TextView) itemView.findViewById(R.id.thread_last_updated);
    lastMessageText = (TextView) itemView.findViewById(R.id.thread_last_message);
    unreadBadge = (ImageView) itemView.findViewById(R.id.unread_badge);
    hideButton = itemView.findViewById(R.id.action_hide);
    // The action_unjoin view serves for both join and unjoin; its text and callback follow joined.
    joinButton = (TextView) itemView.findViewById(R.id.action_unjoin);
    deleteButton = itemView.findViewById(R.id.action_delete);
    swipeLayout = (SwipeLayout) itemView.findViewById(R.id.swipe_layout);

    this.swipeManager = swipeManager;

    hideButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        listener.onHide(ThreadViewHolder.this.getAdapterPosition());
      }
    });

    joinButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {

        if (joined) {
          listener.onUnjoin(ThreadViewHolder.this.getAdapterPosition());
        } else {
          listener.onJoin(ThreadViewHolder.this.getAdapterPosition());
        }
      }
    });

    deleteButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        listener.onDelete(ThreadViewHolder.this.getAdapterPosition());
      }
    });

    swipeLayout.getSurfaceView().setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        listener.onOpen(ThreadViewHolder.this.getAdapterPosition());
      }
    });
  }

  public void bindThread(Conversation thread) {

    // Registers the row's SwipeLayout with the manager under the current position before the views
    // are filled.
    swipeManager.bindView(swipeLayout, getAdapterPosition());
    titleText.setText(thread.getHashtag());
    // Unread threads get a bold title and a visible badge. INVISIBLE rather than GONE keeps the
    // badge's space in the layout.
    titleText.setTypeface(null, thread.hasUnread() ? Typeface.BOLD : Typeface.NORMAL);

    int visibility = thread.hasUnread() ? View.VISIBLE : View.INVISIBLE;
    unreadBadge.setVisibility(visibility);
    emojiText.setText(thread.getEmoji());
    updatedText.setText(formatDate(thread.getLastUpdated()));

    SpannableStringBuilder lastMessage = MentionUtils.parseMentions(thread.getLastMessage());
    String lastMessageName = thread.getLastUpdaterName();
    // A non-empty updater name is added by inserting a colon and space, then the name, both at
    // position 0. For example, name X and message hi give X: hi.
    if (!TextUtils.isEmpty(lastMessageName)) {
      lastMessage.insert(0, ": ");
      lastMessage.insert(0, lastMessageName);
    }
    // The preview hides only when both the name and the parsed message are empty; a name alone
    // still shows, followed by a colon.
    if (TextUtils.isEmpty(lastMessage)) {
      lastMessageText.setVisibility(View.GONE);
    } else {
      lastMessageText.setVisibility(View.VISIBLE);
      lastMessageText.setText(lastMessage);
    }

    // The main thread gets neither delete nor join, the creator gets delete, and anyone else gets
    // the join button. The hide button is never changed here.
    if (thread.isMain()) {

      deleteButton.setVisibility(View.GONE);
      joinButton.setVisibility(View.GONE);
    } else if (thread.isCreator()) {

      joinButton.setVisibility(View.GONE);
      deleteButton.setVisibility(View.VISIBLE);
    } else {

      joinButton.setVisibility(View.VISIBLE);
      deleteButton.setVisibility(View.GONE);
    }

    joined = thread.isMember();
    if (joined) {
      joinButton.setText(R.string.unjoin_thread);
    } else {
      joinButton.setText(R.string.join_thread);
    }

    // hasJoinTime puts the volume-off icon at the title's right end. The else branch clears it so
    // reused rows lose it.
    if (thread.hasJoinTime()) {
      titleText.setCompoundDrawablesWithIntrinsicBounds(
          0, 0, R.drawable.ic_volume_off_black_24dp, 0);
    } else {
      titleText.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
    }
  }

  private static CharSequence formatDate(Date date) {
    return TimestampFormatter.getInstance().format(date);
  }

  @Override
  public void bind(Object object) {
    bindThread((Conversation)object);
  }
}
