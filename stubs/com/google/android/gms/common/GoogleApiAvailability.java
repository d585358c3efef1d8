package com.google.android.gms.common;

import android.content.Context;

/**
 * Stand-in for Google Play services' GoogleApiAvailability (play-services-base), which asks the
 * device's Google Play services program whether it is installed and up to date. That program is
 * not on a Robolectric device and its client library is not served, so this stand-in reports it
 * as present: {@link ConnectionResult#SUCCESS}. Everything else, such as getErrorString, comes
 * from GoogleApiAvailabilityLight in the served play-services-basement, as in the real class.
 */
public class GoogleApiAvailability extends GoogleApiAvailabilityLight {

    private static final GoogleApiAvailability INSTANCE = new GoogleApiAvailability();

    GoogleApiAvailability() {
    }

    public static GoogleApiAvailability getInstance() {
        return INSTANCE;
    }

    /**
     * Always SUCCESS: the stand-in services below need nothing installed on the device.
     */
    @Override
    public int isGooglePlayServicesAvailable(Context context) {
        return ConnectionResult.SUCCESS;
    }
}
