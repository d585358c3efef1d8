/*
 * Extends the message row with snap details: upload or sender text, upvote and rating counts,
 * screenshot count, a photo or video icon, and a status line. bindMessage runs the parent's
 * binding first, then reads the snap's VotableMedia attachment for the counts and the liked state.
 */
package co.welnevo.nelson.viewholder;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import co.welnevo.nelson.R;
import co.welnevo.nelson.model.attachment.VotableMedia;
import co.welnevo.nelson.model.data.Snap;
import co.welnevo.nelson.util.TimestampFormatter;

public class SnapViewHolder extends MessageViewHolder {
  private final TextView sentText;
  private final TextView statusText;
  private final TextView viewersText;
  private final TextView screenshotsText;
  private final ImageView iconImage;
  private final View loadingView;

  public SnapViewHolder(View itemView, MessageActionListener listener) {
    super(itemView, listener);

    sentText = (TextView) itemView.findViewById(R.id.sent_snap);
    statusText = (TextView) itemView.findViewById(R.id.snap_status);
    viewersText = (TextView) itemView.findViewById(R.id.snap_viewers);
    screenshotsText = (TextView) itemView.findViewById(R.id.screenshots);
    iconImage = (ImageView) itemView.findViewById(R.id.snap_icon);
    loadingView = itemView.findViewById(R.id.snap_loading);
  }

  @Override
  public void bindMessage(Snap snap) {
    super.bindMessage(snap);

    Context context = iconImage.getContext();

    VotableMedia votableMedia = snap.getAttachment(VotableMedia.class);

    // A visible snap is shown as still uploading; otherwise the line names the sender through
    // n_sent_a_private_snap.
    if (snap.isVisible()) {
      sentText.setText(R.string.snap_is_uploading);
    } else {

      sentText.setText(sentText.getContext().getString(
          R.string.n_sent_a_private_snap, snap.getUserName()));
    }
    // Upvote count and rating count fill n_of_m in that order, e.g. 2 and 5 become its first and
    // second arguments.
    viewersText.setText(viewersText.getContext().getString(
        R.string.n_of_m,
        votableMedia.getUpvoteCount(),
        votableMedia.getRatingCount()));
    screenshotsText.setText(Integer.toString(votableMedia.getScreenshotCount()));

    // Made visible first so the icon shows even when the layout has no loading view; the block at
    // the end may hide it again.
    iconImage.setVisibility(View.VISIBLE);
    // type 7 is shown with the video icon, everything else with the photo icon
    int drawableId = snap.getType() == 7
        ? R.drawable.ic_videocam_white_24dp
        : R.drawable.ic_photo_library_white_24dp;
    iconImage.setImageResource(drawableId);

    // Liked snaps show the received time and disable the icon; others invite a tap with the icon
    // enabled.
    if (votableMedia.isLiked()) {
      statusText.setText(context.getString(R.string.received_n,
          TimestampFormatter.getInstance().format(snap.getCreatedDate())));
      iconImage.setEnabled(false);
    } else {
      statusText.setText(R.string.tap_to_view);
      iconImage.setEnabled(true);
    }
    if (loadingView != null) {
      if (snap.isVisible()) {
        loadingView.setVisibility(View.VISIBLE);
        iconImage.setVisibility(View.GONE);
      } else {
        loadingView.setVisibility(View.GONE);
        iconImage.setVisibility(View.VISIBLE);
      }
    }
  }

  @Override
  public void bind(Object object) {
    bindMessage((Snap)object);
  }
}
