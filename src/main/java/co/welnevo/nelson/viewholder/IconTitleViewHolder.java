/*
 * Shows a drawer item as an icon and a title, and reports row taps as item clicks by adapter
 * position.
 */
package co.welnevo.nelson.viewholder;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import co.welnevo.nelson.R;
import co.welnevo.nelson.model.data.DrawerItem;

public class IconTitleViewHolder extends BaseViewHolder {

    private final ImageView iconView;
    private final TextView titleView;

    public IconTitleViewHolder(View itemView, final ItemClickListener listener) {
        super(itemView);
        iconView = (ImageView) itemView.findViewById(R.id.icon);
        titleView = (TextView) itemView.findViewById(R.id.title);

        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.onItemClick(getPosition());
            }
        });
    }

    @Override
    public void bind(Object object) {
        bindIconTitle((DrawerItem) object);
    }

    public void bindIconTitle(DrawerItem drawerItem){
        // The int from getOrder() is used as the drawable resource id for the icon.
        iconView.setImageResource(drawerItem.getOrder());
        titleView.setText((drawerItem.getCount()));
    }
}
