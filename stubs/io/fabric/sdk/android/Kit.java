package io.fabric.sdk.android;

/**
 * Stands in for Fabric's Kit: the base type of what Fabric.with takes (here only Crashlytics and
 * CrashlyticsCore).
 */
public abstract class Kit {
    /** The kit's name, for the log. */
    public abstract String getIdentifier();
}
