/*
 * Owns a PopupWindow around a RecyclerView whose rows come from the adapter of the same simple
 * name, so that class is written out in full. attach sets the field; setItems refills the rows and
 * then shows, resizes or hides the popup to fit them.
 */
package co.welnevo.nelson.widget.popup;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.PopupWindow;

import co.welnevo.nelson.adapter.callback.ValueListener;
import co.welnevo.nelson.model.Person;

import java.util.List;

/**
 * Popup list of mention suggestions above the attached field, with the rows of
 * adapter.MentionAdapter; a tapped person goes to the listener.
 */
public class MentionAdapter {

    private final PopupWindow popup;
    private final RecyclerView list;
    private final co.welnevo.nelson.adapter.MentionAdapter adapter;
    private final int maxHeight;
    private EditText anchor;

    public MentionAdapter(Context context, ValueListener<Person> listener) {
        adapter = new co.welnevo.nelson.adapter.MentionAdapter(listener);
        list = new RecyclerView(context);
        list.setLayoutManager(new LinearLayoutManager(context));
        list.setAdapter(adapter);
        // 200 dp converted to pixels; at density 3.0 it is 600 px.
        maxHeight = (int) (200 * context.getResources().getDisplayMetrics().density);
        popup = new PopupWindow(list, ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, false);
    }

    /**
     * The field the list is shown above.
     */
    public void attach(EditText anchor) {
        this.anchor = anchor;
    }

    /**
     * Shows the given people above the attached field, at most maxHeight tall; no people hides the
     * list.
     */
    public void setItems(List<Person> items) {
        // The rows are replaced first, even when the popup is then hidden.
        adapter.replaceAll(items);
        if (items.isEmpty() || anchor == null || anchor.getWindowToken() == null) {
            hide();
            return;
        }
        int width = anchor.getWidth();
        // Exactly the field's width, and as tall as the rows need, up to maxHeight.
        list.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(maxHeight, View.MeasureSpec.AT_MOST));
        int height = list.getMeasuredHeight();
        // The popup drops below the anchor by default, so it is lifted by the field's height plus
        // its own: a 120 px field and a 300 px list give -420, which puts the list's bottom on the
        // field's top.
        int yOffset = -(anchor.getHeight() + height);
        if (popup.isShowing()) {
            // An open popup is moved and resized in place rather than dismissed and shown again.
            popup.update(anchor, 0, yOffset, width, height);
        } else {
            popup.setWidth(width);
            popup.setHeight(height);
            popup.showAsDropDown(anchor, 0, yOffset);
        }
    }

    public void hide() {
        if (popup.isShowing()) {
            popup.dismiss();
        }
    }
}
