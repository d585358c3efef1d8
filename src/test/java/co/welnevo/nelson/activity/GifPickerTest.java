/*
 * Checks the GIF picker opened from a group topic: the trending grid, a search with matches, a
 * search with none, recovery after a failed search, and sending a picked GIF. The failure is made
 * by swapping the activity's private gifRepository field, through reflection, for a repository
 * whose calls all return errors. One search runs against it, then the original is put back, and
 * the later "cat" search shows the failure did not stop searching. Each query is submitted through
 * the toolbar's SearchView, and the main looper is idled a second before the grids are polled. The
 * sent GIF is found by scanning the topic's messages in the realtime store.
 */
package co.welnevo.nelson.activity;

import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import co.welnevo.nelson.AppDriver;
import co.welnevo.nelson.R;
import co.welnevo.nelson.message.MessageActivity;
import co.welnevo.nelson.model.Gif;
import co.welnevo.nelson.model.repositories.NearbyRepository;
import co.welnevo.nelson.widget.AttachmentsMenu;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import rx.Single;

import java.io.IOException;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * The GIF button opens the picker on the trending GIFs; a search shows the matching ones, or
 * says that none match, and a failed search leaves later ones working; tapping one sends it to the
 * topic as a picture message and closes the picker.
 */
@RunWith(RobolectricTestRunner.class)
public class GifPickerTest {

    @Test
    public void pickedGifIsSentToTheTopic() throws Exception {
        final String me = AppDriver.signIn(AppDriver.newFacebookId("giffer")).getObjectId();
        String ann = AppDriver.createUser(AppDriver.newFacebookId("ann")).optString("objectId");
        // group returns the chat id, and "cats" is the topic name that both the MessageActivity
        // intent and the messages path below use.
        final String chat = AppDriver.group(me, "Pets", "cats", ann);
        MessageActivity screen = Robolectric.buildActivity(MessageActivity.class,
                MessageActivity.createIntent(RuntimeEnvironment.getApplication(), null, chat, "cats"))
                .setup().get();
        ViewGroup menu = screen.findViewById(R.id.attachments_menu);
        // The attachments menu's children are in AttachmentType order, so the GIF entry is reached
        // by its enum ordinal.
        menu.getChildAt(AttachmentsMenu.AttachmentType.GIF.ordinal()).performClick();
        final GifPickerActivity picker = AppDriver.follow(GifPickerActivity.class);

        // The catalogue of the Giphy stand-in has 12 GIFs, 2 of them of dogs and 2 of cats.
        final RecyclerView trending = picker.findViewById(R.id.recycler_view);
        // The trending grid holds the whole catalogue of 12.
        shows(trending, 12);
        SearchView search = (SearchView) ((Toolbar) picker.findViewById(R.id.toolbar))
                .getMenu().findItem(R.id.action_search).getActionView();
        // The search view starts iconified, so it is expanded before a query is submitted.
        search.setIconified(false);
        final RecyclerView results = picker.findViewById(R.id.search_view);
        search.setQuery("dog", true);
        // Idling the main looper a second lets posted or delayed search work run before the
        // results are polled.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        shows(results, 2);
        search.setQuery("unicorn", true);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        final TextView empty = picker.findViewById(R.id.search_empty_view_text);
        // The wait matches the exact query in quotes, so an empty message left from an earlier
        // query would not pass.
        AppDriver.runUntil("no unicorns", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return empty.getVisibility() == View.VISIBLE
                        && "No GIFs found for \"unicorn\"".equals(empty.getText().toString());
            }
        });
        // A brief network loss: a search fails; the next one, back online, still runs.
        Field giphy = GifPickerActivity.class.getDeclaredField("gifRepository");
        giphy.setAccessible(true);
        // The working repository is kept so that it can be restored after the failing search.
        NearbyRepository online = (NearbyRepository) giphy.get(picker);
        giphy.set(picker, new NearbyRepository() {
            @Override
            public Single<Gif[]> getTrending(int limit) {
                return Single.error(new IOException("offline"));
            }

            @Override
            public Single<Gif[]> search(String query, int limit, int skip) {
                return Single.error(new IOException("offline"));
            }
        });
        // This search reaches only the failing repository; nothing in it is asserted, only that
        // the next search still works.
        search.setQuery("bird", true);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        giphy.set(picker, online);
        search.setQuery("cat", true);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // "cat" must give the 2 cat GIFs in the same results grid that showed the empty state
        // before.
        shows(results, 2);

        // Position 1 is the second cat result; its URL and width are checked below.
        results.findViewHolderForAdapterPosition(1).itemView.performClick();
        final AtomicReference<Map<String, Object>> gif = new AtomicReference<>();
        AppDriver.runUntil("the GIF in the topic", new Callable<Boolean>() {
            @Override
            @SuppressWarnings("unchecked")
            public Boolean call() {
                Map<String, Object> messages =
                        (Map<String, Object>) AppDriver.value("v1/chats/" + chat + "/messages/cats");
                for (Object message : messages.values()) {
                    Map<String, Object> info = (Map<String, Object>) ((Map<String, Object>) message).get("info");
                    // Values read from the store come back as Long, so the type is compared with
                    // Long.valueOf(2) and not with an int. Every message is scanned on each poll,
                    // and the last match wins.
                    if (me.equals(info.get("userId")) && Long.valueOf(2).equals(info.get("type"))) {
                        gif.set((Map<String, Object>) ((Map<String, Object>) info.get("attachments"))
                                .get("photo"));
                    }
                }
                return gif.get() != null;
            }
        });
        // The photo attachment carries the picked GIF's URL and a width, stored as a Long.
        assertEquals("http://localhost:1338/media/cat-sleep/200.gif", gif.get().get("url"));
        assertEquals(300L, gif.get().get("width"));
        // Sending must also finish the picker.
        AppDriver.runUntil("the picker closed", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return picker.isFinishing();
            }
        });
    }

    /** Waits until the grid holds count GIFs and shows the first. */
    private static void shows(final RecyclerView grid, final int count) {
        AppDriver.runUntil(count + " GIFs", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return grid.getAdapter().getItemCount() == count && grid.getVisibility() == View.VISIBLE
                        && grid.findViewHolderForAdapterPosition(0) != null;
            }
        });
    }
}
