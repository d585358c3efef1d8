/*
 * Drives the message screen of one topic from start to finish. The test signs in and builds a
 * group with one other member. It types into the composer, picks a mention from the popup, leaves,
 * reopens the screen and sends. Between steps it waits on database paths through AppDriver, and
 * texts() reads the topic's messages back to check what was sent. The steps must keep this order,
 * because the draft, the other member's message and the highlight each build on the screen state
 * the step before left behind.
 */
package co.welnevo.nelson.message;

import android.app.Application;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;

import co.welnevo.nelson.AppDriver;
import co.welnevo.nelson.R;
import co.welnevo.nelson.adapter.chat.ChatAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

/**
 * Typing in a topic raises my typing flag; "@an" offers Ann from the members and
 * picking her puts a mention in the text; leaving keeps the text as a draft (mention included)
 * and drops the flag; back in the topic, Send delivers it, tag and all, where Ann's list reads it.
 * A blank message is not sent. A message highlighted before the send stays highlighted.
 */
@RunWith(RobolectricTestRunner.class)
public class SendTextTest {

    @Test
    public void textWithMentionReachesTheOtherMember() {
        final String me = AppDriver.signIn(AppDriver.newFacebookId("sender")).getObjectId();
        String ann = AppDriver.createUser(AppDriver.newFacebookId("ann")).optString("objectId");
        final String chat = AppDriver.group(me, "Lunch", "plans", ann);
        final Application app = RuntimeEnvironment.getApplication();
        ActivityController<MessageActivity> screen = Robolectric.buildActivity(MessageActivity.class,
                MessageActivity.createIntent(app, null, chat, "plans")).setup();
        EditText field = screen.get().findViewById(R.id.compose_field);

        // A blank message is not sent; the field is cleared. Typing raised my flag.
        field.setText("   ");
        // Three spaces count as blank, so the click clears the field and sends nothing. The
        // single-item list checked after the real send confirms this.
        screen.get().findViewById(R.id.send_button).performClick();
        assertEquals("", field.getText().toString());
        final String typing = "v1/chats/" + chat + "/typing/plans/" + me;
        AppDriver.runUntil("my typing flag", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return Boolean.TRUE.equals(AppDriver.value(typing));
            }
        });

        // The "@an" at the end of the text opens the member popup, and the test expects it to
        // offer exactly one member.
        field.setText("See you @an");
        // Waits until the popup shows one item whose row is laid out, because that row is read and
        // clicked right after.
        AppDriver.runUntil("Ann offered", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                PopupWindow shown = shadowOf(app).getLatestPopupWindow();
                RecyclerView list = (RecyclerView) shown.getContentView();
                return shown.isShowing() && list.getAdapter().getItemCount() == 1
                        && list.findViewHolderForAdapterPosition(0) != null;
            }
        });
        PopupWindow popup = shadowOf(app).getLatestPopupWindow();
        RecyclerView members = (RecyclerView) popup.getContentView();
        String annName = (String) AppDriver.value("v1/users/" + ann + "/fullName");
        TextView row = members.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.name);
        assertEquals(annName, row.getText().toString());
        ((android.view.View) row.getParent()).performClick();
        assertFalse(popup.isShowing());
        field.append("at noon");

        // Leaving keeps the text as a draft and drops my typing flag; the draft comes back.
        screen.pause().stop().destroy();
        AppDriver.runUntil("my typing flag gone", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return AppDriver.value(typing) == null;
            }
        });
        // The mention goes out as a <@id|name> tag: for an id u2 named "A B" the text would read
        // "See you <@u2|A B> at noon".
        final String sent = "See you <@" + ann + "|" + annName + "> at noon";
        Map<String, Object> info = new HashMap<>();
        info.put("type", 1);
        info.put("text", "Where?");
        // The message carries a fresh push key under the topic's messages as its uuid.
        info.put("uuid", AppDriver.ref("v1/chats/" + chat + "/messages/plans").push().getKey());
        // The other member posts "Where?" through the sendMessage task while my screen is closed,
        // so the reopened list holds a row that is not mine to tap.
        AppDriver.task(ann, "sendMessage", "chatID", chat, "threadName", "plans",
                "messagePayload", Collections.singletonMap("info", info));
        screen = Robolectric.buildActivity(MessageActivity.class,
                MessageActivity.createIntent(app, null, chat, "plans")).setup();
        field = screen.get().findViewById(R.id.compose_field);
        // The reopened composer holds the draft with the cursor at its end: selection start and
        // end both equal the text's length.
        assertEquals(sent, field.getText().toString());
        assertEquals(sent.length(), field.getSelectionStart());
        assertEquals(sent.length(), field.getSelectionEnd());

        // Ann's message, tapped, is highlighted (its poll button shows) and stays so after my send.
        final RecyclerView list = screen.get().findViewById(R.id.recycler_view);
        AppDriver.shows(list, "Where?");
        // Tapping the message holder highlights the row, which then shows its poll button; the
        // short run lets the tap take effect before the send.
        AppDriver.row(list, "Where?").findViewById(R.id.message_holder).performClick();
        AppDriver.run(100);
        screen.get().findViewById(R.id.send_button).performClick();
        AppDriver.runUntil("the text in the topic", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return texts(chat, me).contains(sent);
            }
        });
        // Exactly one text by me reached the topic, so the blank attempt at the start sent
        // nothing.
        assertEquals(Collections.singletonList(sent), texts(chat, me));
        final ChatAdapter adapter = (ChatAdapter) list.getAdapter();
        // Waits until the sent text is the list's last item and its row is laid out, so the
        // highlight is checked only after the list has changed.
        AppDriver.runUntil("my text in the list", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                int last = adapter.getItemCount() - 1;
                return sent.equals(adapter.getItem(last).getText())
                        && list.findViewHolderForAdapterPosition(last) != null;
            }
        });
        // The other member's row still shows its poll button, so its highlight survived the insert
        // of my message.
        assertEquals(View.VISIBLE, AppDriver.row(list, "Where?").findViewById(R.id.poll_button).getVisibility());
    }

    /** The texts of the text messages by user in the topic, as every member's list reads them. */
    @SuppressWarnings("unchecked")
    private static List<String> texts(String chat, String user) {
        // Reads every message under the topic's messages path and keeps the text of each one whose
        // info has the given user id and type 1.
        List<String> texts = new ArrayList<>();
        Object messages = AppDriver.value("v1/chats/" + chat + "/messages/plans");
        for (Object message : ((Map<String, Object>) messages).values()) {
            Map<String, Object> info = (Map<String, Object>) ((Map<String, Object>) message).get("info");
            // The type is compared as a Long 1, so a value read back as an Integer 1 would not be
            // equal.
            if (user.equals(info.get("userId")) && Long.valueOf(1).equals(info.get("type"))) {
                texts.add((String) info.get("text"));
            }
        }
        return texts;
    }
}
