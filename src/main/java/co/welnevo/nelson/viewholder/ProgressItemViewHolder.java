/*
 * Holds a list row for a progress indicator. Binding casts the item to Snap and then does nothing
 * with it, so the row shows only what its layout holds.
 */
package co.welnevo.nelson.viewholder;

import android.view.View;
import android.view.ViewGroup;

import co.welnevo.nelson.R;
import co.welnevo.nelson.model.data.Snap;

public class ProgressItemViewHolder extends BaseViewHolder {
    private ViewGroup progressView;

    @Override
    public void bind(Object obj) {
        // Any item that is not a Snap throws a ClassCastException here.
        this.bindItem((Snap) obj);
    }

    public ProgressItemViewHolder(View view) {
        super(view);
        progressView = (ViewGroup) view.findViewById(R.id.progress);
    }

    public void bindItem(Snap snap) {
    }
}
