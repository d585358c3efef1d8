/*
 * Has another member post one message of each kind through the backend task sendMessage, then
 * opens the topic and taps each bubble in turn to check what each tap starts or shows. Messages
 * are told apart only by their type number, which send also writes into the text. row finds the
 * adapter position for a type, scrolls there and waits until a view holder is bound. Photo and
 * video taps are checked through the next started activity and its arg.url extra, the location tap
 * through the maps component, and the snap tap through a dialog fragment. The snap's image is
 * uploaded to storage before its message is sent, so the snap row has something to open.
 */
package co.welnevo.nelson.message;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import co.welnevo.nelson.AppDriver;
import co.welnevo.nelson.R;
import co.welnevo.nelson.activity.ViewImageActivity;
import co.welnevo.nelson.activity.ViewVideoActivity;
import co.welnevo.nelson.adapter.chat.ChatAdapter;
import co.welnevo.nelson.dialog.SnapDialogFragment;

import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Tapping a message opens what it holds: a text is highlighted (its poll button shows), a
 * photo opens the image viewer, a video the video player, a location the maps app at that place,
 * a snap the snap viewer.
 */
@RunWith(RobolectricTestRunner.class)
public class OpenAttachmentTest {

    @Test
    public void tapOpensEachKindOfMessage() {
        String me = AppDriver.signIn(AppDriver.newFacebookId("viewer")).getObjectId();
        String ann = AppDriver.createUser(AppDriver.newFacebookId("ann")).optString("objectId");
        String chat = AppDriver.group(me, "Trip", "pics", ann);
        // Type 1 with no attachment is the text message that is tapped first.
        send(ann, chat, 1, null, null);
        send(ann, chat, 2, "photo", media("http://localhost:1338/media/photo.jpg"));
        send(ann, chat, 3, "video", media("http://localhost:1338/media/clip.mp4"));
        // The location attachment holds lat and long as doubles, and the geo query checked below
        // must carry the same two numbers, 48.8584 and 2.2945.
        Map<String, Object> place = new HashMap<>();
        place.put("lat", 48.8584);
        place.put("long", 2.2945);
        send(ann, chat, 4, "location", place);
        // A snap photo is uploaded before its message is sent.
        final StorageReference snap = FirebaseStorage.getInstance()
                .getReferenceFromUrl("gs://sample-app.appspot.example/v1/snaps/snap-1-" + chat);
        // An 8 by 8 bitmap compressed to JPEG gives real image bytes for the upload without
        // needing a file.
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        snap.putBytes(jpeg.toByteArray(), null);
        // The upload completes in the background, so the test polls until a download URL request
        // on the reference has succeeded.
        AppDriver.runUntil("the snap uploaded", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return snap.getDownloadUrl().isSuccessful();
            }
        });
        // In send, type 6 gets the fileID naming the object uploaded above, so this message is the
        // snap.
        send(ann, chat, 6, null, null);
        Application app = RuntimeEnvironment.getApplication();
        // The maps component is read before the screen opens and is later compared with the class
        // the location tap resolves to.
        ComponentName maps = AppDriver.mapsApp();

        MessageActivity screen = Robolectric.buildActivity(MessageActivity.class,
                MessageActivity.createIntent(app, null, chat, "pics")).setup().get();
        final RecyclerView list = screen.findViewById(R.id.recycler_view);

        // A text tap starts nothing; the row's poll button turning visible shows that it was
        // highlighted, and row is fetched again on each poll because a changed row may be bound
        // anew.
        tap(list, 1);
        AppDriver.runUntil("the text highlighted", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return row(list, 1).findViewById(R.id.poll_button).getVisibility() == View.VISIBLE;
            }
        });
        // Each media tap must start its viewer with the attachment's url as arg.url; started
        // consumes the next started activity, so the checks must follow the order of the taps.
        tap(list, 2);
        assertEquals("http://localhost:1338/media/photo.jpg",
                started(ViewImageActivity.class.getName()).getStringExtra("arg.url"));
        tap(list, 3);
        assertEquals("http://localhost:1338/media/clip.mp4",
                started(ViewVideoActivity.class.getName()).getStringExtra("arg.url"));
        tap(list, 4);
        Intent map = started(maps.getClassName());
        // The location is sent as a geo URI with 0,0 as the centre and the coordinates as the
        // query.
        assertEquals("geo:0,0?q=48.8584,2.2945", map.getData().toString());
        // A snap tap shows a dialog fragment tagged snapView rather than starting an activity.
        tap(list, 6);
        AppDriver.run(100);
        assertTrue(screen.getSupportFragmentManager().findFragmentByTag("snapView")
                instanceof SnapDialogFragment);
    }

    /**
     * Builds a media attachment with a url and a fixed size of 320 by 240.
     */
    private static Map<String, Object> media(String url) {
        Map<String, Object> media = new HashMap<>();
        media.put("url", url);
        media.put("width", 320);
        media.put("height", 240);
        return media;
    }

    /** Ann sends a message of type with the attachment under name, as her app does. */
    private static void send(String ann, String chat, int type, String name, Object attachment) {
        // push only supplies a fresh unique key used as the uuid; the message itself is written by
        // the sendMessage task.
        String key = AppDriver.ref("v1/chats/" + chat + "/messages/pics").push().getKey();
        Map<String, Object> info = new HashMap<>();
        info.put("type", type);
        info.put("text", "message " + type);
        info.put("uuid", key);
        // Only messages given a name get an attachments map keyed by that name, for example photo
        // mapped to the media map.
        if (name != null) {
            info.put("attachments", Collections.singletonMap(name, attachment));
        }
        // The snap message names its stored file in the same snap-1-plus-chat form used for the
        // upload, with a duration of 10.
        if (type == 6) {
            info.put("fileID", "snap-1-" + chat);
            info.put("duration", 10);
        }
        AppDriver.task(ann, "sendMessage", "chatID", chat, "threadName", "pics",
                "messagePayload", Collections.singletonMap("info", info));
    }

    /** Taps the bubble of the message of type, once the list shows it. */
    private static void tap(RecyclerView list, int type) {
        row(list, type).findViewById(R.id.message_holder).performClick();
    }

    /** The row now bound to the message of type (a row that changed is bound anew). */
    private static View row(final RecyclerView list, final int type) {
        final ChatAdapter adapter = (ChatAdapter) list.getAdapter();
        final View[] row = new View[1];
        AppDriver.runUntil("the message of type " + type, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Every position is scanned, so when several rows share a type the last one wins;
                // each position is scrolled into view first so that
                // findViewHolderForAdapterPosition can find its laid-out holder.
                for (int i = 0; i < adapter.getItemCount(); i++) {
                    if (adapter.getItemViewType(i) == type) {
                        list.scrollToPosition(i);
                        row[0] = list.findViewHolderForAdapterPosition(i).itemView;
                    }
                }
                return row[0] != null;
            }
        });
        return row[0];
    }

    /** The activity the app started last, which must be of the class named. */
    private static Intent started(String className) {
        Application app = RuntimeEnvironment.getApplication();
        // getNextStartedActivity removes the intent from the shadow's queue, and resolving it
        // through the package manager checks which class it would start.
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(className, intent.resolveActivity(app.getPackageManager()).getClassName());
        return intent;
    }
}
