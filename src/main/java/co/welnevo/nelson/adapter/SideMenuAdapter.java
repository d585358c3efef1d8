/*
 * Builds the navigation drawer as a flat list of top-level DrawerItem rows, with DrawerItemGroup
 * rows as children. The constructor fills one ArrayListModel with either the full menu, whose
 * social entry carries six child entries, or a compact menu without that entry. It installs a
 * SelectionTracker over the same model as the only decorator. Clicking a row that has children
 * toggles its selection through the tracker, passing the children to selectWithChildren. Clicking
 * a row without children reports its DrawerItemType to the MenuSelectionListener.
 */
package co.welnevo.nelson.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import co.welnevo.nelson.R;
import co.welnevo.nelson.callback.selection.AbstractItemHandler;
import co.welnevo.nelson.callback.selection.SelectionTracker;
import co.welnevo.nelson.list.ArrayListModel;
import co.welnevo.nelson.list.ListModel;
import co.welnevo.nelson.viewholder.BaseViewHolder;
import co.welnevo.nelson.viewholder.BaseViewHolder.ItemClickListener;
import co.welnevo.nelson.viewholder.IconTitleViewHolder;
import co.welnevo.nelson.model.data.DrawerItem;
import co.welnevo.nelson.model.data.DrawerItem.DrawerItemType;
import co.welnevo.nelson.model.data.DrawerItemGroup;

import static co.welnevo.nelson.model.data.DrawerItem.DrawerItemType.EVENTS;
import static co.welnevo.nelson.model.data.DrawerItem.DrawerItemType.GALLERY;
import static co.welnevo.nelson.model.data.DrawerItem.DrawerItemType.MEMBERS;
import static co.welnevo.nelson.model.data.DrawerItem.DrawerItemType.NOTIFICATIONS;
import static co.welnevo.nelson.model.data.DrawerItem.DrawerItemType.OTHER_OPTIONS;
import static co.welnevo.nelson.model.data.DrawerItem.DrawerItemType.POLLS;
import static co.welnevo.nelson.model.data.DrawerItem.DrawerItemType.POPULAR;
import static co.welnevo.nelson.model.data.DrawerItem.DrawerItemType.RECENT_MENTIONS;
import static co.welnevo.nelson.model.data.DrawerItem.DrawerItemType.SHARED_LOCATIONS;
import static co.welnevo.nelson.model.data.DrawerItem.DrawerItemType.SOCIAL;
import static co.welnevo.nelson.model.data.DrawerItem.DrawerItemType.TOPICS;
import static co.welnevo.nelson.model.data.DrawerItem.DrawerItemType.TROPHY;

public class SideMenuAdapter extends DecoratedAdapter implements ItemClickListener {
    /**
     * Child entries of the social item in the full menu, handed to the tracker when that item is
     * selected.
     */
    private static final DrawerItemGroup[] extraMenuItems = new DrawerItemGroup[] {
            new DrawerItemGroup(TROPHY, R.string.trophy_case, R.drawable.ic_social_trophy),
            new DrawerItemGroup(RECENT_MENTIONS, R.string.recent_mentions, R.drawable.ic_location_city_black_48dp),
            new DrawerItemGroup(GALLERY, R.string.gallery, R.drawable.ic_social_gallery),
            new DrawerItemGroup(POPULAR, R.string.popular, R.drawable.ic_social_top),
            new DrawerItemGroup(POLLS, R.string.polls, R.drawable.ic_social_polls),
            new DrawerItemGroup(SHARED_LOCATIONS, R.string.shared_locations, R.drawable.ic_social_locations),
    };

