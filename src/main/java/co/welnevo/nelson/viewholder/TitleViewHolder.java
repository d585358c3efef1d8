/*
 * Shows a title from an Identifier, choosing between its string and a string resource.
 */
package co.welnevo.nelson.viewholder;

import android.view.View;
import android.widget.TextView;

import co.welnevo.nelson.R;
import co.welnevo.nelson.model.data.Identifier;

public class TitleViewHolder extends BaseViewHolder {
  private final TextView titleText;


  public TitleViewHolder(View itemView) {
    super(itemView);

    titleText = (TextView) itemView.findViewById(R.id.title);
  }

  public void bindTitle(Identifier title) {
    int numericId = title.getNumericId();
    // A numeric id of 0 means getStringId is used; any other value goes to setText(int) as a
    // string resource id.
    if (numericId == 0) {
      titleText.setText(title.getStringId());
    } else {

      titleText.setText(numericId);
    }
  }

  @Override
  public void bind(Object object) {
    bindTitle((Identifier)object);
  }
}
