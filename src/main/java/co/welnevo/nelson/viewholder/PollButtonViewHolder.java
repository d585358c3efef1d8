/*
 * Message holder with an optional poll button that reports clicks by adapter position. setSelected
 * shows the button when the row is selected and removes it otherwise. The image and location
 * message holders build on this class.
 */
package co.welnevo.nelson.viewholder;

import android.view.View;

import co.welnevo.nelson.R;
import co.welnevo.nelson.callback.Selectable;
import co.welnevo.nelson.model.data.Snap;

class PollButtonViewHolder extends MessageViewHolder implements Selectable {

    private final View pollButton;

    PollButtonViewHolder(View itemView, final MessageActionListener listener) {
        super(itemView, listener);
        pollButton = itemView.findViewById(R.id.poll_button);
        if (pollButton != null) {
            pollButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    listener.onPollButtonClick(getPosition());
                }
            });
        }
    }

    @Override
    public void setSelected(boolean selected) {
        // GONE rather than INVISIBLE, so an unselected row reserves no space for the button. A
        // layout without the button ignores selection.
        if (selected) {
            if (pollButton != null) {
                pollButton.setVisibility(View.VISIBLE);
            }
        } else {
            if (pollButton != null) {
                pollButton.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void bindMessage(Snap snap) {
        super.bindMessage(snap);
    }

    @Override
    public void setPositionListener(PositionListener listener) {

    }

    @Override
    public void bind(Object object) {
        bindMessage((Snap) object);
    }
}
