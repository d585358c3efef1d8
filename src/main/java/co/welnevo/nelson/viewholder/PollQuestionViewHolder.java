/*
 * Shows the root message of a poll: the asker's avatar, the question text and an asked-on line
 * built from the creation date.
 */
package co.welnevo.nelson.viewholder;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import co.welnevo.nelson.R;
import co.welnevo.nelson.model.data.Snap;

import com.bumptech.glide.Glide;

import java.text.DateFormat;

public class PollQuestionViewHolder extends BaseViewHolder {

    private final ImageView avatarView;
    private final TextView askedView;
    private final TextView questionView;

    /**
     * One date-only formatter in the default locale, shared by all instances and created when the
     * class loads.
     */
    private static final DateFormat dateFormat = DateFormat.getDateInstance();

    public PollQuestionViewHolder(View itemView) {
        super(itemView);
        avatarView = (ImageView) itemView.findViewById(R.id.avatar);
        askedView = (TextView) itemView.findViewById(R.id.date_asked);
        questionView = (TextView) itemView.findViewById(R.id.poll_question);
    }

    @Override
    public void bind(Object object) {
        bindMessage((Snap) object);
    }

    public void bindMessage(Snap rootMessageSnap) {
        // The profile placeholder shows while the avatar loads.
        Glide.with(avatarView.getContext())
                .load(rootMessageSnap.getUserProfileUrl())
                .placeholder(R.drawable.profile)
                .into(avatarView);
        questionView.setText(rootMessageSnap.getText());
        // Only the date part is shown, in the default locale's medium style, so the time of day of
        // the creation is dropped.
        String date = dateFormat.format(rootMessageSnap.getCreatedAtTime());
        Context context = askedView.getContext();
        // When isOwn() is true, on_n_you_asked takes only the date. Otherwise on_n_m_asked also
        // receives getUserName().
        String askedText = rootMessageSnap.isOwn() ? context.getString(R.string.on_n_you_asked, date) :
                context.getString(R.string.on_n_m_asked, date, rootMessageSnap.getUserName());
        askedView.setText(askedText);
    }
}
