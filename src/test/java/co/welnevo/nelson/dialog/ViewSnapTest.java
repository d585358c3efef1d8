/*
 * Follows a snap from upload to its once-only view on the thread screen. The test builds a group
 * with Ann, uploads a green PNG to Storage and has Ann send a snap message naming that file. It
 * opens the snap through its row, waits for the picture and the viewed mark, adds a media-store
 * image to trigger screenshot reporting, closes the dialog and checks the row status and the
 * once-only toast. Two more snaps, sent through newSnap, cover a file missing from storage and a
 * dialog closed early. newSnap, tap and holder all work on the thread's list view, so they need
 * the activity set up first.
 */
package co.welnevo.nelson.dialog;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.provider.MediaStore;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import co.welnevo.nelson.AppDriver;
import co.welnevo.nelson.R;
import co.welnevo.nelson.message.MessageActivity;

import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageMetadata;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/**
 * A snap another member sent opens once: it is shown, marked viewed, and a screenshot taken
 * while it shows is reported to the sender; afterwards the row says when it was received and a tap
 * only says that a snap is seen once. A snap whose file is gone stays on its spinner, and one closed
 * before its picture's address arrives loads nothing.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ViewSnapTest {

    @Test
    public void snapIsSeenOnceAndScreenshotReported() throws Exception {
        final String me = AppDriver.signIn(AppDriver.newFacebookId("viewer")).getObjectId();
        String ann = AppDriver.createUser(AppDriver.newFacebookId("ann")).optString("objectId");
        String chat = AppDriver.group(me, "Secrets", "whispers", ann);
        // Ann's snap: a green picture in storage, then her message.
        Bitmap picture = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.GREEN);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // For PNG the quality argument has no effect, since the format is lossless.
        picture.compress(Bitmap.CompressFormat.PNG, 100, png);
        // The last segment of this storage path is the fileID the message carries, which is how
        // the snap finds its picture.
        FirebaseStorage.getInstance().getReferenceFromUrl("gs://sample-app.appspot.example/v1/snaps/ann-snap")
                .putBytes(png.toByteArray(), new StorageMetadata.Builder().setContentType("image/png").build());
        // The push key becomes the message uuid, and the same key later builds the path where the
        // viewed and screenshot marks are read.
        String key = AppDriver.ref("v1/chats").push().getKey();
        // The info map is the message body; newSnap later changes uuid and fileID in this same
        // map, so type, text and duration carry over to later snaps.
        Map<String, Object> info = new HashMap<>();
        info.put("type", 6);
        info.put("text", "snap");
        info.put("uuid", key);
        info.put("fileID", "ann-snap");
        info.put("duration", 10);
        // The message is sent as Ann, so the snap comes from another member and is viewable by me.
        AppDriver.task(ann, "sendMessage", "chatID", chat, "threadName", "whispers",
                "messagePayload", Collections.singletonMap("info", info));

        final Context app = RuntimeEnvironment.getApplication();
        final MessageActivity thread = Robolectric.buildActivity(MessageActivity.class,
                MessageActivity.createIntent(app, null, chat, "whispers")).setup().get();
        final View list = thread.findViewById(R.id.recycler_view);
        // A row showing the tap-to-view text means the snap has arrived and is not yet viewed.
        AppDriver.runUntil("the snap", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return AppDriver.textView(list, app.getString(R.string.tap_to_view)) != null;
            }
        });
        // tap climbs from the status text to the row's message holder and clicks that, since the
        // holder is the view being clicked.
        tap(list.findViewById(R.id.snap_status));
        final DialogFragment snap = (DialogFragment) thread.getSupportFragmentManager().findFragmentByTag("snapView");
        AppDriver.runUntil("the snap shown", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Shown means both that a drawable is set and that the spinner is gone; either
                // alone could be a partial load.
                return ((ImageView) snap.getDialog().findViewById(R.id.snap_image)).getDrawable() != null
                        && snap.getDialog().findViewById(R.id.progress_view).getVisibility() == View.GONE;
            }
        });
        // The message path is built from the chat, then the thread name, then the uuid key.
        final String message = "v1/chats/" + chat + "/messages/whispers/" + key;
        AppDriver.runUntil("the snap marked viewed", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The viewed mark is keyed by my object id under snapViews.
                return AppDriver.value(message + "/snapViews/" + me) != null;
            }
        });

        // A screenshot lands in the media store while the snap shows.
        ContentValues shot = new ContentValues();
        shot.put(MediaStore.Images.Media.DISPLAY_NAME, "Screenshot_20261215.png");
        shot.put(MediaStore.Images.Media.MIME_TYPE, "image/png");
        app.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, shot);
        // The explicit notifyChange on the same URI tells any observer registered on it about the
        // new image while the snap is open.
        app.getContentResolver().notifyChange(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null);
        AppDriver.runUntil("the screenshot reported", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Only the presence of the report's timestamp under my id is checked, not its
                // value.
                return AppDriver.value(message + "/snapScreenshots/" + me + "/kTimestampOfScreenshot") != null;
            }
        });
        // The screenshot is also signalled to me by a toast.
        assertEquals("Screenshot detected!", ShadowToast.getTextOfLatestToast());

        ((AlertDialog) snap.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Only the Received prefix is checked, since the rest of the status text can vary.
        AppDriver.runUntil("the row marked received", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ((TextView) list.findViewById(R.id.snap_status)).getText().toString().startsWith("Received ");
            }
        });
        // Toasts are cleared so the next assertion sees only the toast from the second tap.
        ShadowToast.reset();
        tap(list.findViewById(R.id.snap_status));
        assertEquals(app.getString(R.string.snap_can_only_be_viewed_once), ShadowToast.getTextOfLatestToast());
        // A viewed snap gives the toast and opens no dialog.
        assertNull(thread.getSupportFragmentManager().findFragmentByTag("snapView"));

        // A snap whose file is gone from storage opens on its spinner, without its address.
        tap(newSnap(ann, chat, info, "ann-lost", list));
        // A fixed run rather than a poll is used, because the expected outcome is that nothing
        // changes.
        AppDriver.run(500);
        DialogFragment lost = (DialogFragment) thread.getSupportFragmentManager().findFragmentByTag("snapView");
        // A spinner still visible after the wait shows the missing file leaves the dialog loading.
        assertEquals(View.VISIBLE, lost.getDialog().findViewById(R.id.progress_view).getVisibility());

        // A snap closed before its picture's address arrives loads nothing.
        lost.dismiss();
        // The holder is clicked directly instead of through tap, and only the fragment transaction
        // is committed, so the dialog is closed before main-looper tasks can deliver the picture's
        // address.
        holder(newSnap(ann, chat, info, "ann-snap", list)).performClick();
        thread.getSupportFragmentManager().executePendingTransactions();
        DialogFragment closed = (DialogFragment) thread.getSupportFragmentManager().findFragmentByTag("snapView");
        ((AlertDialog) closed.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppDriver.run(500);
        // After the run the dialog fragment is still absent, so the late address did not bring the
        // snap back.
        assertNull(thread.getSupportFragmentManager().findFragmentByTag("snapView"));
    }

    /** Sends Ann's snap of the stored file as a new message; returns its row's status once shown. */
    private static View newSnap(String ann, String chat, Map<String, Object> info, String file, final View list) {
        // Mutates the caller's map: each call gets a new uuid and the given fileID, and the rest
        // of the payload is kept.
        info.put("uuid", AppDriver.ref("v1/chats").push().getKey());
        info.put("fileID", file);
        AppDriver.task(ann, "sendMessage", "chatID", chat, "threadName", "whispers",
                "messagePayload", Collections.singletonMap("info", info));
        final String tapToView = list.getContext().getString(R.string.tap_to_view);
        // Polls until some row shows the tap-to-view text, then returns that text view.
        AppDriver.runUntil("the snap " + file, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return AppDriver.textView(list, tapToView) != null;
            }
        });
        return AppDriver.textView(list, tapToView);
    }

    /** Taps the message holder of the row that view is in. */
    private static void tap(View view) {
        holder(view).performClick();
        AppDriver.run(100);
    }

    /** The message holder of the row that view is in. */
    private static View holder(View view) {
        // Walks up through parents until an ancestor contains message_holder; findViewById also
        // matches the view itself. The loop requires the view to sit inside such a row.
        while (view.findViewById(R.id.message_holder) == null) {
            view = (View) view.getParent();
        }
        return view.findViewById(R.id.message_holder);
    }
}
