package co.welnevo.nelson.viewholder;

import android.view.View;
import android.widget.TextView;

import co.welnevo.nelson.R;
import co.welnevo.nelson.model.data.GiphyImage;

/**
 * Row whose text is the string returned by GiphyImage.getEmoji(). Tapping the row passes getAdapterPosition() to the
 * listener.
 */
public class EmojiViewHolder extends BaseViewHolder {
  private final TextView emojiText;


  public EmojiViewHolder(View itemView, final ItemClickListener listener) {
    super(itemView);

    emojiText = (TextView) itemView.findViewById(R.id.emoji_view);
    itemView.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        listener.onItemClick(getAdapterPosition());
      }
    });
  }

  public void bindEmoji(GiphyImage emoji) {
    // The value is shown as plain text. No image is loaded here.
    emojiText.setText(emoji.getEmoji());
  }

  @Override
  public void bind(Object object) {
    bindEmoji((GiphyImage)object);
  }
}
