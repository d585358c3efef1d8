package com.google.android.gms.location;

/**
 * Stand-in for Google Play services' LocationRequest (play-services-location): the accuracy and
 * rate a caller asks of the fused location provider.
 */
public final class LocationRequest {

    /**
     * The most accurate fixes there are: the stand-in provider listens to GPS and the network.
     */
    public static final int PRIORITY_HIGH_ACCURACY = 100;

    /**
     * Fixes at about city-block accuracy: the stand-in provider listens to the network only. The
     * default, as in the real class.
     */
    public static final int PRIORITY_BALANCED_POWER_ACCURACY = 102;

    private int priority = PRIORITY_BALANCED_POWER_ACCURACY;
    private long interval = 60 * 60 * 1000L;
    private long fastestInterval = interval / 6;
    private boolean fastestIntervalSet;

    private LocationRequest() {
    }

    public static LocationRequest create() {
        return new LocationRequest();
    }

    /**
     * Any value is kept here; the real setter throws IllegalArgumentException for a value that is
     * not one of its priorities.
     */
    public LocationRequest setPriority(int priority) {
        this.priority = priority;
        return this;
    }

    /**
     * The wanted time between fixes in ms. Until setFastestInterval is called the fastest
     * interval follows at a sixth of this, as in the real class.
     */
    public LocationRequest setInterval(long millis) {
        if (millis < 0) {
            throw new IllegalArgumentException("invalid interval: " + millis);
        }
        this.interval = millis;
        if (!fastestIntervalSet) {
            fastestInterval = millis / 6;
        }
        return this;
    }

    public LocationRequest setFastestInterval(long millis) {
        if (millis < 0) {
            throw new IllegalArgumentException("invalid interval: " + millis);
        }
        this.fastestInterval = millis;
        this.fastestIntervalSet = true;
        return this;
    }

    public int getPriority() {
        return priority;
    }

    public long getInterval() {
        return interval;
    }

    public long getFastestInterval() {
        return fastestInterval;
    }
}
