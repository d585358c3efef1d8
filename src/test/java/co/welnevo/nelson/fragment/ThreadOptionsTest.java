/*
 * Drives a topic's options drawer end to end under Robolectric. First, send() posts as Ann a
 * photo, a location, a mention of me and two polls through the server's sendMessage task. The test
 * then opens the topic, draws frames until the drawer is open, and taps the drawer's rows one by
 * one with choose(). On each list screen reached through AppDriver.follow, holder() scrolls until
 * a row of the wanted view type is bound, and titles() collects section headers and poll questions
 * through it. Started activities are read back, in order, from the application shadow's queue of
 * started intents.
 */
package co.welnevo.nelson.fragment;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.SpannableString;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import co.welnevo.nelson.AppDriver;
import co.welnevo.nelson.R;
import co.welnevo.nelson.activity.AttachmentsListActivity;
import co.welnevo.nelson.activity.ChatEventsActivity;
import co.welnevo.nelson.activity.ChatMembersActivity;
import co.welnevo.nelson.activity.ChatTopicsActivity;
import co.welnevo.nelson.activity.NotificationSettingsActivity;
import co.welnevo.nelson.activity.ViewImageActivity;
import co.welnevo.nelson.message.MessageActivity;
import co.welnevo.nelson.util.MentionUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * A topic's options drawer shows the group's name and size and leads to the topic's
 * lists: its photos (a tap opens the image), its shared locations (a tap opens the maps app
 * there), its polls under active and expired, the messages that mention me; and to the group's
 * members, topics, activity and notification settings.
 */
@RunWith(RobolectricTestRunner.class)
public class ThreadOptionsTest {

