/*
 * Turns a view type from ChatAdapter into a layout resource and inflates it. Inflating with
 * attachToRoot false uses the parent for layout parameters without adding the view to it.
 * Subclasses change single layouts by overriding getLayoutRes and calling super for the rest, as
 * GalleryViewFactory does.
 */
package co.welnevo.nelson.adapter.chat;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import co.welnevo.nelson.R;

public class DefaultViewFactory implements ViewFactory {

    @Override
    public View createView(final ViewGroup parent, final int viewType) {
        return LayoutInflater.from(parent.getContext()).inflate(getLayoutRes(viewType), parent, false);
    }

    protected int getLayoutRes(final int viewType) {
        // This starting value survives only for 200 and 201; any type without a case reaches
        // default and throws, so it is not a general fallback.
        int layoutRes = R.layout.item_poll_answer;
        switch (viewType) {
            case 0:
                layoutRes = R.layout.waiting_message;
                break;

            case 1:
                layoutRes = R.layout.item_text_received;
                break;

            case 2:
            case 3:
                layoutRes = R.layout.item_image_received;
                break;

            case 4:
                layoutRes = R.layout.item_location_received;
                break;

            case 6:
            case 7:
                layoutRes = R.layout.item_snap_received;
                break;

            // System messages use one layout whether sent or received, unlike the other snap
            // types, which have separate received and sent layouts.
            case 8:
            case 1008:
                layoutRes = R.layout.item_system_message;
                break;

            case 99:
                layoutRes = R.layout.item_poll_received;
                break;

            case 200:
            case 201:
                // keeps the default answer layout
                break;

            case 202:
                layoutRes = R.layout.item_poll_new_answer;
                break;

            // 203 gets the same new-answer layout as 202.
            case 203:
                layoutRes = R.layout.item_poll_new_answer;
                break;

            case 204:
                layoutRes = R.layout.item_poll_expiration;
                break;

            case 205:
                layoutRes = R.layout.item_poll_results;
                break;

            case 207:
                layoutRes = R.layout.item_polls_section;
                break;

            case 1001:
                layoutRes = R.layout.item_text_sent;
                break;

            case 1002:
            case 1003:
                layoutRes = R.layout.item_image_sent;
                break;

            case 1004:
                layoutRes = R.layout.item_location_sent;
                break;

            case 1006:
            case 1007:
                layoutRes = R.layout.item_snap_sent;
                break;

            case 1099:
                layoutRes = R.layout.item_poll_sent;
                break;
            // Reached by -1 from getItemViewType for unknown rows and by snap types with no case,
            // such as 5 or 1005.
            default:
                throw new UnsupportedOperationException("Unknown type: " + viewType);
        }
        return layoutRes;
    }
}
