package co.welnevo.nelson.adapter;

import android.graphics.Paint;
import android.view.View;

import co.welnevo.nelson.R;
import co.welnevo.nelson.adapter.callback.ValueListener;
import co.welnevo.nelson.viewholder.BaseViewHolder;
import co.welnevo.nelson.viewholder.EmojiViewHolder;
import co.welnevo.nelson.model.data.GiphyImage;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Lists emoji glyphs as GiphyImage rows and passes the tapped item to the listener. Items are
 * loaded in the constructor, so none need to be supplied.
 */
public class EmojiAdapter extends SortedListAdapter<EmojiViewHolder, GiphyImage>
    implements BaseViewHolder.ItemClickListener
{
  private final ValueListener<GiphyImage> listener;

  public EmojiAdapter(ValueListener<GiphyImage> listener) {
    super(GiphyImage.class, R.layout.item_emoji);
    this.listener = listener;
    loadEmojis();
  }

  @Override
  public EmojiViewHolder onCreateHolder(View view) {
    return new EmojiViewHolder(view, this);
  }

  @Override
  public void onItemClick(int pos) {
    listener.accept(get(pos));
  }

  /**
   * Keeps only glyphs that isWideEnough accepts. Every item already in the list is replaced by this
   * filtered set.
   */
  private void loadEmojis() {
    Collection<com.vdurmont.emoji.Emoji> glyphs = com.vdurmont.emoji.EmojiManager.getAll();
    List<GiphyImage> larger = new ArrayList<>();
    for (com.vdurmont.emoji.Emoji glyph : glyphs) {
      if (isWideEnough(glyph.getUnicode())) {
        larger.add(new GiphyImage(glyph));
      }
    }
    replaceAll(larger);
  }

  // Measured with a default Paint; only glyphs wider than the threshold are kept.
  private boolean isWideEnough(String emoji) {
    float width = new Paint().measureText(emoji);
    return width > 7f;
  }
}
