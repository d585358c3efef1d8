/*
 * Message row that adds a body text view on top of PollButtonViewHolder. bindMessage runs the
 * parent's binding first, then shows the message text after mention parsing.
 */
package co.welnevo.nelson.viewholder;

import android.view.View;

import co.welnevo.nelson.R;
import co.welnevo.nelson.model.data.Snap;
import co.welnevo.nelson.util.MentionUtils;
import co.welnevo.nelson.widget.TextViewDrawableSizeable;

public class MessageBodyViewHolder extends PollButtonViewHolder {
  private final TextViewDrawableSizeable bodyView;

  public MessageBodyViewHolder(View itemView, MessageViewHolder.MessageActionListener listener) {
    super(itemView, listener);

    // The body must be a TextViewDrawableSizeable in the layout for this cast to succeed.
    bodyView = (TextViewDrawableSizeable) itemView.findViewById(R.id.message_body);
  }

  @Override
  public void bindMessage(Snap message) {
    super.bindMessage(message);

    // The text goes through MentionUtils.parseMentions before it is shown.
    bodyView.setText(MentionUtils.parseMentions(message.getText()));
  }

  @Override
  public void bind(Object object) {
    bindMessage((Snap)object);
  }
}
