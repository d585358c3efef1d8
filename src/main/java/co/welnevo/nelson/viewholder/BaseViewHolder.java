/*
 * Base RecyclerView holder: each subclass looks up its views from the item view and fills them in
 * bind. The nested interfaces report a row position.
 */
package co.welnevo.nelson.viewholder;

import android.support.v7.widget.RecyclerView;
import android.view.View;

public abstract class BaseViewHolder<T> extends RecyclerView.ViewHolder {


  public interface ItemSelectionListener {
    void onItemSelected(int position);
  }

  public interface ItemClickListener {
    void onItemClick(int position);
  }

  public abstract void bind(T item);

  public BaseViewHolder(View itemView) {
    super(itemView);
  }
}
