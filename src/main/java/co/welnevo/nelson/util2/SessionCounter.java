package co.welnevo.nelson.util2;

public class SessionCounter {

    private static final String TAG = SessionCounter.class.getSimpleName();
    /**
     * Not clamped: more stop calls than start calls make the count negative; reset sets it back to
     * zero.
     */
    private static int count = 0;

    public static void start() {
        count++;
        timber.log.Timber.i("Started. Total: " + count);
    }

    public static void stop() {
        count--;
        timber.log.Timber.i("Stopped. Total: " + count);
    }

    public static void reset() {
        count = 0;
        timber.log.Timber.i("Reset. Total: " + count);
    }
}
