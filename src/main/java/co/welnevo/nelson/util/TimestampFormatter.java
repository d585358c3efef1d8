/*
 * Formats timestamps as short display text through one lazily created instance that uses the
 * application context. A missing or non-positive time gives the "n_a" string. A time less than a
 * day ago gives the time alone if it falls today and date and time otherwise. A future time gives
 * the time alone, and anything older than a day gives a relative span.
 */
package co.welnevo.nelson.util;

import android.content.Context;
import android.text.format.DateUtils;

import co.welnevo.nelson.NelsonApp;
import co.welnevo.nelson.R;

import java.text.DateFormat;
import java.util.Date;
import java.util.concurrent.TimeUnit;

public class TimestampFormatter {
    private static TimestampFormatter instance;

    private final Context context;
    private final DateFormat dateTimeFormat;
    private final DateFormat timeFormat;

    private TimestampFormatter(Context context) {
        this.context = context;
        // Both formats are built once, with the default locale and time zone at creation.
        this.dateTimeFormat = java.text.DateFormat.getDateTimeInstance();
        this.timeFormat = java.text.DateFormat.getTimeInstance(java.text.DateFormat.SHORT);
    }

    public CharSequence format(Date date) {
        if (date == null || date.getTime() <= 0) {
            return context.getString(R.string.n_a);
        } else {
            long time = date.getTime();
            long now = System.currentTimeMillis();
            // For example, with now at 10:00, 09:00 today shows only the time. 15:00 yesterday is
            // 19 hours ago but not today, so it shows date and time. Three days ago falls to the
            // relative branch.
            if (now > time && now - time < TimeUnit.DAYS.toMillis(1)) {
                // Timestamp lies less than a day in the past
                if (DateUtils.isToday(time)) {
                    // Timestamp is from today, show the time only
                    return timeFormat.format(date);
                } else {
                    return dateTimeFormat.format(date);
                }
            } else if (time >= now) {
                // Timestamps that are in the future get a formatted time representation
                return timeFormat.format(date);
            } else {
                // Otherwise use the relative time string
                return DateUtils.getRelativeTimeSpanString(date.getTime(), now, DateUtils.SECOND_IN_MILLIS);
            }
        }
    }

    public static TimestampFormatter getInstance() {
        if (instance == null) {
            // Created on first use from the application context, so later calls share the same
            // formats.
            instance = new TimestampFormatter(NelsonApp.getAppContext());
        }
        return instance;
    }

}
