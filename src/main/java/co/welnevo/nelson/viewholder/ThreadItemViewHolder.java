/*
 * Shows one thread as a swipeable row with a title, emoji, relative last-update time and a set of
 * action buttons behind the swipe surface. The constructor forwards each button and the surface
 * tap to a ThreadItemListener. bindThread fills the text and registers the row with the swipe
 * manager, and applyState then picks which actions show for a JoinStatus. Both methods set the
 * mute and unmute buttons, so applyState has to run after bindThread for its choice to stand.
 */
package co.welnevo.nelson.viewholder;

import android.text.format.DateUtils;
import android.view.View;
import android.widget.TextView;

import co.welnevo.nelson.R;
import co.welnevo.nelson.adapter.JoinStatus;
import co.welnevo.nelson.model.data.Conversation;

import com.daimajia.swipe.SwipeLayout;

import java.util.Date;

public class ThreadItemViewHolder extends BaseViewHolder {
  private final TextView titleText;
  private final TextView emojiText;
  private final TextView updatedText;
  private final SwipeLayout swipeLayout;
  private final View deleteButton;
  private final View joinButton;
  private final View unjoinButton;
  private final View hideButton;
  private final View unhideButton;
  private final View muteButton;
  private final View unmuteButton;
  /**
   * Swipe manager supplied by the caller; bindThread registers this row's SwipeLayout with it
   * under the current adapter position.
   */
  private final com.daimajia.swipe.implments.SwipeItemRecyclerMangerImpl swipeManager;


  /**
   * Every callback receives getAdapterPosition() as its position argument. The callback fires on a tap of the
   * matching button, or of the swipe surface for onOpen.
   */
  public interface ThreadItemListener {
    void onOpen(int position);
    void onHide(int position);
    void onUnhide(int position);
    void onDelete(int position);
    void onJoin(int position);
    void onUnjoin(int position);
    void onMute(int position);
    void onUnmute(int position);
  }

