/*
 * Runs the upload service through two launches of the main screen, with one photo sent between
 * them. After every start the test serves the service and waits for it to stop itself. The uploads
 * table, read through MessageCache, shows what was recorded. At the second launch, a file in the
 * album dir that no upload records is removed, while the sent photo's file stays.
 */
package co.welnevo.nelson.service;

import android.Manifest;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.support.v4.app.DialogFragment;

import co.welnevo.nelson.AppDriver;
import co.welnevo.nelson.R;
import co.welnevo.nelson.activity.MainActivity;
import co.welnevo.nelson.message.MessageActivity;
import co.welnevo.nelson.model.data.Attachment;
import co.welnevo.nelson.model.repositories.firebase.MessageCache;
import co.welnevo.nelson.util2.MediaUtils;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The upload service over two starts of the app. At each start it checks what uploads were
 * left and stops when nothing runs; an upload is recorded in the uploads table and the service
 * stops once its message is sent, or once the upload failed; at the next start, an album file
 * that no recorded upload refers to is removed while the photo's file stays.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class UploadServiceTest {

    @Test
    public void uploadsAreRecordedAndCheckedAtStart() throws Exception {
        String me = AppDriver.signIn(AppDriver.newFacebookId("uploader")).getObjectId();
        String chat = AppDriver.group(me, "Hikes", "views");
        Context app = RuntimeEnvironment.getApplication();
        // Camera and storage permissions let the camera flow and the album writes go ahead without
        // a prompt.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);

        Robolectric.buildActivity(MainActivity.class).setup();
        // Nothing is left from before, so the first start's check stops the service.
        stopsWhenDone(AppDriver.serve(FileUploadService.class));

        // A photo from the camera, sent.
        MessageActivity thread = Robolectric.buildActivity(MessageActivity.class,
                MessageActivity.createIntent(app, null, chat, "views")).setup().get();
        // A 40 by 30 green JPEG comes back from the camera, and Send in the "picker" dialog starts
        // its upload.
        Uri photo = AppDriver.cameraPhoto(thread, 40, 30, Color.GREEN, Bitmap.CompressFormat.JPEG);
        ((DialogFragment) thread.getSupportFragmentManager().findFragmentByTag("picker")).getDialog()
                .findViewById(R.id.send_button).performClick();
        stopsWhenDone(AppDriver.serve(FileUploadService.class));
        Attachment[] uploads = AppDriver.await(new MessageCache(app).getUploads());
        assertEquals(1, uploads.length);
        assertEquals(photo, uploads[0].getUri());
        assertTrue(uploads[0].getName().startsWith("gs://sample-app.appspot.example/v1/snaps/"));

        // A photo whose file went before its upload: the upload fails and the service still stops.
        FileUploadService.startUploadToSnap(app, Uri.fromFile(new File(MediaUtils.getAlbumDir(), "gone.jpg")),
                chat, "views");
        stopsWhenDone(AppDriver.serve(FileUploadService.class));

        // A picture an interrupted capture left in the album; then the app starts again.
        File stale = File.createTempFile("media_", ".jpg", MediaUtils.getAlbumDir());
        Robolectric.buildActivity(MainActivity.class).setup();
        stopsWhenDone(AppDriver.serve(FileUploadService.class));
        // The second start's check deletes the unrecorded file but keeps the photo, which the
        // uploads table still names.
        assertFalse(stale.exists());
        assertTrue(new File(photo.getPath()).exists());
    }

    /**
     * Waits until the given service has stopped itself.
     */
    private static void stopsWhenDone(final FileUploadService service) {
        AppDriver.runUntil("the upload service stopped", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return shadowOf(service).isStoppedBySelf();
            }
        });
    }
}
