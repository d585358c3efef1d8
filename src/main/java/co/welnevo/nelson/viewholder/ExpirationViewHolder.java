/*
 * Turns a poll's expiry Date into one line of text: never expires, expired at a time, or expires
 * at a time. Times use the default locale's date and time style.
 */
package co.welnevo.nelson.viewholder;

import android.view.View;
import android.widget.TextView;

import co.welnevo.nelson.R;

import java.text.DateFormat;
import java.util.Date;

public class ExpirationViewHolder extends BaseViewHolder {

    private final TextView timeView;
    private final DateFormat dateTimeFormat;

    public ExpirationViewHolder(View itemView) {
        super(itemView);
        timeView = (TextView) itemView.findViewById(R.id.time);
        dateTimeFormat = DateFormat.getDateTimeInstance();
    }

    @Override
    public void bind(Object object) {
        bindDate((Date) object);
    }

    public void bindDate(Date date) {
        long dateMillis = date.getTime();
        String text;
        // Checked first because -1 lies in the past; without this test a never-expiring poll would
        // fall into the expired branch.
        if (dateMillis == -1) {
            text = timeView.getContext().getString(R.string.poll_never_expires);
        } else if (System.currentTimeMillis() > dateMillis) {
            text = timeView.getContext().getString(R.string.poll_expired, dateTimeFormat.format(date));
        } else {
            text = timeView.getContext().getString(R.string.poll_expires, dateTimeFormat.format(date));
        }
        timeView.setText(text);
    }
}
