/*
 * Callback through which a row view receives a date, or null to clear it.
 */
package co.welnevo.nelson.callback;

import java.util.Date;

public interface DateHeaderListener {
    void setDate(Date date);
}
