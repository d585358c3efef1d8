/*
 * Binds one invited participant: the participant's name, getDisplayName() in the phone field, and
 * an invited-by line built from the invited_by_n template.
 */
package co.welnevo.nelson.viewholder;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import co.welnevo.nelson.R;
import co.welnevo.nelson.model.data.Participant;

public class ContactViewHolder extends BaseViewHolder {

    private final TextView nameView;
    private final TextView phoneView;
    private final TextView inviterView;

    public ContactViewHolder(View itemView) {
        super(itemView);
        nameView = (TextView) itemView.findViewById(R.id.name);
        phoneView = (TextView) itemView.findViewById(R.id.phone);
        inviterView = (TextView) itemView.findViewById(R.id.inviter);
    }

    @Override
    public void bind(Object object) {
        bindInvitation((Participant) object);
    }

    public void bindInvitation(Participant participant) {
        // The context is used only to look up the string template.
        Context context = inviterView.getContext();
        nameView.setText(participant.getName());
        phoneView.setText(participant.getDisplayName());
        // getUser() is dereferenced directly, so every participant bound here needs a user whose
        // full name fills the template.
        inviterView.setText(context.getString(R.string.invited_by_n, participant.getUser().getFullName()));
    }
}
