/*
 * Profile row that also shows a formatted phone number. Both bindProfile and bind route to
 * bindPhone, which binds the parent's profile views and then the number.
 */
package co.welnevo.nelson.viewholder;

import android.telephony.PhoneNumberUtils;
import android.view.View;
import android.widget.TextView;

import co.welnevo.nelson.R;
import co.welnevo.nelson.model.Person;
import co.welnevo.nelson.model.data.Entity;

public class PhoneViewHolder extends ProfileViewHolder {

    private final TextView phoneView;

    public PhoneViewHolder(View itemView) {
        super(itemView);
        phoneView = (TextView) itemView.findViewById(R.id.phone);
    }

    @Override
    public void bindProfile(Person user) {
        // The Person is cast to Entity, so only a Person that is also an Entity can be bound this
        // way.
        bindPhone((Entity) user);
    }

    @Override
    public void bind(Object object) {
        bindPhone((Entity) object);
    }

    public void bindPhone(Entity entity) {
        // Calls the parent's bindProfile directly. Calling the overridden bindProfile here would recurse
        // forever.
        super.bindProfile(entity);
        phoneView.setText(PhoneNumberUtils.formatNumber(entity.getPhoneNumber()));
    }
}
