/*
 * One section of GroupedListModel: its children, plus a placeholder row that counts only while
 * there are no children.
 */
package co.welnevo.nelson.list;

import java.util.ArrayList;
import java.util.List;

public class GroupNode {

    Object placeholder;
    final List<Object> children;

    public GroupNode() {
        placeholder = null;
        children = new ArrayList<>();
    }

    public int getSize() {
        int size = children.size();
        return size == 0 && placeholder != null ? 1 : size;
    }
}
