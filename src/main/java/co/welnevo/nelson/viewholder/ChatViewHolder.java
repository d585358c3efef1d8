/*
 * Shows one group row with image, name, members and a collapsible topics panel. Taps on the row
 * and on its settings, create-thread and collapse controls go to a ChatActionListener as
 * positions. bindChat stores the group and fills the views. setDeselected then switches the row
 * between collapsed and expanded using that stored group, so it must follow bindChat.
 */
package co.welnevo.nelson.viewholder;

import android.content.Context;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.StyleSpan;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import co.welnevo.nelson.R;
import co.welnevo.nelson.callback.DeselectionListener;
import co.welnevo.nelson.model.data.Conversation;
import co.welnevo.nelson.model.data.Group;

import com.bumptech.glide.Glide;

import java.util.Collections;
import java.util.List;

public class ChatViewHolder extends BaseViewHolder implements DeselectionListener {
  public interface ChatActionListener {
    void onCollapseToggle(int position);

    void onSettingsClick(int position);

    void onCreateThreadClick(int position);

    void onChatClick(int position);
  }

  private final ImageView chatImage;
  private final TextView titleText;
  private final TextView subtitleText;
  private final TextView topicsCountText;
  private final View settingsButton;
  private final View createThreadButton;
  private final View collapseButton;
  private final View collapseIndicator;
  private final View topicsPanel;
  private final View divider;

  /**
   * Set by bindChat; null until the first bind.
   */
  private Group chat;

  public ChatViewHolder(View itemView, final ChatActionListener listener) {
    super(itemView);

    chatImage = (ImageView) itemView.findViewById(R.id.chat_image);
    titleText = (TextView) itemView.findViewById(R.id.chat_title);
    subtitleText = (TextView) itemView.findViewById(R.id.chat_subtitle);
    topicsCountText = (TextView) itemView.findViewById(R.id.chat_topics_number);
    settingsButton = itemView.findViewById(R.id.chat_settings_button);
    createThreadButton = itemView.findViewById(R.id.create_thread_button);
    collapseButton = itemView.findViewById(R.id.collapse_button);
    collapseIndicator = itemView.findViewById(R.id.collapse_indicator);
    topicsPanel = itemView.findViewById(R.id.topics_panel);
    divider = itemView.findViewById(R.id.divider);

    itemView.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // The position is read at tap time and can be RecyclerView.NO_POSITION (-1) while the
        // adapter has pending changes.
        listener.onChatClick(getAdapterPosition());
      }
    });

    settingsButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        listener.onSettingsClick(getAdapterPosition());
      }
    });

    createThreadButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        listener.onCreateThreadClick(getAdapterPosition());
      }
    });

    collapseButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        listener.onCollapseToggle(getAdapterPosition());
      }
    });
  }

  public void bindChat(Group chat) {
    this.chat = chat;

    Context context = chatImage.getContext();
    // The group's placeholder shows until Glide finishes loading the large URL as a still bitmap.
    int drawableRes = chat.getPlaceholderDrawable();
    Glide.with(context)
        .load(chat.getLargeUrl())
        .asBitmap()
        .placeholder(drawableRes)
        .into(chatImage);

    titleText.setText(chat.getName());

    List<Conversation> topics = chat.getMembers();
    // Members are joined by their toString with a comma and space; a null list clears the
    // subtitle.
    subtitleText.setText(topics != null ? TextUtils.join(", ", topics) : null);
    // A null list counts as zero. The count picks the plural form and also fills its placeholder,
    // e.g. 3 members give the entry for 3 with 3 formatted in.
    int topicsCount = topics != null ? topics.size() : 0;
    topicsCountText.setText(context.getResources().getQuantityString(
        R.plurals.n_topics, topicsCount, topicsCount));
  }

  @Override
  public void bind(Object object) {
    bindChat((Group)object);
  }

  @Override
  public void setDeselected(boolean collapsed) {
    // Collapsed shows the topic list in the subtitle and hides the panel and count; expanded does
    // the reverse. Each branch sets every view it touches, so a recycled row keeps nothing from
    // the other state.
    if (collapsed) {

      List<Conversation> topics = chat.getMembers();
      // Sorts the returned list in place by Conversation's natural order, so the joined subtitle
      // follows that order.
      Collections.sort(topics);
      Spannable topicsStr = new SpannableString(TextUtils.join(", ", topics));
      for (Conversation topic : topics) {

        // Takes the first match of the hashtag in the joined text. Topics not found are skipped,
        // and only unread ones turn bold.
        int index = TextUtils.indexOf(topicsStr, topic.getHashtag());
        if (index >= 0 && topic.hasUnread()) {

          topicsStr.setSpan(new StyleSpan(Typeface.BOLD),
              index, index + topic.getHashtag().length(),
              Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        }
      }

      subtitleText.setText(topicsStr);
      collapseIndicator.setRotation(0);
      topicsPanel.setVisibility(View.GONE);
      subtitleText.setVisibility(View.VISIBLE);
      topicsCountText.setVisibility(View.GONE);
      divider.setVisibility(View.VISIBLE);
    } else {

      // The indicator turns 180 degrees relative to the collapsed state.
      collapseIndicator.setRotation(180);
      topicsPanel.setVisibility(View.VISIBLE);
      subtitleText.setVisibility(View.GONE);
      topicsCountText.setVisibility(View.VISIBLE);
      divider.setVisibility(View.INVISIBLE);
    }
  }
}
