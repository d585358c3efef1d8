/*
 * Covers the gallery photo path end to end. A red PNG is registered in the shadow content
 * resolver, pick drives the gallery intent and the picker dialog, and AppDriver.serve runs
 * FileUploadService to upload the picture. An adapter observer records the newest photo attachment
 * on each insertion, which shows that the first row came from the gallery URI before the upload. A
 * URI with no stream behind it then makes the upload fail with a notification. The last part
 * deletes the sent photo from the database and sends a text to check that the failed local row is
 * dropped. photo, photos and snap read the adapter and skip items that are not Snaps.
 */
package co.welnevo.nelson.message;

import android.Manifest;
import android.app.Activity;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;

import co.welnevo.nelson.AppDriver;
import co.welnevo.nelson.R;
import co.welnevo.nelson.adapter.chat.ChatAdapter;
import co.welnevo.nelson.model.attachment.MediaAttachment;
import co.welnevo.nelson.model.data.Snap;
import co.welnevo.nelson.service.FileUploadService;

import com.bumptech.glide.load.resource.bitmap.GlideBitmapDrawable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.function.Supplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * A photo from the gallery, through the image picker, shows at once as a local row and then
 * as the sent message with its uploaded picture; a picture the gallery cannot give back fails the
 * upload with the failure notification, and its local row goes when the next message comes.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SendPhotoTest {

    @Test
    public void galleryPhotoIsSentWithItsPicture() throws Exception {
        String me = AppDriver.signIn(AppDriver.newFacebookId("photo")).getObjectId();
        String chat = AppDriver.group(me, "Trip", "pics");
        Context app = RuntimeEnvironment.getApplication();
        // Reading the picture needs storage permission granted on the application shadow.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        // A red picture in the gallery.
        final File file = new File(app.getCacheDir(), "gallery-7.png");
        Bitmap picture = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.RED);
        FileOutputStream out = new FileOutputStream(file);
        picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.DISPLAY_NAME, "beach.png");
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/png");
        Uri photo = app.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        // Each open of the URI gets a fresh stream on the file, so the picture can be read more
        // than once.
        shadowOf(app.getContentResolver()).registerInputStreamSupplier(photo, new Supplier<InputStream>() {
            @Override
            public InputStream get() {
                try {
                    return new FileInputStream(file);
                } catch (FileNotFoundException e) {
                    throw new AssertionError(e);
                }
            }
        });

        final MessageActivity thread = Robolectric.buildActivity(MessageActivity.class,
                MessageActivity.createIntent(app, null, chat, "pics")).setup().get();
        final RecyclerView rows = (RecyclerView) thread.findViewById(R.id.recycler_view);
        final ChatAdapter list = (ChatAdapter) rows.getAdapter();
        final List<MediaAttachment> shown = new ArrayList<>();
        // Only insertions are recorded, each noting the newest photo row at that moment, so
        // shown.get(0) is the row built from the gallery URI.
        list.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onItemRangeInserted(int start, int count) {
                shown.add(photo(list));
            }
        });
        pick(thread, photo);
        AppDriver.serve(FileUploadService.class);
        AppDriver.runUntil("the sent photo", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Done when the newest photo row has its uploaded url and is the only photo,
                // meaning the local row was replaced rather than joined by the sent one.
                return photo(list) != null && photo(list).getUrl() != null && photos(list) == 1;
            }
        });
        // Shown at once from the gallery, then as sent.
        assertEquals(photo, shown.get(0).getUri());
        AppDriver.runUntil("the picture in its row", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                Drawable drawn = ((ImageView) rows.findViewById(R.id.message_image)).getDrawable();
                // A crossfade can wrap the picture in a TransitionDrawable whose layer 1 is the
                // incoming image; a red pixel at 0,0 shows that the uploaded bytes are the gallery
                // picture.
                drawn = drawn instanceof TransitionDrawable ? ((TransitionDrawable) drawn).getDrawable(1) : drawn;
                return drawn instanceof GlideBitmapDrawable
                        && ((GlideBitmapDrawable) drawn).getBitmap().getPixel(0, 0) == Color.RED;
            }
        });
        // The url must lie under v1/snaps in the storage bucket.
        assertTrue(photo(list).getUrl().contains("/firebase-storage/sample-app.appspot.example/v1/snaps/"));
        // Opened again, the thread shows the sent photo alone.
        final ChatAdapter again = (ChatAdapter) ((RecyclerView) Robolectric.buildActivity(MessageActivity.class,
                MessageActivity.createIntent(app, null, chat, "pics")).setup().get()
                .findViewById(R.id.recycler_view)).getAdapter();
        // A fresh screen loads only what the database holds, so a count of 1 shows that no local
        // row was stored.
        AppDriver.runUntil("the thread again", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return photo(again) != null && photo(again).getUrl() != null;
            }
        });
        assertEquals(1, photos(again));

        // A picture the gallery no longer has: the upload fails and says so.
        Uri gone = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "999");
        pick(thread, gone);
        AppDriver.serve(FileUploadService.class);
        final NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        AppDriver.runUntil("the failure notification", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return shadowOf(notifications).getNotification(3) != null;
            }
        });
        // The failure notification's title must name the URI through encoding_failed_s.
        assertEquals(app.getString(R.string.encoding_failed_s, gone.toString()),
                shadowOf(shadowOf(notifications).getNotification(3)).getContentTitle().toString());

        // The failed photo's local row goes when the next message comes, even after a row above
        // it was deleted, and that message shows.
        String sentKey = null;
        // Rows without a key are skipped so that only the stored photo is picked, and the last
        // match wins.
        for (int i = 0; i < list.getItemCount(); i++) {
            Snap item = snap(list, i);
            if (item != null && item.getType() == 2 && item.getKey() != null) {
                sentKey = item.getKey();
            }
        }
        // Deleting the sent photo removes a row above the failed local row, and the wait then
        // expects a single photo left with no url, the local one.
        AppDriver.ref("v1/chats/" + chat + "/messages/pics/" + sentKey).setValue(null);
        AppDriver.runUntil("the sent photo deleted", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return photos(list) == 1 && photo(list).getUrl() == null;
            }
        });
        ((EditText) thread.findViewById(R.id.compose_field)).setText("Back home");
        thread.findViewById(R.id.send_button).performClick();
        // Sending text must both show it as the last row and remove the remaining local photo row;
        // last >= 0 keeps getItem off an empty list.
        AppDriver.runUntil("the next message alone", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                int last = list.getItemCount() - 1;
                return last >= 0 && "Back home".equals(list.getItem(last).getText()) && photos(list) == 0;
            }
        });
    }

    /** Taps the gallery button, picks uri in the gallery, then Send in the picker. */
    private static void pick(MessageActivity thread, Uri uri) {
        ((ViewGroup) thread.findViewById(R.id.attachments_menu)).getChildAt(2).performClick();
        // The run lets the tap start the gallery for a result, which the shadow then hands back.
        AppDriver.run(100);
        ShadowActivity.IntentForResult gallery = shadowOf(thread).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, gallery.intent.getAction());
        // Returning RESULT_OK with the uri as data answers the pick, after which the app shows a
        // dialog tagged picker whose Send button sends the photo.
        shadowOf(thread).receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().setData(uri));
        AppDriver.run(100);
        DialogFragment picker = (DialogFragment) thread.getSupportFragmentManager().findFragmentByTag("picker");
        picker.getDialog().findViewById(R.id.send_button).performClick();
    }

    /** The attachment of the list's last photo row, or null. */
    private static MediaAttachment photo(ChatAdapter list) {
        // Walks from the end, so the newest photo row wins.
        for (int i = list.getItemCount() - 1; i >= 0; i--) {
            Snap item = snap(list, i);
            if (item != null && item.getType() == 2) {
                return item.getAttachment(MediaAttachment.class);
            }
        }
        return null;
    }

    /**
     * Counts every type 2 row, whether sent or still local.
     */
    private static int photos(ChatAdapter list) {
        int count = 0;
        for (int i = 0; i < list.getItemCount(); i++) {
            Snap item = snap(list, i);
            count += item != null && item.getType() == 2 ? 1 : 0;
        }
        return count;
    }

    /**
     * The item is taken as a Snap, and a row holding another item type raises ClassCastException
     * here, which becomes null so that callers skip it.
     */
    private static Snap snap(ChatAdapter list, int position) {
        try {
            return list.getItem(position);
        } catch (ClassCastException e) {
            return null;
        }
    }
}
