/*
 * Row view that shows a selected state and reports the position TypedSelectionTracker toggles.
 */
package co.welnevo.nelson.callback;

public interface Selectable {

    void setSelected(boolean isSelected);

    void setPositionListener(PositionListener listener);

    interface PositionListener {

        void onPositionChanged(int position);

    }
}