    @Test
    public void drawerShowsTheGroupAndLeadsToTheLists() {
        String me = AppDriver.signIn(AppDriver.newFacebookId("lister")).getObjectId();
        // The mention is built in the same "<@id|full name>" markup that the assertion on the
        // mentions list later expects MentionUtils.toPlainText to give back.
        String mention = "Hi <@" + me + "|" + AppDriver.value("v1/users/" + me + "/fullName") + ">";
        String ann = AppDriver.createUser(AppDriver.newFacebookId("ann")).optString("objectId");
        // Me and Ann in one group with one topic, which is what the drawer's "1 topics · 2
        // members" summary counts.
        String chat = AppDriver.group(me, "Family", "fun", ann);
        Map<String, Object> photo = new HashMap<>();
        photo.put("url", "http://localhost:1338/media/beach.jpg");
        photo.put("width", 320);
        photo.put("height", 240);
        // The message types given here (2 for the photo, 4 for the location, 1 for the mention, 99
        // for the polls) are the values that holder() and titles() later match against view types
        // taken modulo 1000.
        send(ann, chat, 2, "photo", Collections.singletonMap("photo", photo), null);
        Map<String, Object> place = new HashMap<>();
        place.put("lat", 51.5007);
        place.put("long", -0.1246);
        send(ann, chat, 4, "here", Collections.singletonMap("location", place), null);
        send(ann, chat, 1, mention, null, null);
        // Expiration -1 gives a poll that lands under "Active polls"; the second poll ended a
        // minute ago (now minus 60000 ms) and lands under "Expired", as the titles assertion
        // checks.
        send(ann, chat, 99, "Lunch?", null, poll(-1));
        send(ann, chat, 99, "Breakfast?", null, poll(System.currentTimeMillis() - 60000));
        Application app = RuntimeEnvironment.getApplication();
        MessageActivity screen = Robolectric.buildActivity(MessageActivity.class,
                MessageActivity.createIntent(app, null, chat, "fun")).setup().get();
        Toolbar toolbar = screen.findViewById(R.id.toolbar);
        screen.onMenuItemClick(toolbar.getMenu().findItem(R.id.action_menu));
        // Sixty frames of 16 ms let about 960 ms of the drawer's slide run before isDrawerOpen is
        // checked.
        frames(screen, 60);
        assertTrue(((DrawerLayout) screen.findViewById(R.id.drawer_layout)).isDrawerOpen(Gravity.END));
        final View drawer = screen.findViewById(R.id.right_drawer);
        final TextView summary = drawer.findViewById(R.id.thread_topics_members);
        // The summary fills in after the screen is set up, so it is polled for rather than read at
        // once.
        AppDriver.runUntil("the group in the drawer", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return "1 topics · 2 members".equals(summary.getText().toString());
            }
        });
        assertEquals("Family", ((TextView) drawer.findViewById(R.id.thread_title)).getText().toString());

        // Social is tapped before the lists and again before the group's screens; each later
        // choose() still waits until its title is in the drawer before tapping.
        choose(drawer, "Social");
        choose(drawer, "Gallery");
        AttachmentsListActivity gallery = AppDriver.follow(AttachmentsListActivity.class);
        assertEquals("Gallery", ((Toolbar) gallery.findViewById(R.id.toolbar)).getTitle().toString());
        // Position 0 with type 2 finds the photo row wherever it sits; the tap on its image must
        // start ViewImageActivity with the photo's URL in the "arg.url" extra.
        holder(gallery, 0, 2).itemView.findViewById(R.id.message_image).performClick();
        // getNextStartedActivity removes the intent it returns, so each check reads the intent
        // started by the tap just before it.
        Intent image = shadowOf(app).getNextStartedActivity();
        assertEquals(ViewImageActivity.class.getName(), image.getComponent().getClassName());
        assertEquals("http://localhost:1338/media/beach.jpg", image.getStringExtra("arg.url"));

        AppDriver.mapsApp();
        choose(drawer, "Shared locations");
        AttachmentsListActivity locations = AppDriver.follow(AttachmentsListActivity.class);
        // Traced: lat 51.5007 and long -0.1246 from the location attachment must become the query
        // of a "geo:0,0?q=lat,long" URI in the intent the tap starts.
        holder(locations, 0, 4).itemView.findViewById(R.id.message_holder).performClick();
        assertEquals("geo:0,0?q=51.5007,-0.1246",
                shadowOf(app).getNextStartedActivity().getData().toString());

        choose(drawer, "Polls");
        final AttachmentsListActivity polls = AppDriver.follow(AttachmentsListActivity.class);
        // The polls arrive after the list opens; four titles means both section headers and both
        // questions are bound.
        AppDriver.runUntil("both polls", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return titles(polls).size() == 4;
            }
        });
        assertEquals(Arrays.asList("Active polls", "Lunch?", "Expired", "Breakfast?"), titles(polls));

        choose(drawer, "Recent mentions");
        AttachmentsListActivity mentions = AppDriver.follow(AttachmentsListActivity.class);
        assertEquals("Recent mentions",
                ((Toolbar) mentions.findViewById(R.id.toolbar)).getTitle().toString());
        TextView text = holder(mentions, 0, 1).itemView.findViewById(R.id.message_body);
        // The shown body holds the mention as spans; toPlainText must turn them back into the
        // markup that was sent, and trim drops surrounding whitespace before comparing.
        assertEquals(mention, MentionUtils.toPlainText(new SpannableString(text.getText())).trim());

        choose(drawer, "Social");
        // Each drawer row is paired with the activity it must start, and every such intent must
        // carry this chat's id in "chat_id".
        for (Object[] route : new Object[][] {{"Members", ChatMembersActivity.class},
                {"Topics", ChatTopicsActivity.class}, {"Activity", ChatEventsActivity.class},
                {"Notifications", NotificationSettingsActivity.class}}) {
            choose(drawer, (String) route[0]);
            Intent next = shadowOf(app).getNextStartedActivity();
            assertEquals(((Class<?>) route[1]).getName(), next.getComponent().getClassName());
            assertEquals(chat, next.getStringExtra("chat_id"));
        }
    }

    /** Renders count frames of the screen, 16 ms apart, as the host does (the drawer slides). */
    private static void frames(Activity screen, int count) {
        // Each frame idles the main looper 16 ms, which runs the tasks due by then, and then draws
        // the decor view onto an offscreen ARGB bitmap of the window's own size.
        View window = screen.getWindow().getDecorView();
        Canvas canvas = new Canvas(Bitmap.createBitmap(window.getWidth(), window.getHeight(),
                Bitmap.Config.ARGB_8888));
        for (int i = 0; i < count; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            window.draw(canvas);
        }
    }

    /** Taps the drawer's row named title. */
    private static void choose(final View drawer, final String title) {
        // The drawer's rows may not be bound yet, so the title is polled for before it is looked
        // up.
        AppDriver.runUntil("the option " + title, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return AppDriver.textView(drawer, title) != null;
            }
        });
        View row = AppDriver.textView(drawer, title);
        // The climb stops at the direct child of the RecyclerView, the row's item view, so the
        // click goes to the row and not to the TextView inside it.
        while (!(row.getParent() instanceof RecyclerView)) {
            row = (View) row.getParent();
        }
        row.performClick();
    }

    /**
     * Expiration is in milliseconds since the epoch, as the callers' currentTimeMillis arithmetic
     * shows; -1 is also passed by one caller. The two options are fixed.
     */
    private static Map<String, Object> poll(long expiration) {
        Map<String, Object> poll = new HashMap<>();
        poll.put("expiration", expiration);
        poll.put("options", Arrays.asList("Yes", "No"));
        return poll;
    }

    /** Ann sends a message to the topic as her app does. */
    private static void send(String ann, String chat, int type, String text, Object attachments,
                             Object poll) {
        // push() on the topic's messages path makes a fresh key, which becomes the message's uuid.
        // A null attachments or poll argument is put into the maps as a null entry.
        String key = AppDriver.ref("v1/chats/" + chat + "/messages/fun").push().getKey();
        Map<String, Object> info = new HashMap<>();
        info.put("type", type);
        info.put("text", text);
        info.put("uuid", key);
        info.put("attachments", attachments);
        Map<String, Object> payload = new HashMap<>();
        payload.put("info", info);
        payload.put("poll", poll);
        AppDriver.task(ann, "sendMessage", "chatID", chat, "threadName", "fun",
                "messagePayload", payload);
    }

    private static RecyclerView list(AttachmentsListActivity screen) {
        return screen.findViewById(R.id.recycler_view);
    }

    /** The holder of the first row of type (sent or received) from position index on, once shown. */
    private static RecyclerView.ViewHolder holder(AttachmentsListActivity screen, final int index,
                                                  final int type) {
        final RecyclerView list = list(screen);
        // A one-element array lets the anonymous Callable hand the found holder back out.
        final RecyclerView.ViewHolder[] holder = new RecyclerView.ViewHolder[1];
        AppDriver.runUntil("a row of type " + type, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Only the first row at or after index whose type matches counts, since the loop
                // returns on it. The modulo drops the 1000 added to my own rows, so sent and
                // received rows match alike.
                for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
                    if (i >= index && list.getAdapter().getItemViewType(i) % 1000 == type) {
                        // Scrolling makes the RecyclerView lay the row out; until then
                        // findViewHolderForAdapterPosition gives null and runUntil tries again.
                        list.scrollToPosition(i);
                        holder[0] = list.findViewHolderForAdapterPosition(i);
                        return holder[0] != null;
                    }
                }
                return false;
            }
        });
        return holder[0];
    }

    /** The titles shown in the list, top to bottom: section headers and poll questions. */
    private static List<String> titles(AttachmentsListActivity screen) {
        RecyclerView list = list(screen);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            int type = list.getAdapter().getItemViewType(i);
            // The test treats 207 as a section header and 99, mine or another's, as a poll
            // question. Passing index i with the row's own type makes holder() return row i
            // itself. Example: Active polls, Lunch?, Expired, Breakfast? gives those four titles.
            if (type == 207 || type % 1000 == 99) {
                titles.add(((TextView) holder(screen, i, type % 1000 == 99 ? 99 : 207).itemView
                        .findViewById(R.id.title)).getText().toString());
            }
        }
        return titles;
    }
}
