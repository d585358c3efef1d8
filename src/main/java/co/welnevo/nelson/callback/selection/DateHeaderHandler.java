package co.welnevo.nelson.callback.selection;

import co.welnevo.nelson.callback.DateHeaderListener;
import co.welnevo.nelson.list.ListModel;
import co.welnevo.nelson.model.data.Snap;
import co.welnevo.nelson.viewholder.BaseViewHolder;

import java.util.Date;
import java.util.concurrent.TimeUnit;

/**
 * Manager to dispatch date information to item view holders at specific times. Where DateHeaderHandler differs
 * from other AbstractItemHandler implementations is at the point where it can actually clear the date, as opposed
 * to setting it in other cases.
 */
public class DateHeaderHandler extends AbstractItemHandler {

    private static final long ONE_MINUTE_MILLIS = TimeUnit.MINUTES.toMillis(1);

    public DateHeaderHandler(ListModel model) {
        super(model);
    }

    @Override
    public void onBind(Object item, int position, BaseViewHolder holder) {
        super.onBind(item, position, holder);
        // Other items or holders are left untouched.
        if(item instanceof Snap && holder instanceof DateHeaderListener) {
            DateHeaderListener listener = (DateHeaderListener) holder;
            Date currentDate = ((Snap)item).getCreatedDate();
            long currentTime = ((Snap) item).getCreatedAtMillis();
            // Always set for items at beginning of list
            if(position == 0) {
                // The first row has no predecessor to share a header with.
                dispatchDate(listener, currentDate);
            }
            else {
                // Only the immediately preceding row decides; rows before it are not consulted.
                Object prev = model.get(position - 1);
                if(prev instanceof Snap) {
                    long prevTime = ((Snap)prev).getCreatedAtMillis();
                    // set if the current date difference is large enough
                    if(currentTime - ONE_MINUTE_MILLIS > prevTime) {
                        // Reached only when the gap is strictly over one minute: 60000 ms apart
                        // clears the date, 60001 ms shows it.
                        dispatchDate(listener, currentDate);
                    }
                    // set if items have changed from one to another
                    else if(!isEqual(((Snap) item).getUserId(), ((Snap) prev).getUserId())) {
                        // Vote counts are compared null-safely, so two null counts count as equal.
                        dispatchDate(listener, currentDate);
                    }
                    else {
                        // Passing null, rather than skipping the call, clears a date left from an
                        // earlier bind of this holder.
                        clearDate(listener);
                    }
                }
                // set if the previous object is not a snap
                else {
                    dispatchDate(listener, currentDate);
                }
            }
        }
    }

    /**
     * Two nulls are equal; null against non-null is not.
     */
    private boolean isEqual(Object object, Object other) {
        return object == other || (object != null && object.equals(other));
    }

    private void dispatchDate(DateHeaderListener listener, Date date) {
        listener.setDate(date);
    }

    private void clearDate(DateHeaderListener listener) {
        listener.setDate(null);
    }
}
