/*
 * Base for per-row hooks that share one list model: subclasses override onAttach and onBind, which
 * do nothing here.
 */
package co.welnevo.nelson.callback.selection;

import co.welnevo.nelson.list.ListModel;
import co.welnevo.nelson.viewholder.BaseViewHolder;

public abstract class AbstractItemHandler {

    protected final ListModel model;

    public AbstractItemHandler(ListModel model) {
        this.model = model;
    }

    public void onAttach(BaseViewHolder holder) {}

    public void onBind(Object item, int position, BaseViewHolder holder) {}

}
