package co.welnevo.nelson.message;

import android.support.v7.widget.RecyclerView;

import co.welnevo.nelson.AppDriver;
import co.welnevo.nelson.R;
import co.welnevo.nelson.adapter.chat.ChatAdapter;
import co.welnevo.nelson.model.data.Snap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

/**
 * A topic opens on its newest 20 messages and clears my unread count; scrolling up loads the
 * older ones; a message sent while it is open is added at the bottom, and a like on a shown
 * message changes its row.
 */
@RunWith(RobolectricTestRunner.class)
public class MessageListTest {

    @Test
    public void listPagesBackAndFollowsTheTopic() {
        String me = AppDriver.signIn(AppDriver.newFacebookId("reader")).getObjectId();
        String ann = AppDriver.createUser(AppDriver.newFacebookId("ann")).optString("objectId");
        final String chat = AppDriver.group(me, "Club", "news", ann);
        List<String> sent = new ArrayList<>();
        for (int i = 1; i <= 24; i++) {
            // %02d pads to two digits, so the texts run m01 to m24.
            sent.add(send(ann, chat, String.format("m%02d", i)));
        }
        final String unread = "v1/chats/" + chat + "/threads/news/members/" + me + "/unreadCount";
        // The stored count is read back as a Long, hence 24L.
        assertEquals(24L, AppDriver.value(unread));

        MessageActivity screen = Robolectric.buildActivity(MessageActivity.class,
                MessageActivity.createIntent(RuntimeEnvironment.getApplication(), null, chat, "news"))
                .setup().get();
        final RecyclerView list = screen.findViewById(R.id.recycler_view);
        // The newest 20 of 24 start at m05: 24 - 20 + 1 = 5.
        shows(list, "m05", "m24");
        assertEquals(20, texts(list).size());
        AppDriver.runUntil("my unread count cleared", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return Long.valueOf(0).equals(AppDriver.value(unread));
            }
        });
        assertNotNull(AppDriver.value("v1/users/" + me + "/threads/" + chat + "/news/lastChecked"));

        // Scrolling to the top makes the list load the older messages. Afterwards a message
        // without text sits first, so 24 messages plus that one give 25, and m01 is at index 1.
        list.scrollToPosition(0);
        shows(list, null, "m24");
        assertEquals(25, texts(list).size());
        assertEquals("m01", texts(list).get(1));

        send(ann, chat, "m25");
        shows(list, null, "m25");
        // sent.get(23) is the 24th key, the one for m24.
        AppDriver.task(ann, "like", "chatID", chat, "threadName", "news", "messageID", sent.get(23));
        AppDriver.runUntil("the like on m24", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return message(list, "m24").getLikeCount() == 1;
            }
        });
    }

    /** Ann sends text to the topic as her app does; returns the message's key. */
    private static String send(String ann, String chat, String text) {
        String key = AppDriver.ref("v1/chats/" + chat + "/messages/news").push().getKey();
        Map<String, Object> info = new HashMap<>();
        info.put("type", 1);
        info.put("text", text);
        info.put("uuid", key);
        AppDriver.task(ann, "sendMessage", "chatID", chat, "threadName", "news",
                "messagePayload", Collections.singletonMap("info", info));
        return key;
    }

    /**
     * The texts of the messages in the list, top to bottom. Message rows have view types under
     * 200 (1000 more for my own), poll rows 200 to 207.
     */
    private static List<String> texts(RecyclerView list) {
        ChatAdapter adapter = (ChatAdapter) list.getAdapter();
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            // Poll rows (200 to 207) are skipped, so only message texts are collected.
            if (adapter.getItemViewType(i) % 1000 < 200) {
                texts.add(adapter.getItem(i).getText());
            }
        }
        return texts;
    }

    /** The message with text in the list. */
    private static Snap message(RecyclerView list, String text) {
        ChatAdapter adapter = (ChatAdapter) list.getAdapter();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            // The first message with the text is returned; null means none is listed.
            if (adapter.getItemViewType(i) % 1000 < 200 && text.equals(adapter.getItem(i).getText())) {
                return adapter.getItem(i);
            }
        }
        return null;
    }

    /** Waits until the list runs from first (a message without text when null) to last. */
    private static void shows(final RecyclerView list, final String first, final String last) {
        AppDriver.runUntil("the list from " + first + " to " + last, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                List<String> texts = texts(list);
                // String.valueOf turns a null first and a null top text both into "null", so first
                // == null matches a top message without text.
                return !texts.isEmpty() && String.valueOf(first).equals(String.valueOf(texts.get(0)))
                        && last.equals(texts.get(texts.size() - 1));
            }
        });
    }
}
