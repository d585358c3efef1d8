/*
 * Shows one Comment as an event row: its profile image loaded by Glide as a still bitmap, its
 * text, and its date formatted through the TimestampFormatter instance from getInstance. The views
 * are looked up once in the constructor, and bind casts its item to Comment, throwing
 * ClassCastException for any other type.
 */
package co.welnevo.nelson.viewholder;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import co.welnevo.nelson.R;
import co.welnevo.nelson.model.data.Comment;
import co.welnevo.nelson.util.TimestampFormatter;

import com.bumptech.glide.Glide;

public class EventViewHolder extends BaseViewHolder {
  private final ImageView iconImage;
  private final TextView eventText;
  private final TextView dateText;

  public EventViewHolder(View itemView) {
    super(itemView);

    iconImage = (ImageView) itemView.findViewById(R.id.icon);
    eventText = (TextView) itemView.findViewById(R.id.event_text);
    dateText = (TextView) itemView.findViewById(R.id.event_date);
  }

  public void bindEvent(Comment event) {

    Glide.with(iconImage.getContext())
        .load(event.getProfileImageUrl())
        .asBitmap()
        .into(iconImage);
    eventText.setText(event.getText());
    dateText.setText(TimestampFormatter.getInstance().format(event.getDate()));
  }

  @Override
  public void bind(Object object) {
    bindEvent((Comment) object);
  }
}
