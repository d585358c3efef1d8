/*
 * Serves the sync service after sign-in and checks that it stops itself. It also checks that the
 * next service started is the upload service with the check_cache action. That upload service is
 * then served, and the test waits until it also stops itself, since with no uploads recorded there
 * is nothing left to check.
 */
package co.welnevo.nelson.service;

import android.content.Intent;

import co.welnevo.nelson.AppDriver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The sync service that the app starts at launch hands the pending uploads to the upload
 * service's cache check and stops; the cache check, with nothing left behind, stops as well.
 */
@RunWith(RobolectricTestRunner.class)
public class SyncServiceTest {

    @Test
    public void syncServiceStartsCacheCheckAndStops() {
        AppDriver.signIn(AppDriver.newFacebookId("sync"));
        SyncService sync = AppDriver.serve(SyncService.class);
        assertTrue(shadowOf(sync).isStoppedBySelf());

        // peek leaves the intent queued; the test only reads its class name and action.
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService();
        assertEquals(FileUploadService.class.getName(), next.getComponent().getClassName());
        assertEquals("check_cache", next.getAction());
        // Serving the upload service runs the queued cache check, which must end with the service
        // stopping itself.
        final FileUploadService upload = AppDriver.serve(FileUploadService.class);
        AppDriver.runUntil("the cache check done", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return shadowOf(upload).isStoppedBySelf();
            }
        });
    }
}
