/*
 * Base holder for chat messages. It binds the avatar with its check mark, the thread title, sender
 * name, like icon and count, while the timestamp is set separately through setDate. Each view may
 * be missing from a layout, so each is null-checked. Taps on the message body report item clicks,
 * and a double tap on the row reports onDoubleTap once per bind.
 */
package co.welnevo.nelson.viewholder;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import co.welnevo.nelson.R;
import co.welnevo.nelson.callback.DateHeaderListener;
import co.welnevo.nelson.model.data.Snap;
import co.welnevo.nelson.util.TimestampFormatter;
import co.welnevo.nelson.widget.CheckMarkImageView;
import co.welnevo.nelson.widget.TextViewDrawableSizeable;

import com.bumptech.glide.Glide;

import java.util.Date;

public class MessageViewHolder extends BaseViewHolder implements DateHeaderListener {

    /**
     * Static, so one decoded bitmap is shared by every instance instead of decoding the resource
     * for each row.
     */
    private static Bitmap checkMarkBitmap;

    private final CheckMarkImageView checkMarkImage;
    private final TextView titleView;
    private final TextView nameView;
    private final ViewGroup holderView;
    private final TextView timestampView;
    protected final TextViewDrawableSizeable likesView;
    /**
     * True when the layout placed the likes icon on the left; bindMessage keeps the swapped icon
     * on that same side.
     */
    private boolean likesDrawableLeft;

    /**
     * Limits onDoubleTap to one call per bound message. bindMessage resets it.
     */
    private boolean hasDoubleTapped = false;

    MessageViewHolder(View itemView, final MessageActionListener listener) {
        super(itemView);
        checkMarkImage = (CheckMarkImageView) itemView.findViewById(R.id.profile);
        titleView = (TextView) itemView.findViewById(R.id.thread_title);
        nameView = (TextView) itemView.findViewById(R.id.name);
        holderView = (ViewGroup) itemView.findViewById(R.id.message_holder);
        timestampView = (TextView) itemView.findViewById(R.id.timestamp);
        likesView = (TextViewDrawableSizeable) itemView.findViewById(R.id.likes);

        if (holderView != null) {
            holderView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (listener != null) {
                        listener.onItemClick(getPosition());
                    }
                }
            });
        }

        final GestureDetector gestureDetector = new GestureDetector(itemView.getContext(), new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDoubleTap(MotionEvent e) {
                if(hasDoubleTapped == false) {
                    listener.onDoubleTap(getPosition());
                    hasDoubleTapped = true;
                }
                // Returns true even after the first report, so later double taps on the same bound
                // message are consumed but not reported.
                return true;
            }
        });

        // A clickable view consumes the down event in its own onTouchEvent, which keeps later
        // events flowing to the touch listener even though the detector returns false for an
        // ordinary first down.
        itemView.setClickable(true);
        itemView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                return gestureDetector.onTouchEvent(motionEvent);
            }
        });



        if (likesView != null) {
            // getCompoundDrawables() returns left, top, right and bottom, so index 0 tells whether
            // the layout set a left drawable.
            likesDrawableLeft = likesView.getCompoundDrawables()[0] != null;
        }

        if (checkMarkImage != null) {
            if (checkMarkBitmap == null) {
                checkMarkBitmap = BitmapFactory.decodeResource(itemView.getResources(), R.drawable.ic_checkmark);
            }
            checkMarkImage.setCheckMarkBitmap(checkMarkBitmap);
        }

    }

    public void bindMessage(Snap snap) {
        // Resets the double-tap guard so a reused holder can report a double tap for the newly
        // bound message.
        hasDoubleTapped = false;
        if (titleView != null) {
            titleView.setText(snap.getHashtag());
        }
        if (checkMarkImage != null) {
            Glide.with(checkMarkImage.getContext())
                    .load(snap.getUserProfileUrl())
                    .placeholder(R.drawable.profile)
                    .into(checkMarkImage);
            // The check mark shows only on the user's own messages that are not visible.
            checkMarkImage.setChecked(!snap.isVisible() && snap.isOwn());
        }
        if (nameView != null) {
            if (snap.getUserName() != null) {
                nameView.setText(snap.getUserName());
            } else {
                // Cleared explicitly so a reused row does not keep the previous sender's name.
                nameView.setText("");
            }
        }
        if (likesView != null) {
            int likesDrawable = snap.isLiked() ? R.drawable.ic_unlike_24dp : R.drawable.ic_like_24dp;
            if (likesDrawableLeft) {
                likesView.setCompoundDrawablesWithIntrinsicBounds(likesDrawable, 0, 0, 0);
            } else {
                likesView.setCompoundDrawablesWithIntrinsicBounds(0, 0, likesDrawable, 0);
            }
            int likeCount = snap.getLikeCount();
            if (likeCount > 0) {
                likesView.setVisibility(View.VISIBLE);
                likesView.setText(Integer.toString(likeCount));
            } else {
                // INVISIBLE rather than GONE, so the likes view keeps its space when the count is
                // zero.
                likesView.setVisibility(View.INVISIBLE);
            }
        }
    }

    @Override
    public void bind(Object object) {
        bindMessage((Snap) object);
    }


    @Override
    public void setDate(Date date) {
        if (timestampView != null) {
            // A null date hides the timestamp with GONE so it takes no space.
            if (date != null) {
                timestampView.setText(TimestampFormatter.getInstance().format(date));
                timestampView.setVisibility(View.VISIBLE);
            } else {
                timestampView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Message callbacks keyed by adapter position, joined with the generic item click and
     * selection callbacks.
     */
    public interface MessageActionListener extends ItemClickListener, ItemSelectionListener {
        void onPollButtonClick(int position);
        void onLikeClick(int position);
        void onDoubleTap(int position);
    }
}
