/*
 * Shows Gif items in MessageImageViewHolder rows and turns a row click back into its Gif for the
 * GalleryListener. setItems replaces the whole data source with the given array.
 */
package co.welnevo.nelson.adapter;

import android.view.LayoutInflater;
import android.view.ViewGroup;

import co.welnevo.nelson.R;
import co.welnevo.nelson.viewholder.BaseViewHolder;
import co.welnevo.nelson.viewholder.MessageImageViewHolder;
import co.welnevo.nelson.model.Gif;

public class GalleryAdapter extends DecoratedAdapter
    implements BaseViewHolder.ItemClickListener
{
  private final GalleryListener listener;

  public GalleryAdapter(GalleryListener listener) {
    this.listener = listener;
  }

  @Override
  protected BaseViewHolder createItemViewHolder(ViewGroup root, int viewType) {
    LayoutInflater inflater = LayoutInflater.from(root.getContext());
    return new MessageImageViewHolder(inflater.inflate(R.layout.item_gallery,
        root, false), this);
  }

  public void setItems(Gif[] items) { dataSource.clear(); dataSource.addArray(items); }

  @Override
  public void onItemClick(int position) {
    Object item = dataSource.get(position);
    // Clicks on rows holding anything other than a Gif are ignored.
    if (item instanceof Gif) {
      listener.onItemClick((Gif) item);
    }
  }

  public interface GalleryListener {
    void onItemClick(Gif gif);
  }
}
