package com.crashlytics.android;

import android.util.Log;

import com.crashlytics.android.core.CrashlyticsCore;

import io.fabric.sdk.android.Kit;

/**
 * Stands in for Crashlytics (crash and error reporting). Nothing is sent anywhere: a caught
 * exception the app reports is written to the log, marked when reporting is disabled.
 */
public class Crashlytics extends Kit {
    private static final String TAG = "Crashlytics";
    private static volatile Crashlytics instance;
    private final CrashlyticsCore core;

    Crashlytics(CrashlyticsCore core) {
        this.core = core;
        // Registers itself as soon as it is built, whereas the real kit is found through Fabric
        // only after Fabric.with has received it.
        instance = this;
    }

    @Override
    public String getIdentifier() {
        return "com.crashlytics.sdk.android.crashlytics";
    }

    /** Logs the exception (the real one records it for the next report). */
    public static void logException(Throwable throwable) {
        Crashlytics crashlytics = instance;
        if (crashlytics == null) {
            Log.w(TAG, "Crashlytics must be initialized by calling Fabric.with(Context) prior to logging exceptions.");
        }
        boolean disabled = crashlytics != null && crashlytics.core.isDisabled();
        Log.e(TAG, disabled ? "logException (reporting disabled)" : "logException", throwable);
    }

    public static class Builder {
        private CrashlyticsCore core;

        public Builder core(CrashlyticsCore core) {
            this.core = core;
            return this;
        }

        public Crashlytics build() {
            return new Crashlytics(core != null ? core : new CrashlyticsCore.Builder().build());
        }
    }
}
