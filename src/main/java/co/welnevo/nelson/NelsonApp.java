/*
 * Prepares the app's libraries once per process and then starts background sync. onCreate calls
 * four steps in a fixed order: crash reporting, the static application context, the FFmpeg binary
 * load, and the Parse, Facebook, Firebase and Timber setup in initParse. SyncService is started
 * last, after Parse has been initialized. The context stored in appContext is shared with other
 * code through getAppContext. The FFmpeg load reports its result asynchronously to FfmpegPrefs, so
 * other code reads that flag rather than waiting for the load.
 */
package co.welnevo.nelson;

import android.app.Application;
import android.content.Context;
import android.content.Intent;

import co.welnevo.nelson.model.FriendRequest;
import co.welnevo.nelson.model.User;
import co.welnevo.nelson.model.UserTokens;
import co.welnevo.nelson.service.SyncService;
import co.welnevo.nelson.util2.DebugChecker;
import co.welnevo.nelson.util2.FfmpegPrefs;

import com.facebook.FacebookSdk;
import com.github.hiteshsondhi88.libffmpeg.exceptions.FFmpegNotSupportedException;
import com.parse.Parse;
import com.parse.ParseFacebookUtils;
import com.parse.ParseInstallation;
import com.parse.ParseObject;
import com.parse.ParseUser;

import io.fabric.sdk.android.Fabric;

public class NelsonApp extends Application {
    private static Context appContext;

    @Override
    public void onCreate() {
        super.onCreate();
        // Crash reporting is set up before anything else, so failures in the later init steps can
        // be reported.
        initFabric();
        // getAppContext returns null until this line has run.
        appContext = getApplicationContext();
        initFfmpeg();
        initParse();
        startSyncService();
    }

    /**
     * Records in FfmpegPrefs whether the library loaded. onSuccess stores true. onFailure, or an
     * FFmpegNotSupportedException on this device, stores false.
     */
    private void initFfmpeg() {
        final FfmpegPrefs prefs = new FfmpegPrefs(getApplicationContext());
        com.github.hiteshsondhi88.libffmpeg.FFmpeg ffmpeg =
                com.github.hiteshsondhi88.libffmpeg.FFmpeg.getInstance(this);
        try {
            ffmpeg.loadBinary(new com.github.hiteshsondhi88.libffmpeg.LoadBinaryResponseHandler() {
                @Override
                public void onStart() {
                    timber.log.Timber.i("Ffmpeg start load");
                }

                @Override
                public void onFailure() {
                    timber.log.Timber.i("Ffmpeg failure");
                    prefs.setFfmpegLoaded(false);
                }

                @Override
                public void onSuccess() {
                    prefs.setFfmpegLoaded(true);
                }

                @Override
                public void onFinish() {
                    timber.log.Timber.i("Ffmpeg finish");
                }
            });
        } catch (FFmpegNotSupportedException e) {
            timber.log.Timber.i("Ffmpeg not supported");
            prefs.setFfmpegLoaded(false);
        }
    }

    private void startSyncService() {
        Intent intent = new Intent(this, SyncService.class);
        startService(intent);
    }

    private void initFabric() {
        // Crash reporting is disabled when DebugChecker reports a debuggable build, so development
        // crashes are not sent.
        com.crashlytics.android.core.CrashlyticsCore crashlyticsKit = new com.crashlytics.android.core.CrashlyticsCore.Builder()
                .disabled(DebugChecker.isDebuggable(this))
                .build();
        Fabric.with(this, new com.crashlytics.android.Crashlytics.Builder()
                .core(crashlyticsKit)
                .build());
    }

    private void initParse() {
        // The local datastore is turned on both here and in the configuration built below.
        Parse.enableLocalDatastore(this);

        // Parse requires subclasses to be registered before Parse.initialize, so these calls must
        // stay above it.
        ParseObject.registerSubclass(User.class);
        ParseObject.registerSubclass(FriendRequest.class);
        ParseObject.registerSubclass(UserTokens.class);

        // The application id, client key and server URL all come from string resources.
        Parse.Configuration config = new Parse.Configuration.Builder(this)
                .applicationId(getString(R.string.parse_app_id))
                .clientKey(getString(R.string.parse_client_key))
                .server(getString(R.string.parse_server))
                .enableLocalDataStore()
                .build();
        Parse.initialize(config);

        FacebookSdk.sdkInitialize(getApplicationContext());

        ParseFacebookUtils.initialize(this);
        // The current installation is saved in the background, so startup does not wait for the
        // network.
        ParseInstallation.getCurrentInstallation().saveInBackground();

        ParseUser.enableRevocableSessionInBackground();

        // getInstance is called only when at least one FirebaseApp exists. Firebase accepts
        // setPersistenceEnabled only before the database instance is first used, so this must run
        // early.
        if (!com.google.firebase.FirebaseApp.getApps(this).isEmpty()) {
            com.google.firebase.database.FirebaseDatabase database = com.google.firebase.database.FirebaseDatabase.getInstance();
            database.setPersistenceEnabled(true);
        }

        FacebookSdk.sdkInitialize(getApplicationContext());

        // Timber's debug tree is planted at the end of initParse, after everything above it.
        timber.log.Timber.plant(new timber.log.Timber.DebugTree());
    }

    /**
     * May return null if it is called before NelsonApp.onCreate has run.
     */
    public static Context getAppContext() {
        return appContext;
    }
}
