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

import com.facebook.h;
import com.github.hiteshsondhi88.libffmpeg.exceptions.FFmpegNotSupportedException;
import com.parse.Parse;
import com.parse.ParseFacebookUtils;
import com.parse.ParseInstallation;
import com.parse.ParseObject;
import com.parse.ParseUser;

import io.fabric.sdk.android.c_2;

/**
 * Application entry point. Keeps the application context in a static field so code without a
 * Context can reach it through getAppContext.
 */
public class NelsonApp extends Application {
    private static Context appContext;

    @Override
    public void onCreate() {
        super.onCreate();
        // Fabric is set up first in onCreate, before the Ffmpeg, Parse and sync steps run.
        initFabric();
        // Assigned before the remaining init steps, so any of them that call getAppContext get a
        // non-null value.
        appContext = getApplicationContext();
        initFfmpeg();
        initParse();
        startSyncService();
    }

    /**
     * Records in FfmpegPrefs whether the library loaded. Callback c stores true. Callback b, or an
     * FFmpegNotSupportedException on this device, stores false.
     */
    private void initFfmpeg() {
        final FfmpegPrefs prefs = new FfmpegPrefs(getApplicationContext());
        com.github.hiteshsondhi88.libffmpeg.d ffmpeg =
                com.github.hiteshsondhi88.libffmpeg.d.a(this);
        try {
            ffmpeg.a(new com.github.hiteshsondhi88.libffmpeg.j() {
                @Override
                public void a() {
                    c.a.a_2.b("Ffmpeg start load");
                }

                @Override
                public void b() {
                    c.a.a_2.b("Ffmpeg failure");
                    prefs.setFfmpegLoaded(false);
                }

                @Override
                public void c() {
                    prefs.setFfmpegLoaded(true);
                }

                @Override
                public void d() {
                    c.a.a_2.b("Ffmpeg finish");
                }
            });
        } catch (FFmpegNotSupportedException e) {
            c.a.a_2.b("Ffmpeg not supported");
            prefs.setFfmpegLoaded(false);
        }
    }

    private void startSyncService() {
        Intent intent = new Intent(this, SyncService.class);
        startService(intent);
    }

    private void initFabric() {
        com.b.a.c.f crashlyticsKit = new com.b.a.c.f.a_2()
                .a(DebugChecker.isDebuggable(this))
                .a();
        c_2.a(this, new com.b.a.a_2.a_3()
                .a(crashlyticsKit)
                .a());
    }

    private void initParse() {
        // The local datastore is enabled before Parse.initialize, as Parse requires. The builder
        // below enables it too.
        Parse.enableLocalDatastore(this);

        // Subclasses are registered before initialize, so fetched objects come back as these model
        // types.
        ParseObject.registerSubclass(User.class);
        ParseObject.registerSubclass(FriendRequest.class);
        ParseObject.registerSubclass(UserTokens.class);

        Parse.Configuration config = new Parse.Configuration.Builder(this)
                .applicationId(getString(R.string.parse_app_id))
                .clientKey(getString(R.string.parse_client_key))
                .server(getString(R.string.parse_server))
                .enableLocalDataStore()
                .build();
        Parse.initialize(config);

        h.a(getApplicationContext());

        ParseFacebookUtils.initialize(this);
        ParseInstallation.getCurrentInstallation().saveInBackground();

        ParseUser.enableRevocableSessionInBackground();

        if (!com.google.firebase.a_2.a(this).isEmpty()) {
            com.google.firebase.database.f database = com.google.firebase.database.f.a();
            database.a(true);
        }

        h.a(getApplicationContext());

        c.a.a_2.a(new c.a.a_2.a_3());
    }

    /**
     * Null until onCreate has run.
     */
    public static Context getAppContext() {
        return appContext;
    }
}
