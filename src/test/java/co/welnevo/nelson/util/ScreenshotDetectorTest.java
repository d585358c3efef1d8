/*
 * Counts the content observers on the external images Uri across the life of one
 * ScreenshotDetector. There is none after it is made, one while getNewScreenshots has a
 * subscriber, and none after unsubscribing. The count is what the detector leaves registered, so
 * it must return to zero once the watch ends.
 */
package co.welnevo.nelson.util;

import android.app.Application;
import android.provider.MediaStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowContentResolver;

import rx.Subscription;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * The snap viewer's screenshot watch: the media store is watched only while someone listens, so
 * a detector that is made and dropped (a snap closed before it loaded) leaves no observer behind.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ScreenshotDetectorTest {

    @Test
    public void mediaStoreIsWatchedOnlyWhileSubscribed() {
        ShadowContentResolver resolver = shadowOf(RuntimeEnvironment.getApplication().getContentResolver());
        // Making the detector registers nothing; the observer comes only with a subscription.
        ScreenshotDetector detector = new ScreenshotDetector(RuntimeEnvironment.getApplication());
        assertEquals(0, resolver.getContentObservers(MediaStore.Images.Media.EXTERNAL_CONTENT_URI).size());
        Subscription watch = detector.getNewScreenshots().subscribe();
        assertEquals(1, resolver.getContentObservers(MediaStore.Images.Media.EXTERNAL_CONTENT_URI).size());
        // Unsubscribing must remove the observer that the subscription added.
        watch.unsubscribe();
        assertEquals(0, resolver.getContentObservers(MediaStore.Images.Media.EXTERNAL_CONTENT_URI).size());
    }
}
