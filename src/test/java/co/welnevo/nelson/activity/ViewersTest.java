/*
 * Posts three media messages in a group thread as another user, using the payload shape of
 * sendMessage. Each is then opened from the thread through the tap helper, and the test checks
 * which viewer started and what it shows. The photo and video are uploaded to Firebase Storage
 * first, so their download URLs can go into the messages. The third message points at a path that
 * was never uploaded, so its viewer must close with the load-failure toast. Finally the home
 * screen's fourth page leads to the privacy page in the web viewer.
 */
package co.welnevo.nelson.activity;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.VideoView;

import co.welnevo.nelson.AppDriver;
import co.welnevo.nelson.R;
import co.welnevo.nelson.adapter.chat.ChatAdapter;
import co.welnevo.nelson.message.MessageActivity;

import com.bumptech.glide.load.resource.bitmap.GlideBitmapDrawable;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;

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
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The viewers. A photo in a thread opens in the image viewer, which shows it (and closes
 * with a message when the picture cannot be loaded); a video plays in the video viewer; the
 * privacy link in the settings opens the page in the web viewer.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ViewersTest {

    @Test
    public void imageVideoAndPageViewers() throws Exception {
        String me = AppDriver.signIn(AppDriver.newFacebookId("viewers")).getObjectId();
        String ann = AppDriver.createUser(AppDriver.newFacebookId("ann")).optString("objectId");
        String chat = AppDriver.group(me, "Film", "clips", ann);
        // Ann's photo and video, uploaded, then sent; and a photo whose file is gone.
        Bitmap picture = Bitmap.createBitmap(30, 20, Bitmap.Config.ARGB_8888);
        // A small all-yellow PNG, so any loaded pixel can be compared with Color.YELLOW.
        picture.eraseColor(Color.YELLOW);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        picture.compress(Bitmap.CompressFormat.PNG, 100, png);
        String photo = upload("v1/" + ann + "/images/sunset", png.toByteArray());
        String video = upload("v1/" + ann + "/videos/clip", new byte[]{0, 0, 0, 24, 'f', 't', 'y', 'p'});
        // Type 2 carries a photo and type 3 a video, the two types that tap counts as media.
        send(ann, chat, 2, "photo", photo);
        send(ann, chat, 3, "video", video);
        // The same URL with "sunset" replaced by "gone", a storage path that was never uploaded.
        send(ann, chat, 2, "photo", photo.replace("sunset", "gone"));

        Context app = RuntimeEnvironment.getApplication();
        MessageActivity thread = Robolectric.buildActivity(MessageActivity.class,
                MessageActivity.createIntent(app, null, chat, "clips")).setup().get();
        RecyclerView list = (RecyclerView) thread.findViewById(R.id.recycler_view);
        // Index 0 is the first media message, the photo; 1 is the video and 2 the broken photo.
        tap(list, 0);
        final ViewImageActivity image = AppDriver.follow(ViewImageActivity.class);
        AppDriver.runUntil("the photo", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                Drawable shown = ((ImageView) image.findViewById(R.id.image)).getDrawable();
                // A TransitionDrawable's layer 1 is the drawable it fades to, so that layer is the
                // one checked.
                shown = shown instanceof TransitionDrawable ? ((TransitionDrawable) shown).getDrawable(1) : shown;
                return shown instanceof GlideBitmapDrawable
                        && ((GlideBitmapDrawable) shown).getBitmap().getPixel(1, 1) == Color.YELLOW;
            }
        });
        // The progress view must be hidden once the photo shows.
        assertEquals(View.GONE, image.findViewById(R.id.progress).getVisibility());

        tap(list, 1);
        VideoView player = (VideoView) AppDriver.follow(ViewVideoActivity.class).findViewById(R.id.video);
        // The player must be given the video's download URL and must be playing.
        assertEquals(video, shadowOf(player).getVideoURIString());
        assertTrue(player.isPlaying());

        tap(list, 2);
        final ViewImageActivity broken = AppDriver.follow(ViewImageActivity.class);
        AppDriver.runUntil("the viewer closed", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The viewer for the missing file must finish by itself.
                return broken.isFinishing();
            }
        });
        assertEquals(app.getString(R.string.failed_to_load_image), ShadowToast.getTextOfLatestToast());

        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((ViewPager) home.findViewById(R.id.container)).setCurrentItem(3);
        // Gives the pager 200 ms to show page 3 before its privacy button is clicked.
        AppDriver.run(200);
        home.findViewById(R.id.privacy_button).performClick();
        WebViewActivity page = AppDriver.follow(WebViewActivity.class);
        assertEquals("http://privacy.app.example", shadowOf((WebView) page.findViewById(R.id.webview)).getLastLoadedUrl());
        assertEquals(app.getString(R.string.title_privacy_policy),
                ((Toolbar) page.findViewById(R.id.toolbar)).getTitle().toString());
    }

    /** Puts bytes at path in storage and returns its download URL. */
    private static String upload(String path, byte[] bytes) {
        // A reference in the test bucket at the given path.
        final StorageReference ref = FirebaseStorage.getInstance()
                .getReferenceFromUrl("gs://sample-app.appspot.example/" + path);
        ref.putBytes(bytes, null);
        // Each check asks for a new download-URL task, and that task succeeds only once the upload
        // has finished.
        AppDriver.runUntil("the upload of " + path, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ref.getDownloadUrl().isSuccessful();
            }
        });
        // Asked once more after success, to return the URL.
        return ref.getDownloadUrl().getResult().toString();
    }

    /** Ann sends a message of type with the media at url, as her app does. */
    private static void send(String ann, String chat, int type, String name, String url) {
        Map<String, Object> media = new HashMap<>();
        media.put("url", url);
        media.put("width", 0);
        media.put("height", 0);
        Map<String, Object> info = new HashMap<>();
        info.put("type", type);
        info.put("text", name);
        // A fresh push key serves as the message uuid.
        info.put("uuid", AppDriver.ref("v1/chats").push().getKey());
        // The attachment is keyed by name, "photo" or "video".
        info.put("attachments", Collections.singletonMap(name, media));
        AppDriver.task(ann, "sendMessage", "chatID", chat, "threadName", "clips",
                "messagePayload", Collections.singletonMap("info", info));
    }

    /** Taps the media of the index-th message once the list shows it. */
    private static void tap(final RecyclerView list, final int index) {
        final ChatAdapter adapter = (ChatAdapter) list.getAdapter();
        // A one-element array, because the anonymous condition can write only through a final
        // reference.
        final View[] row = new View[1];
        AppDriver.runUntil("message " + index, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                int found = -1;
                for (int i = 0; i < adapter.getItemCount() && row[0] == null; i++) {
                    // View types are compared modulo 1000 with the message types 2 and 3.
                    int type = adapter.getItemViewType(i) % 1000;
                    // found counts media rows only. For items [text, photo, video] and index 1,
                    // the photo makes found 0 and the video makes it 1, which matches.
                    if ((type == 2 || type == 3) && ++found == index) {
                        // Scrolls first so the row can be bound; until a holder exists, row stays
                        // null and the condition is tried again.
                        list.scrollToPosition(i);
                        row[0] = list.findViewHolderForAdapterPosition(i) != null
                                ? list.findViewHolderForAdapterPosition(i).itemView : null;
                    }
                }
                return row[0] != null;
            }
        });
        // Rows with a message_image are clicked there; rows without one are clicked on
        // message_holder.
        View media = row[0].findViewById(R.id.message_image);
        (media != null ? media : row[0].findViewById(R.id.message_holder)).performClick();
    }
}
