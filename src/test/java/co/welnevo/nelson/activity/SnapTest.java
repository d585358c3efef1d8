/*
 * Drives the snap camera from a group thread through two sends and checks the bytes that reached
 * storage. Robolectric's camera and recorder produce no media. The test therefore finds the file
 * each capture added by diffing the album directory, then fills it itself: with ffmpeg for the
 * clip and with a Bitmap for the photo. After save sees the camera finish, the upload service is
 * run and the thread's adapter is polled for the new snap. That snap's stored file is sampled with
 * assertColor: a bottom-left pixel must keep the blue background and a top pixel must show the
 * green stroke.
 */
package co.welnevo.nelson.activity;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import co.welnevo.nelson.AppDriver;
import co.welnevo.nelson.R;
import co.welnevo.nelson.adapter.chat.ChatAdapter;
import co.welnevo.nelson.contacts.FirebaseRefs;
import co.welnevo.nelson.message.MessageActivity;
import co.welnevo.nelson.model.attachment.VotableMedia;
import co.welnevo.nelson.model.data.Snap;
import co.welnevo.nelson.service.FileUploadService;
import co.welnevo.nelson.util2.MediaUtils;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Snaps from the snap camera. A held-down video with a stroke is sent as a view-once video
 * (type 7) whose uploaded clip has the stroke burned in by FFmpeg. A photo with a caption, a
 * stroke and an emoji is sent as a view-once photo (type 6) whose uploaded picture carries the
 * drawing. A cancelled hold ends its clip too, and back from a clip returns to the camera.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SnapTest {

    @Test
    public void videoAndPhotoSnaps() throws Exception {
        String me = AppDriver.signIn(AppDriver.newFacebookId("snap")).getObjectId();
        // The chat id returned here, with the thread name "tonight", is what the message activity
        // is opened on.
        final String chat = AppDriver.group(me, "Party", "tonight");
        Context app = RuntimeEnvironment.getApplication();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        MessageActivity thread = Robolectric.buildActivity(MessageActivity.class,
                MessageActivity.createIntent(app, null, chat, "tonight")).setup().get();
        // The adapter is read once and reused by the polling conditions, which scan it for the
        // newest snap of each type.
        final ChatAdapter list = (ChatAdapter) ((RecyclerView) thread.findViewById(R.id.recycler_view)).getAdapter();

        // A video: the button held down for two seconds, then a stroke drawn.
        SnapActivity camera = openSnapCamera(thread);
        View button = camera.findViewById(R.id.camera_button);
        // A hold that a parent takes over (a cancel) still ends the clip; back returns to the camera.
        button.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        button.dispatchTouchEvent(MotionEvent.obtain(0, 1000, MotionEvent.ACTION_MOVE, 10, 10, 0));
        // ACTION_CANCEL at 2000 ms takes the place of a release; the clip must still end, shown by
        // the video view becoming visible.
        button.dispatchTouchEvent(MotionEvent.obtain(0, 2000, MotionEvent.ACTION_CANCEL, 10, 10, 0));
        // Gives the app 200 ms to act on the cancel before the video view is checked.
        AppDriver.run(200);
        assertEquals(View.VISIBLE, camera.findViewById(R.id.video_view).getVisibility());
        // Back from the clip preview must bring the camera view back and hide the video view.
        camera.onBackPressed();
        assertEquals(View.VISIBLE, camera.findViewById(R.id.camera_view).getVisibility());
        assertEquals(View.GONE, camera.findViewById(R.id.video_view).getVisibility());
        // The album is listed before the second hold, so added can tell the new clip file from the
        // older ones.
        List<File> before = Arrays.asList(MediaUtils.getAlbumDir().listFiles());
        button.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        button.dispatchTouchEvent(MotionEvent.obtain(0, 1000, MotionEvent.ACTION_MOVE, 10, 10, 0));
        // A real release this time, two seconds after the press.
        button.dispatchTouchEvent(MotionEvent.obtain(0, 2000, MotionEvent.ACTION_UP, 10, 10, 0));
        assertEquals(View.VISIBLE, camera.findViewById(R.id.video_view).getVisibility());
        // The recorder's clip (Robolectric's recorder writes nothing): one blue second, 320 x 400.
        File clip = added(before);
        // Writes a one-second blue 320 x 400 clip in yuv420p over the recorder's empty file; the
        // -y flag the helper adds allows the overwrite.
        ffmpeg("-f", "lavfi", "-i", "color=c=blue:s=320x400:d=1", "-pix_fmt", "yuv420p", clip.getPath());
        draw(camera);
        // save returns only once the camera activity is finishing.
        save(camera);
        // Runs the upload service so the saved snap is sent to storage.
        AppDriver.serve(FileUploadService.class);
        AppDriver.runUntil("the sent video snap", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Holds once a type 7 snap is in the list and reports isVisible false.
                return snap(list, 7) != null && !snap(list, 7).isVisible();
            }
        });
        File frame = File.createTempFile("frame", ".png");
        // Extracts the first frame of the stored clip into a PNG so ImageIO can read it.
        ffmpeg("-i", stored(snap(list, 7)).getPath(), "-frames:v", "1", frame.getPath());
        BufferedImage sent = javax.imageio.ImageIO.read(frame);
        // The point (5, height minus 5) sits in the bottom-left corner, away from the stroke, so
        // it must still be blue.
        assertColor(Color.BLUE, sent.getRGB(5, sent.getHeight() - 5));
        // The point (100, 20) lies on the stroke drawn from (20, 20) to (200, 20), so it must be
        // the stroke's green.
        assertColor(0xFF3DD84C, sent.getRGB(100, 20));

        // A photo with a caption, a stroke and an emoji.
        camera = openSnapCamera(thread);
        button = camera.findViewById(R.id.camera_button);
        // A fresh album listing, since the clip from the first send is already in the album.
        before = Arrays.asList(MediaUtils.getAlbumDir().listFiles());
        button.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        // A press released after 100 ms takes a photo rather than recording.
        button.dispatchTouchEvent(MotionEvent.obtain(0, 100, MotionEvent.ACTION_UP, 10, 10, 0));
        AppDriver.run(200);
        // The camera's picture (Robolectric's camera gives no bytes): blue, 320 x 400.
        File shot = added(before);
        // Overwrites the camera's empty file with a blue 320 x 400 JPEG at quality 100.
        Bitmap picture = Bitmap.createBitmap(320, 400, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.BLUE);
        FileOutputStream out = new FileOutputStream(shot);
        picture.compress(Bitmap.CompressFormat.JPEG, 100, out);
        out.close();
        camera.findViewById(R.id.text).performClick();
        EditText caption = (EditText) camera.findViewById(R.id.caption_view);
        caption.setText("Here we go");
        // The done action ends caption editing before the drawing tool is used.
        caption.onEditorAction(EditorInfo.IME_ACTION_DONE);
        View drawing = draw(camera);
        // The emoji panel takes the palette's place.
        camera.findViewById(R.id.emoji).performClick();
        // Gives the emoji panel 500 ms to open before the palette's visibility is checked.
        AppDriver.run(500);
        assertEquals(View.GONE, camera.findViewById(R.id.palette).getVisibility());
        ((RecyclerView) camera.findViewById(R.id.recycler_view)).getChildAt(0).performClick();
        // Picking the first emoji adds a child to the drawing view, which then holds two.
        assertEquals(2, ((ViewGroup) drawing).getChildCount());
        AppDriver.run(100);
        save(camera);
        AppDriver.serve(FileUploadService.class);
        AppDriver.runUntil("the sent photo snap", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return snap(list, 6) != null && !snap(list, 6).isVisible();
            }
        });
        // The photo snap's stored file is an image, so it is read directly.
        sent = javax.imageio.ImageIO.read(stored(snap(list, 6)));
        assertColor(Color.BLUE, sent.getRGB(5, sent.getHeight() - 5));
        // The point (50, 10) sits in the top band where the stroke runs, so it must be green.
        assertColor(0xFF3DD84C, sent.getRGB(50, 10));
    }

    /** Camera, Snap in the thread. */
    private static SnapActivity openSnapCamera(MessageActivity thread) {
        ((ViewGroup) thread.findViewById(R.id.attachments_menu)).getChildAt(1).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Returns the SnapActivity started by the snap choice made in the thread's attachment
        // dialog.
        return AppDriver.follow(SnapActivity.class);
    }

    /** The file the camera added to the album since before. */
    private static File added(List<File> before) {
        // Copied into an ArrayList because the list from Arrays.asList is fixed-size, and
        // removeAll on it would throw.
        List<File> files = new ArrayList<>(Arrays.asList(MediaUtils.getAlbumDir().listFiles()));
        files.removeAll(before);
        // Throws when no file was added, failing the test. When several new files appear, the one
        // picked depends on listFiles' order, which is unspecified.
        return files.get(0);
    }

    /** A green stroke across the top of the picture. */
    private static View draw(SnapActivity camera) {
        // Enters draw mode, so the events below land on the draw view.
        camera.findViewById(R.id.draw).performClick();
        View drawing = camera.findViewById(R.id.draw_view);
        // One straight stroke: down at (20, 20), move to (200, 20), up there; every event carries
        // time 0.
        drawing.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 20, 20, 0));
        drawing.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 200, 20, 0));
        drawing.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 200, 20, 0));
        return drawing;
    }

    /** The snap's uploaded file under snaps/. */
    private static File stored(Snap snap) {
        String file = snap.getAttachment(VotableMedia.class).getMediaUrl();
        // Opens the path part of the storage download URL as a local file; Task.getResult throws
        // unless that task has already completed.
        return new File(Uri.parse(FirebaseRefs.snapStorageRef(file).getDownloadUrl().getResult().toString()).getPath());
    }

    /** Runs the machine's ffmpeg, overwriting its output, and fails unless it succeeds. */
    private static void ffmpeg(String... args) throws Exception {
        // -nostdin keeps ffmpeg off the test's input, -v error limits its output to errors, and -y
        // lets it overwrite; the caller's arguments follow.
        List<String> line = new ArrayList<>(Arrays.asList("ffmpeg", "-nostdin", "-v", "error", "-y"));
        line.addAll(Arrays.asList(args));
        // Error output is merged into standard output, so a single read captures ffmpeg's
        // messages.
        Process process = new ProcessBuilder(line).redirectErrorStream(true).start();
        // All output is read before waiting, so a full pipe cannot stall the process.
        String output = new String(process.getInputStream().readAllBytes());
        // ffmpeg's output becomes the failure message when the exit code is not 0.
        assertEquals(output, 0, process.waitFor());
    }

    /**
     * Saves from the toolbar menu, then waits until the camera activity finishes, which marks the
     * snap as handed off.
     */
    private static void save(final SnapActivity camera) {
        ((Toolbar) camera.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.action_save, 0);
        AppDriver.runUntil("the snap sent off", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return camera.isFinishing();
            }
        });
    }

    /** The list's last snap of type, or null. */
    private static Snap snap(ChatAdapter list, int type) {
        // Walks from the end, so the last matching item wins; an empty adapter returns null.
        for (int i = list.getItemCount() - 1; i >= 0; i--) {
            Object item = list.getItem(i);
            if (item instanceof Snap && ((Snap) item).getType() == type) {
                return (Snap) item;
            }
        }
        return null;
    }

    private static void assertColor(int expected, int actual) {
        // Each channel must be within 39 of the expected value, leaving room for JPEG and video
        // compression. Against Color.BLUE, a sample 0xFF0A05F0 differs by 10, 5 and 15 and passes,
        // while 0xFF0000B0 is 79 off in blue and fails.
        assertTrue(String.format("%08x near %08x", actual, expected),
                Math.abs(Color.red(expected) - Color.red(actual)) < 40
                        && Math.abs(Color.green(expected) - Color.green(actual)) < 40
                        && Math.abs(Color.blue(expected) - Color.blue(actual)) < 40);
    }
}
