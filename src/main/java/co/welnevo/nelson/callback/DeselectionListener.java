/*
 * Callback through which a row view learns whether its item is collapsed.
 */
package co.welnevo.nelson.callback;

public interface DeselectionListener {

    void setDeselected(boolean isDeselected);
}
