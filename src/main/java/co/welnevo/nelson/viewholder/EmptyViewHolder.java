/*
 * Holder for an empty-list row: bind casts its item to String and shows it in the single text
 * view, and any other type throws ClassCastException.
 */
package co.welnevo.nelson.viewholder;

import android.view.View;
import android.widget.TextView;

import co.welnevo.nelson.R;

public class EmptyViewHolder extends BaseViewHolder {
  private final TextView emptyText;


  public EmptyViewHolder(View itemView) {
    super(itemView);

    emptyText = (TextView) itemView.findViewById(R.id.empty_view_text);
  }

  public void bindText(String text) {
    emptyText.setText(text);
  }

  @Override
  public void bind(Object object) {
    bindText((String)object);
  }
}