    private static final DrawerItem[] defaultMenuItems = new DrawerItem[] {
            new DrawerItem(SOCIAL, R.string.social, R.drawable.ic_social, extraMenuItems),
            new DrawerItem(MEMBERS, R.string.members, R.drawable.ic_members),
            new DrawerItem(TOPICS, R.string.topics, R.drawable.ic_topics),
            new DrawerItem(EVENTS, R.string.activity, R.drawable.ic_activity),
            new DrawerItem(NOTIFICATIONS, R.string.notifications, R.drawable.ic_notifications),
            new DrawerItem(OTHER_OPTIONS, R.string.other_options, R.drawable.ic_other_options),
    };

    /**
     * The same entries as the full menu minus the social parent, so in compact mode no item has
     * children.
     */
    private static final DrawerItem[] compactMenuItems = new DrawerItem[] {
            new DrawerItem(MEMBERS, R.string.members, R.drawable.ic_members),
            new DrawerItem(TOPICS, R.string.topics, R.drawable.ic_topics),
            new DrawerItem(EVENTS, R.string.activity, R.drawable.ic_activity),
            new DrawerItem(NOTIFICATIONS, R.string.notifications, R.drawable.ic_notifications),
            new DrawerItem(OTHER_OPTIONS, R.string.other_options, R.drawable.ic_other_options),
    };

    private final MenuSelectionListener listener;
    private final ListModel menuData = new ArrayListModel();
    /**
     * Field initializers run before the constructor body, so the tracker already exists over the
     * empty model when setDecorators installs it and addArray fills the model.
     */
    private final SelectionTracker menuSelection = new SelectionTracker(menuData, DrawerItemGroup.class);

    public SideMenuAdapter(MenuSelectionListener listener) {
        this(listener, false);
    }

    public SideMenuAdapter(MenuSelectionListener listener, boolean compact) {
        this.listener = listener;
        setDecorators(new AbstractItemHandler[]{menuSelection});
        setDataSource(menuData);
        // The compact flag only picks which static array is added. The DrawerItem objects in it
        // are shared by every instance.
        menuData.addArray(compact ? compactMenuItems : defaultMenuItems);
    }

    private View inflateItemView(ViewGroup parent, int type, LayoutInflater inflater) {
        switch (type) {
            // Type 1 is the top-level row layout and type 2 the child row layout, matching
            // getItemViewType. Any other type throws.
            case 1:
                return inflater.inflate(R.layout.item_menu_outer, parent, false);

            case 2:
                return inflater.inflate(R.layout.item_menu_subitem, parent, false);

            default:
                throw new UnsupportedOperationException("Non supported type: " + type);
        }
    }

    @Override
    public void onItemClick(int position) {
        // Every clicked row is cast to DrawerItem, so each element of menuData is expected to be
        // one.
        DrawerItem item = (DrawerItem) menuData.get(position);

        if (item.hasChildren()) {
            // The first click on a parent selects it together with its children, and a second
            // click deselects it. A row with children never reaches the listener.
            if (!menuSelection.isSelected(item)) {
                menuSelection.selectWithChildren(item, item.getChildren());

            } else {
                menuSelection.deselect(item);
            }

        } else {
            // Rows without children report their type; for example, tapping Members calls
            // onSectionSelected(MEMBERS).
            listener.onSectionSelected(item.getType());
        }
    }

    @Override
    protected BaseViewHolder createItemViewHolder(ViewGroup parent, int type) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        // All rows share IconTitleViewHolder, with this adapter as click listener. Only the
        // inflated layout differs by type.
        return new IconTitleViewHolder(inflateItemView(parent, type, inflater), this);
    }

    @Override
    public int getItemViewType(int position) {
        Object data = menuData.get(position);

        // The DrawerItemGroup test comes first, so if a group is also a DrawerItem it still gets
        // the child layout rather than the top-level one.
        if (data instanceof DrawerItemGroup) {
            return 2;

        } else if (data instanceof DrawerItem) {
            return 1;
        }

        throw new UnsupportedOperationException("Unsupported object type: " + data);
    }

    public interface MenuSelectionListener {
        void onSectionSelected(DrawerItemType type);
    }
}
