/*
 * Builds a tree of drawer entries, each with a type, a count, an order value and child entries;
 * items sort by type alone.
 */
package co.welnevo.nelson.model.data;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class DrawerItem implements Comparable<DrawerItem> {

    public enum DrawerItemType {
        SOCIAL,
        TROPHY,
        RECENT_MENTIONS,
        GALLERY,
        POPULAR,
        POLLS,
        SHARED_LOCATIONS,
        MEMBERS,
        TOPICS,
        EVENTS,
        NOTIFICATIONS,
        OTHER_OPTIONS;
    }

    private final DrawerItemType type;
    private final int count;
    private final List<DrawerItem> children;
    private final int order;

    public DrawerItem(DrawerItemType type, int count, int order, DrawerItem... children) {
        this.type = type;
        this.count = count;
        this.order = order;
        // Children are copied into a new list, so a call with no children gives an empty list and
        // hasChildren returns false.
        this.children = new ArrayList<>();
        Collections.addAll(this.children, children);
    }

    public int getCount() {
        return count;
    }

    /**
     * Returns the internal list itself, so a caller's changes alter this item's children.
     */
    public List<DrawerItem> getChildren() {
        return children;
    }

    public boolean hasChildren() {
        return children != null && children.size() > 0;
    }

    public DrawerItemType getType() {
        return type;
    }

    public int getOrder() {
        return order;
    }

    /**
     * Ranks by the enum's declaration order and ignores order and count: SOCIAL (ordinal 0) sorts
     * before TROPHY (1).
     */
    @Override public int compareTo(DrawerItem o) {
        int left = this.getType().ordinal();
        int right = o.getType().ordinal();
        return left < right ? -1 : left == right ? 0 : 1;
    }

}
