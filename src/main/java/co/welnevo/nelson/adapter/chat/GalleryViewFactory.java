/*
 * Swaps in gallery layouts for image rows and plain location layouts for location rows, sent and
 * received alike. Every other type goes to DefaultViewFactory, including its exception for unknown
 * types.
 */
package co.welnevo.nelson.adapter.chat;

import co.welnevo.nelson.R;

public class GalleryViewFactory extends DefaultViewFactory {

    @Override
    protected int getLayoutRes(final int viewType) {
        final int layoutRes;
        switch (viewType) {
            case 2:
            case 3:
            case 1002:
            case 1003:
                layoutRes = R.layout.item_gallery;
                break;

            case 4:
            case 1004:
                layoutRes = R.layout.item_location;
                break;

            default:
                layoutRes = super.getLayoutRes(viewType);
                break;
        }
        return layoutRes;
    }
}
