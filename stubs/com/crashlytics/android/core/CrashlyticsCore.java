package com.crashlytics.android.core;

import io.fabric.sdk.android.Kit;

/**
 * Stands in for Crashlytics' core kit: only whether reporting is disabled, which the Crashlytics
 * stand-in reads when it logs.
 */
public class CrashlyticsCore extends Kit {
    private final boolean disabled;

    CrashlyticsCore(boolean disabled) {
        this.disabled = disabled;
    }

    public boolean isDisabled() {
        return disabled;
    }

    @Override
    public String getIdentifier() {
        // The real kit's identifier is fixed; this stub adds a suffix when reporting is disabled.
        return "com.crashlytics.sdk.android.crashlytics-core" + (disabled ? " (disabled)" : "");
    }

    public static class Builder {
        private boolean disabled;

        public Builder disabled(boolean isDisabled) {
            this.disabled = isDisabled;
            return this;
        }

        public CrashlyticsCore build() {
            return new CrashlyticsCore(disabled);
        }
    }
}
