/*
 * Creates the row view for a view type; ChatAdapter asks for it before choosing a holder.
 */
package co.welnevo.nelson.adapter.chat;

import android.view.View;
import android.view.ViewGroup;

public interface ViewFactory {

    View createView(ViewGroup parent, int viewType);

}
