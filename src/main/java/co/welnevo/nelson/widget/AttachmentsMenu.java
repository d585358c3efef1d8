/*
 * Builds a horizontal strip of equal-width grey icon buttons, one per AttachmentType constant in
 * declaration order, and reports taps to a single registered listener. The constructor creates
 * each ImageView, gives it its type's ordinal as its view id and attaches one shared click
 * handler. That handler maps the id back through AttachmentType.values(), so button ids and enum
 * order must stay in step. Taps before setListener is called, or after it is set to null, are
 * dropped.
 */
package co.welnevo.nelson.widget;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;

import co.welnevo.nelson.R;

/**
 * Row of buttons, one for each attachment type: video, camera, gallery, location, poll, live location, gif
 */
public class AttachmentsMenu extends LinearLayout {

  /**
   * Receiver of taps; may be null, in which case clicks are ignored.
   */
  private AttachmentListener listener;

  // The id of each button is the ordinal of its attachment type
  private final OnClickListener clickListener = v -> {
    if (listener != null) {
      // Example: the fifth button added has id 4, and values()[4] is POLL; since buttons are added
      // in values() order, the icon and the reported type always match.
      AttachmentType type = AttachmentType.values()[v.getId()];
      listener.onAttachmentSelected(type);
    }
  };

  public enum AttachmentType {
    VIDEO, CAMERA, GALLERY, LOCATION, POLL, LIVE_LOCATION, GIF
  }

  public interface AttachmentListener {

    void onAttachmentSelected(AttachmentType type);
  }

  public AttachmentsMenu(Context context) {
    this(context, null);
  }

  public AttachmentsMenu(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public AttachmentsMenu(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);

    context.getResources().getDimensionPixelSize(R.dimen.attachment_option_size);
    context.getResources().getDimensionPixelSize(R.dimen.horizontal_half_margin);

    // One button per constant, added left to right in enum order.
    for (AttachmentType type : AttachmentType.values()) {
      int iconResId = iconResource(type);
      // Every icon gets the same grey tint through setColorFilter, whatever colour the drawable
      // itself has.
      int color = ContextCompat.getColor(getContext(), R.color.grey);
      ImageView imageView = new ImageView(context);
      imageView.setScaleType(ImageView.ScaleType.FIT_START);
      imageView.setImageResource(iconResId);
      imageView.setColorFilter(color);
      imageView.setOnClickListener(clickListener);
      imageView.setId(type.ordinal());

      // Width 0 with weight 1 splits the row's width equally among all seven buttons.
      final LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
          0,
          LayoutParams.MATCH_PARENT,
          1f
      );

      addView(imageView, layoutParams);
    }
  }

  public void setListener(AttachmentListener listener) {
    this.listener = listener;
  }

  /**
   * Each of the seven declared constants has its own case, so the 0 default is not returned for
   * any of them.
   */
  private static int iconResource(AttachmentType type) {
    switch (type) {
      case VIDEO:
        return R.drawable.ic_videocam_white_24dp;
      case CAMERA:
        return R.drawable.ic_camera_white_24dp;
      case GALLERY:
        return R.drawable.ic_photo_white_24dp;
      case LIVE_LOCATION:
        return R.drawable.ic_live_location;
      case POLL:
        return R.drawable.ic_question;
      case LOCATION:
        return R.drawable.ic_location_on_white_24dp;
      case GIF:
        return R.drawable.ic_gif_white_24dp;
      default:
        return 0;
    }
  }
}
