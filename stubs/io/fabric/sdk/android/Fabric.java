/*
 * Only the first call to with keeps its kits, which are logged and never initialized.
 */
package io.fabric.sdk.android;

import android.content.Context;
import android.util.Log;

/**
 * Stands in for Fabric (the SDK host that starts Crashlytics). It reports nothing anywhere: it
 * logs which kits the app starts.
 */
public class Fabric {
    private static final String TAG = "Fabric";
    private static Fabric singleton;
    private final Kit[] kits;

    private Fabric(Kit[] kits) {
        this.kits = kits;
    }

    public static Fabric with(Context context, Kit... kits) {
        if (singleton == null) {
            singleton = new Fabric(kits);
            for (Kit kit : kits) {
                Log.i(TAG, "Started " + kit.getIdentifier());
            }
        }
        return singleton;
    }
}
