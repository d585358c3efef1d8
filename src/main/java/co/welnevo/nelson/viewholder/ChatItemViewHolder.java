/*
 * Adds the poll title to the base message binding and turns clicks into calls on the listener
 * passed to the constructor, each carrying the row's adapter position.
 */
package co.welnevo.nelson.viewholder;

import android.view.View;
import android.widget.TextView;

import co.welnevo.nelson.R;
import co.welnevo.nelson.model.data.Poll;
import co.welnevo.nelson.model.data.Snap;

/**
 * Shows a chat message whose whole row registers a like when clicked, with an optional delete
 * button and, for poll messages, the poll title as its title.
 */
public class ChatItemViewHolder extends MessageViewHolder {
    private final TextView pollTitleView;
    private final View deleteButton;

    @Override
    public void bind(Object obj) {
        // Any item that is not a Snap throws a ClassCastException here.
        this.bindMessage((Snap) obj);
    }

    public ChatItemViewHolder(View view, final MessageActionListener listener) {
        super(view, listener);
        pollTitleView = (TextView) view.findViewById(R.id.title);
        deleteButton = view.findViewById(R.id.delete_button);
        // Layouts without a delete_button view are allowed; they just get no delete handler.
        if (deleteButton != null) {
            deleteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The position is read when the click happens, so it matches the row's current
                    // place in the adapter.
                    listener.onItemSelected(ChatItemViewHolder.this.getAdapterPosition());
                }
            });
        }
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.onLikeClick(ChatItemViewHolder.this.getAdapterPosition());
            }
        });
    }

    @Override
    public void bindMessage(Snap snap) {
        super.bindMessage(snap);
        Poll poll = snap.getPoll();
        // When the snap has no poll, the title view is left untouched.
        if (poll != null) {
            pollTitleView.setText(poll.getTitle());
        }
    }
}
