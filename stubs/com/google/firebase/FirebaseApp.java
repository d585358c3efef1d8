package com.google.firebase;

import android.content.Context;

import java.util.Collections;
import java.util.List;

/**
 * Stands in for Firebase's FirebaseApp. A real app is initialised at start from its resources;
 * here the default app always exists and holds the application context. There is one default app
 * per Application object, as there is one per process on a device (under Robolectric each test
 * creates a new Application, so it gets a new app and new per-app instances such as FirebaseAuth).
 */
public class FirebaseApp {

    private static FirebaseApp defaultApp;

    private final Context applicationContext;

    private FirebaseApp(Context applicationContext) {
        this.applicationContext = applicationContext;
    }

    /** The default app, the only one. */
    public static synchronized List<FirebaseApp> getApps(Context context) {
        Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        // The real getApps never creates an app and lists only apps already initialised, so it can
        // be empty; this stub always returns one.
        if (defaultApp == null || defaultApp.applicationContext != app) {
            defaultApp = new FirebaseApp(app);
        }
        return Collections.singletonList(defaultApp);
    }

    /** The default app of the running application. */
    public static synchronized FirebaseApp getInstance() {
        Context current = null;
        try {
            current = (Context) Class.forName("android.app.ActivityThread")
                    .getMethod("currentApplication").invoke(null);
        } catch (ReflectiveOperationException | RuntimeException e) {
            // no running application: keep the app getApps made, if any
        }
        if (current != null && (defaultApp == null || defaultApp.applicationContext != current)) {
            defaultApp = new FirebaseApp(current);
        }
        if (defaultApp == null) {
            throw new IllegalStateException("Default FirebaseApp is not initialized in this process");
        }
        return defaultApp;
    }

    public Context getApplicationContext() {
        return applicationContext;
    }
}
