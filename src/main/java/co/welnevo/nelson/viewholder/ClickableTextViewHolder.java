/*
 * Binds a system-message row from the SystemAttachment of a Snap. The attachment's description
 * becomes the text, underlined only for topic events, and the row is hidden when there is no
 * description.
 */
package co.welnevo.nelson.viewholder;

import android.graphics.Paint;
import android.view.View;
import android.widget.TextView;

import co.welnevo.nelson.R;
import co.welnevo.nelson.model.attachment.SystemAttachment;
import co.welnevo.nelson.model.data.Snap;

/**
 * Single-line system message row; tapping anywhere passes getAdapterPosition() to the listener.
 */
public class ClickableTextViewHolder extends BaseViewHolder {
  private final TextView bodyText;


  public ClickableTextViewHolder(View itemView,
                            final ItemClickListener listener) {
    super(itemView);

    bodyText = (TextView) itemView.findViewById(R.id.text);
    itemView.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        listener.onItemClick(getAdapterPosition());
      }
    });
  }

  public void bindMessage(Snap message) {
    SystemAttachment attachment = message.getAttachment(SystemAttachment.class);

    CharSequence text = attachment.getDescription(bodyText.getContext());
    // A null description hides the text view. Otherwise the view is made visible again, since an
    // earlier bind of this recycled row may have hidden it.
    if (text != null) {
      bodyText.setText(text);
      bodyText.setVisibility(View.VISIBLE);
      if (attachment.isTopicEvent()) {
        bodyText.setPaintFlags(bodyText.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
      } else {

        // Clearing the underline bit is needed because paint flags persist on a reused TextView.
        bodyText.setPaintFlags(bodyText.getPaintFlags() & ~Paint.UNDERLINE_TEXT_FLAG);

      }
    } else {
      bodyText.setVisibility(View.GONE);
    }
  }

  @Override
  public void bind(Object object) {
    bindMessage((Snap)object);
  }
}