  public ThreadItemViewHolder(View itemView,
                              final ThreadItemListener listener,
                              final com.daimajia.swipe.implments.SwipeItemRecyclerMangerImpl swipeManager) {
    super(itemView);

    titleText = (TextView) itemView.findViewById(R.id.thread_title);
    emojiText = (TextView) itemView.findViewById(R.id.emoji_view);
    updatedText = (TextView) itemView.findViewById(R.id.thread_last_updated);
    swipeLayout = (SwipeLayout) itemView.findViewById(R.id.swipe_layout);
    deleteButton = itemView.findViewById(R.id.action_delete);
    joinButton = itemView.findViewById(R.id.action_join);
    unjoinButton = itemView.findViewById(R.id.action_unjoin);
    hideButton = itemView.findViewById(R.id.action_hide);
    unhideButton = itemView.findViewById(R.id.action_unhide);
    muteButton = itemView.findViewById(R.id.action_mute);
    unmuteButton = itemView.findViewById(R.id.action_unmute);

    this.swipeManager = swipeManager;

    // Only the swipe surface opens the thread; taps on the revealed action buttons go to their own
    // callbacks.
    swipeLayout.getSurfaceView().setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // The position is read at tap time and can be RecyclerView.NO_POSITION (-1) while the
        // adapter has pending changes.
        listener.onOpen(getAdapterPosition());
      }
    });

    deleteButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        listener.onDelete(getAdapterPosition());
      }
    });
    joinButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {

        listener.onJoin(getAdapterPosition());
      }
    });
    unjoinButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        listener.onUnjoin(getAdapterPosition());
      }
    });
    hideButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {

        listener.onHide(getAdapterPosition());
      }
    });
    unhideButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {

        listener.onUnhide(getAdapterPosition());
      }
    });
    muteButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        listener.onMute(getAdapterPosition());
      }
    });
    unmuteButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        listener.onUnmute(getAdapterPosition());
      }
    });
  }

  public void bindThread(Conversation thread) {

    // Called on every bind with the current getAdapterPosition(), before any text is set.
    swipeManager.bindView(swipeLayout, getAdapterPosition());
    titleText.setText(thread.getHashtag());
    emojiText.setText(thread.getEmoji());

    Date lastUpdate = thread.getLastUpdated();
    // DateUtils gives a localized relative span with second resolution, which then fills
    // last_updated_n_ago. For example, an update 90 seconds ago becomes 1 minute ago in English.
    if (lastUpdate != null) {
      CharSequence formattedDate =
          DateUtils.getRelativeTimeSpanString(lastUpdate.getTime(),
              System.currentTimeMillis(),
              DateUtils.SECOND_IN_MILLIS);

      updatedText.setText(updatedText.getContext().getString(
          R.string.last_updated_n_ago, formattedDate));
    } else {

      // Cleared rather than left alone so a recycled row does not show another thread's time.
      updatedText.setText(null);
    }

    // When hasJoinTime is true, unmute shows and mute hides; when false, it is the reverse.
    if (thread.hasJoinTime()) {
      muteButton.setVisibility(View.GONE);
      unmuteButton.setVisibility(View.VISIBLE);
    } else {
      muteButton.setVisibility(View.VISIBLE);
      unmuteButton.setVisibility(View.GONE);
    }
  }

  public void applyState(JoinStatus status, Conversation conv) {
    // status must not be null, since switching on null throws NullPointerException. A status
    // without a case here leaves every button as it was.
    switch (status) {
      // NORMAL offers hide, then delete for the creator or unjoin for anyone else, plus mute or
      // unmute from hasJoinTime.
      case NORMAL:

        joinButton.setVisibility(View.GONE);
        unhideButton.setVisibility(View.GONE);
        hideButton.setVisibility(View.VISIBLE);
        if (conv.isCreator()) {

          deleteButton.setVisibility(View.VISIBLE);
          unjoinButton.setVisibility(View.GONE);
        } else {
          deleteButton.setVisibility(View.GONE);
          unjoinButton.setVisibility(View.VISIBLE);
        }
        if (conv.hasJoinTime()) {
          muteButton.setVisibility(View.GONE);

          unmuteButton.setVisibility(View.VISIBLE);
        } else {
          muteButton.setVisibility(View.VISIBLE);
          unmuteButton.setVisibility(View.GONE);
        }

        break;
      // UNJOINED leaves only the join button and hides all six others, including both mute
      // buttons.
      case UNJOINED:

        joinButton.setVisibility(View.VISIBLE);
        hideButton.setVisibility(View.GONE);
        unhideButton.setVisibility(View.GONE);
        unjoinButton.setVisibility(View.GONE);
        deleteButton.setVisibility(View.GONE);
        muteButton.setVisibility(View.GONE);
        unmuteButton.setVisibility(View.GONE);
        break;
      // HIDDEN matches NORMAL except that unhide replaces hide. For example, a non-creator
      // conversation with a join time shows unhide, unjoin and unmute, and hides join, hide,
      // delete and mute.
      case HIDDEN:

        joinButton.setVisibility(View.GONE);
        hideButton.setVisibility(View.GONE);
        unhideButton.setVisibility(View.VISIBLE);
        if (conv.isCreator()) {

          deleteButton.setVisibility(View.VISIBLE);
          unjoinButton.setVisibility(View.GONE);
        } else {
          deleteButton.setVisibility(View.GONE);
          unjoinButton.setVisibility(View.VISIBLE);
        }
        if (conv.hasJoinTime()) {
          muteButton.setVisibility(View.GONE);

          unmuteButton.setVisibility(View.VISIBLE);
        } else {
          muteButton.setVisibility(View.VISIBLE);
          unmuteButton.setVisibility(View.GONE);
        }

        break;
    }
  }

  @Override
  public void bind(Object object) {
    bindThread((Conversation)object);
  }
}
