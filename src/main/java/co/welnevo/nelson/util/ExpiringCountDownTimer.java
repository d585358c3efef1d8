/*
 * Countdown with one-second ticks that remembers its total duration, so callers can tell whether a
 * new duration differs from it.
 */
package co.welnevo.nelson.util;

import android.os.CountDownTimer;

public abstract class ExpiringCountDownTimer extends CountDownTimer {

    private final long durationMillis;

    public ExpiringCountDownTimer(long millisInFuture) {
        super(millisInFuture, 1000);
        this.durationMillis = millisInFuture;
    }

    public boolean differsFrom(long millis) {
        return millis != durationMillis;
    }

}
