/*
 * Builds a group with four topics set up by two users, opens the topics screen, and drives each
 * row action by clicking its button. After each action it waits for the topic to show under the
 * expected section title. Sections are recognised only by their title rows: the in helper walks
 * the laid-out rows in order and takes the last title seen above the topic as its section. The
 * rows involved must therefore be laid out. click waits for an action button to be visible before
 * pressing it.
 */
package co.welnevo.nelson.activity;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import co.welnevo.nelson.AppDriver;
import co.welnevo.nelson.R;
import co.welnevo.nelson.message.MessageActivity;

import com.daimajia.swipe.SwipeLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * A group's topics screen sorts its topics into mine, hidden and others, and its
 * row actions open, hide, unhide, join, leave, mute, unmute and delete a topic, each showing on
 * the screen.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1200dp")
public class TopicActionsTest {

    /**
     * Section titles as shown on screen; in matches them against the rows' text.
     */
    private static final String MINE = "My topics";
    private static final String HIDDEN = "Hidden topics";
    private static final String OTHERS = "Other topics";

    @Test
    public void topicsAndTheirActions() {
        String me = AppDriver.signIn(AppDriver.newFacebookId("swiper")).getObjectId();
        String ann = AppDriver.createUser(AppDriver.newFacebookId("ann")).optString("objectId");
        String chat = AppDriver.group(ann, "Club", "plans", me);
        // books has both users as members, food only ann, and games is created by the signed-in
        // user. That places plans, books and games under mine and food under others.
        AppDriver.task(ann, "createThread", "chatID", chat, "threadName", "books",
                "members", Arrays.asList(me, ann), "emoji", "B");
        AppDriver.task(ann, "createThread", "chatID", chat, "threadName", "food",
                "members", Collections.singletonList(ann), "emoji", "C");
        AppDriver.task(me, "createThread", "chatID", chat, "threadName", "games",
                "members", Arrays.asList(me, ann), "emoji", "D");

        Intent start = new Intent(RuntimeEnvironment.getApplication(), ChatTopicsActivity.class)
                .putExtra("chat_id", chat);
        RecyclerView list = (RecyclerView) Robolectric.buildActivity(ChatTopicsActivity.class, start)
                .setup().get().findViewById(R.id.recycler_view);
        in(list, "#plans", MINE);
        in(list, "#books", MINE);
        in(list, "#games", MINE);
        in(list, "#food", OTHERS);

        ((SwipeLayout) AppDriver.row(AppDriver.textView(list, "#plans"))).getSurfaceView().performClick();
        // Tapping a row's surface must start the thread screen.
        Intent open = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(MessageActivity.class.getName(), open.getComponent().getClassName());

        click(list, "#books", R.id.action_hide);
        in(list, "#books", HIDDEN);
        // Ann writes in the hidden topic: it stays hidden, not back among mine.
        Map<String, Object> info = new HashMap<>();
        info.put("text", "A new book");
        // A fresh push key under the topic's messages serves as the message uuid.
        info.put("uuid", AppDriver.ref("v1/chats/" + chat + "/messages/books").push().getKey());
        AppDriver.task(ann, "sendMessage", "chatID", chat, "threadName", "books",
                "messagePayload", Collections.singletonMap("info", info));
        // Waits a second so the new message has time to reach the list before the section is
        // checked again.
        AppDriver.run(1000);
        in(list, "#books", HIDDEN);
        click(list, "#books", R.id.action_unhide);
        in(list, "#books", MINE);

        click(list, "#food", R.id.action_join);
        in(list, "#food", MINE);
        click(list, "#food", R.id.action_unjoin);
        in(list, "#food", OTHERS);

        click(list, "#plans", R.id.action_mute);
        click(list, "#plans", R.id.action_unmute);
        // After mute then unmute, the mute action must be offered again.
        shown(list, "#plans", R.id.action_mute);

        click(list, "#games", R.id.action_delete);
        // A deleted topic must show under no section at all.
        in(list, "#games", null);
    }

    /** Waits until the topic shows under the section title (or not at all, for null). */
    private static void in(final RecyclerView list, final String topic, final String section) {
        AppDriver.runUntil(topic + " in " + section, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Section of the row being read: the last title row met so far.
                String current = null;
                for (int i = 0; i < list.getChildCount(); i++) {
                    View child = list.getChildAt(i);
                    for (String title : new String[] {MINE, HIDDEN, OTHERS}) {
                        if (AppDriver.textView(child, title) != null) {
                            current = title;
                        }
                    }
                    if (AppDriver.textView(child, topic) != null) {
                        // The first row showing the topic decides, and it is true only when its
                        // section matches. For rows [My topics, #plans, Hidden topics, #books],
                        // #books is in Hidden topics.
                        return section != null && section.equals(current);
                    }
                }
                // Not found among the laid-out rows: true only when absence was asked for.
                return section == null;
            }
        });
    }

    private static void shown(final RecyclerView list, final String topic, final int action) {
        AppDriver.runUntil(topic + " action shown", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The button is looked up in the topic's current row on every check, so a rebound
                // row is read afresh.
                View button = AppDriver.row(AppDriver.textView(list, topic)).findViewById(action);
                return button.getVisibility() == View.VISIBLE;
            }
        });
    }

    private static void click(RecyclerView list, String topic, int action) {
        // Waits until the button shows, so a click never lands on a hidden action.
        shown(list, topic, action);
        AppDriver.row(AppDriver.textView(list, topic)).findViewById(action).performClick();
    }
}
