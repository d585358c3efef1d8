/*
 * Checks a signed-out device's start-up. The test application must be `NelsonApp` and registered
 * as its context. The app must record FFmpeg support in default preferences, plant exactly one
 * Timber tree, start `SyncService` and save its Parse installation. Only after that is the splash
 * built, and it must lead to the tutorial.
 */
package co.welnevo.nelson;

import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;

import co.welnevo.nelson.activity.LoginActivity;
import co.welnevo.nelson.activity.MainActivity;
import co.welnevo.nelson.service.SyncService;
import co.welnevo.nelson.tutorial.TutorialActivity;

import com.parse.ParseInstallation;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.concurrent.Callable;

import timber.log.Timber;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The start of a signed-out device: the application as the host creates it, then the splash.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void appStartsAndSplashOpensTutorialWhenSignedOut() {
        final Application app = RuntimeEnvironment.getApplication();
        assertTrue(app instanceof NelsonApp);
        assertEquals(app, NelsonApp.getAppContext());
        // FFmpeg runs on this host, which the app records.
        AppDriver.runUntil("FFmpeg found supported", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The flag defaults to false, so the wait ends only once the app has written true
                // under this key.
                return PreferenceManager.getDefaultSharedPreferences(app).getBoolean("pref.ffmpeg.loaded", false);
            }
        });
        // More than one tree would mean logging was set up twice; zero would mean it never was.
        assertEquals(1, Timber.treeCount());
        boolean syncStarted = false;
        for (Intent service : shadowOf(app).getAllStartedServices()) {
            // Services started by implicit intent have no component, so the null check keeps them
            // from throwing; any one match sets the flag for good.
            syncStarted |= service.getComponent() != null
                    && SyncService.class.getName().equals(service.getComponent().getClassName());
        }
        assertTrue(syncStarted);
        // The installation reaches the Parse Server.
        AppDriver.runUntil("the installation saved", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The installation has an object id only after the server has stored it.
                return ParseInstallation.getCurrentInstallation().getObjectId() != null;
            }
        });

        // The splash is built with no signed-in user, so the tutorial rather than the login must
        // follow.
        Robolectric.buildActivity(SplashActivity.class).setup();
        AppDriver.follow(TutorialActivity.class);
    }
}
