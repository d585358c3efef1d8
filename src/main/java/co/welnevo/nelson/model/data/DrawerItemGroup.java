/*
 * A DrawerItem subtype that adds no state or behavior of its own.
 */
package co.welnevo.nelson.model.data;

public class DrawerItemGroup extends DrawerItem {
    public DrawerItemGroup(DrawerItemType type, int count, int order, DrawerItem... children) {
        super(type, count, order, children);
    }
}
