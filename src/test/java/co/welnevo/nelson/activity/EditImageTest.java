/*
 * Sends a camera photo after editing it. A blue 60 by 80 photo is taken through the picker and
 * opened in `EditImageActivity`, where the test draws a stroke and adds an emoji. The saved JPEG
 * is checked pixel by pixel for photo, stroke and emoji. That result is handed back to the thread,
 * the upload service is run, and the test waits for the photo row to show.
 */
package co.welnevo.nelson.activity;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.SystemClock;
import android.support.v4.app.DialogFragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MotionEvent;
import android.widget.TextView;

import co.welnevo.nelson.AppDriver;
import co.welnevo.nelson.R;
import co.welnevo.nelson.adapter.chat.ChatAdapter;
import co.welnevo.nelson.message.MessageActivity;
import co.welnevo.nelson.model.attachment.MediaAttachment;
import co.welnevo.nelson.service.FileUploadService;
import co.welnevo.nelson.widget.draw.DrawCoordinatorView;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * A camera photo, edited before it is sent: the editor shows the photo, draws a stroke in
 * the palette's colour and adds an emoji; Save gives back a JPEG of all three, which the picker
 * sends.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EditImageTest {

    @Test
    public void editedCameraPhotoIsSent() throws Exception {
        String me = AppDriver.signIn(AppDriver.newFacebookId("editor")).getObjectId();
        // Returns the chat id of a new group with me in it, used both to open the thread and to
        // build the server path checked at the end.
        final String chat = AppDriver.group(me, "Art", "sketches");
        Context app = RuntimeEnvironment.getApplication();
        // Granting camera and storage permissions up front lets the picker go straight to the
        // camera and file paths.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        MessageActivity thread = Robolectric.buildActivity(MessageActivity.class,
                MessageActivity.createIntent(app, null, chat, "sketches")).setup().get();

        // Camera, Normal: the camera app writes a blue photo where the picker asked.
        AppDriver.cameraPhoto(thread, 60, 80, Color.BLUE, Bitmap.CompressFormat.PNG);
        // The picker fragment is found by its tag "picker" once the camera photo is taken.
        DialogFragment picker = (DialogFragment) thread.getSupportFragmentManager().findFragmentByTag("picker");
        picker.getDialog().findViewById(R.id.edit_button).performClick();

        // The editor is started for result; the test builds it by hand from that intent so the
        // same intent can be answered later.
        ShadowActivity.IntentForResult edit = shadowOf(thread).getNextStartedActivityForResult();
        final EditImageActivity editor = Robolectric.buildActivity(EditImageActivity.class, edit.intent).setup().get();
        final DrawCoordinatorView drawing = (DrawCoordinatorView) editor.findViewById(R.id.draw_view);
        // The photo loads asynchronously; it has arrived once it is the drawing view's background
        // as a `BitmapDrawable`.
        AppDriver.runUntil("the photo in the editor", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return drawing.getBackground() instanceof BitmapDrawable;
            }
        });
        // A stroke across the top, in the palette's first colour, and an emoji.
        long now = SystemClock.uptimeMillis();
        // Down at (20,20), move to (200,20) and up there draw a horizontal stroke along y = 20
        // from x = 20 to x = 200.
        drawing.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 20, 20, 0));
        drawing.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 200, 20, 0));
        drawing.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 200, 20, 0));
        editor.findViewById(R.id.emoji).performClick();
        AppDriver.run(100);
        final ViewPager palette = (ViewPager) editor.findViewById(R.id.view_pager);
        RecyclerView emojis = null;
        // Every `RecyclerView` child overwrites the previous match, so the last list in the pager
        // is the one used.
        for (int i = 0; i < palette.getChildCount(); i++) {
            emojis = palette.getChildAt(i) instanceof RecyclerView ? (RecyclerView) palette.getChildAt(i) : emojis;
        }
        emojis.getChildAt(0).performClick();
        // An emoji is added as a child `TextView` of the drawing view, not painted into the stroke
        // layer.
        assertEquals(1, drawing.getChildCount());
        String emoji = ((TextView) drawing.getChildAt(0)).getText().toString();
        // Requiring the first code point above 0x2000 rules out plain letters; for example U+1F600
        // passes and 'A' (0x41) fails.
        assertTrue(emoji.codePointAt(0) > 0x2000);
        AppDriver.run(100);
        ((Toolbar) editor.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.action_save, 0);

        // The JPEG holds the photo, the stroke and the emoji; the picker sends it.
        Intent saved = shadowOf(editor).getResultIntent();
        assertTrue(editor.isFinishing());
        BufferedImage image = javax.imageio.ImageIO.read(new File(saved.getData().getPath()));
        // The saved image has the drawing view's width, not the photo's 60 pixels.
        assertEquals(drawing.getWidth(), image.getWidth());
        // Five pixels in from the bottom-left corner only the photo shows, so that pixel must stay
        // near blue.
        assertColor(Color.BLUE, image.getRGB(5, image.getHeight() - 5));
        // The point (100,20) lies on the stroke drawn earlier and must be near the palette colour
        // it was drawn in.
        assertColor(0xfff44336, image.getRGB(100, 20));
        int middle = image.getRGB(image.getWidth() / 2, image.getHeight() / 2);
        // The centre must differ from the photo's blue: either its blue channel is more than 60
        // from 255 or its red is above 60.
        assertTrue("the emoji", Math.abs(Color.blue(middle) - 255) > 60 || Color.red(middle) > 60);
        // Answering the thread's edit request with the editor's own result intent hands the saved
        // file to the picker to send.
        shadowOf(thread).receiveResult(edit.intent, Activity.RESULT_OK, saved);
        AppDriver.serve(FileUploadService.class);
        final ChatAdapter list = (ChatAdapter) ((RecyclerView) thread.findViewById(R.id.recycler_view)).getAdapter();
        final Uri sent = saved.getData();
        // My photo row: the local copy of the edited file, or the server's copy once it is stored.
        AppDriver.runUntil("the edited photo in the thread", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                int last = list.getItemCount() - 1;
                // The last row must have view type 1002. It must also carry the saved file's URI,
                // or have a photo URL at this message's attachment path on the server.
                return last >= 0 && list.getItemViewType(last) == 1002
                        && (sent.equals(list.getItem(last).getAttachment(MediaAttachment.class).getUri())
                        || AppDriver.value("v1/chats/" + chat + "/messages/sketches/" + list.getItem(last).getKey()
                        + "/info/attachments/photo/url") != null);
            }
        });
    }

    /**
     * Each channel must be within 39 of the expected value; for example 0xff1010f0 against
     * 0xff0000ff differs by 16, 16 and 15 and passes.
     */
    private static void assertColor(int expected, int actual) {
        assertTrue(String.format("%08x near %08x", actual, expected),
                Math.abs(Color.red(expected) - Color.red(actual)) < 40
                        && Math.abs(Color.green(expected) - Color.green(actual)) < 40
                        && Math.abs(Color.blue(expected) - Color.blue(actual)) < 40);
    }
}
