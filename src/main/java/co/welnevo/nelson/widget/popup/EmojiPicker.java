/*
 * Wraps a PopupWindow holding a single tinted image button. show positions it above the right end
 * of an anchor, hide dismisses it, and the listener set here becomes the button's click action.
 */
package co.welnevo.nelson.widget.popup;

import android.content.Context;
import android.graphics.PorterDuff;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupWindow;

import co.welnevo.nelson.R;

/**
 * Small popup over the right end of the compose field, shown while the text ends in '?'. Its one
 * button is the send listener's, which turns the question into a poll.
 */
public class EmojiPicker {

    private final PopupWindow popup;
    private final ImageView sendButton;

    public EmojiPicker(Context context) {
        int padding = context.getResources().getDimensionPixelSize(R.dimen.horizontal_half_margin);
        sendButton = new ImageView(context);
        sendButton.setImageResource(R.drawable.ic_question);
        sendButton.setColorFilter(ContextCompat.getColor(context, R.color.colorAccent),
                PorterDuff.Mode.SRC_IN);
        sendButton.setPadding(padding, padding, padding, padding);
        // Not focusable, so the field under it keeps the focus while the popup shows.
        popup = new PopupWindow(sendButton, ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, false);
    }

    public void setOnSendListener(View.OnClickListener listener) {
        sendButton.setOnClickListener(listener);
    }

    /**
     * Shows the popup above anchor's right end; does nothing while it is showing or before anchor
     * is in a window.
     */
    public void show(View anchor) {
        // A popup shown before its anchor is attached has no window to attach to and fails.
        if (popup.isShowing() || anchor.getWindowToken() == null) {
            return;
        }
        sendButton.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        // showAsDropDown places the popup below the anchor, so the offsets move it up: for a 600 x
        // 80 anchor and a 96 x 96 button, x is 504 and y is -176, which aligns the right edges and
        // rests the button on the anchor's top.
        popup.showAsDropDown(anchor, anchor.getWidth() - sendButton.getMeasuredWidth(),
                -(anchor.getHeight() + sendButton.getMeasuredHeight()));
    }

    public void hide() {
        if (popup.isShowing()) {
            popup.dismiss();
        }
    }
}
