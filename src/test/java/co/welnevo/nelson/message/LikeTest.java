/*
 * Ann sends a text message through the server's sendMessage task, and the test opens the topic. A
 * double tap beside the message's bubble, made of synthetic touch events, must put my like into
 * the database and make the row's like count read 1. A second double tap must hide the count and
 * remove the like. row() finds the bound row anew on each call because a changed message is bound
 * again.
 */
package co.welnevo.nelson.message;

import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import co.welnevo.nelson.AppDriver;
import co.welnevo.nelson.R;
import co.welnevo.nelson.adapter.chat.ChatAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;

/**
 * A double tap on Ann's message likes it (the row counts one like, everyone sees mine);
 * another double tap takes the like back.
 */
@RunWith(RobolectricTestRunner.class)
public class LikeTest {

    @Test
    public void doubleTapLikesAndUnlikes() {
        String me = AppDriver.signIn(AppDriver.newFacebookId("liker")).getObjectId();
        String ann = AppDriver.createUser(AppDriver.newFacebookId("ann")).optString("objectId");
        String chat = AppDriver.group(me, "Fans", "songs", ann);
        String key = AppDriver.ref("v1/chats/" + chat + "/messages/songs").push().getKey();
        Map<String, Object> info = new HashMap<>();
        info.put("type", 1);
        info.put("text", "Listen to this");
        info.put("uuid", key);
        AppDriver.task(ann, "sendMessage", "chatID", chat, "threadName", "songs",
                "messagePayload", Collections.singletonMap("info", info));

        MessageActivity screen = Robolectric.buildActivity(MessageActivity.class,
                MessageActivity.createIntent(RuntimeEnvironment.getApplication(), null, chat, "songs"))
                .setup().get();
        RecyclerView list = screen.findViewById(R.id.recycler_view);
        // My like is stored under likes/likes/<my id> of the message, and its presence or absence
        // is what each step checks.
        final String like = "v1/chats/" + chat + "/messages/songs/" + key + "/likes/likes/" + me;

        doubleTap(row(list, "Listen to this"));
        AppDriver.runUntil("my like", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return AppDriver.value(like) != null;
            }
        });
        likes(list, "1");

        doubleTap(row(list, "Listen to this"));
        // After the second double tap the count view must go INVISIBLE, and the like entry must be
        // null.
        likes(list, null);
        assertEquals(null, AppDriver.value(like));
    }

    /** Waits until the row of Ann's message shows count likes (none when null). */
    private static void likes(final RecyclerView list, final String count) {
        AppDriver.runUntil("the row with likes " + count, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                TextView likes = row(list, "Listen to this").findViewById(R.id.likes);
                // A null count means no likes, shown by an INVISIBLE view; otherwise the view must
                // be VISIBLE with exactly that text.
                return count == null ? likes.getVisibility() == View.INVISIBLE
                        : likes.getVisibility() == View.VISIBLE && count.equals(likes.getText().toString());
            }
        });
    }

    /** The row now bound to the message with text (a row that changed is bound anew). */
    private static View row(final RecyclerView list, final String text) {
        final ChatAdapter adapter = (ChatAdapter) list.getAdapter();
        final View[] row = new View[1];
        AppDriver.runUntil("the row " + text, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                for (int i = 0; i < adapter.getItemCount(); i++) {
                    // Message rows are view types below 200 once the 1000 for my own rows is
                    // dropped. The loop runs on after a match, so the last row with the text wins.
                    if (adapter.getItemViewType(i) % 1000 < 200
                            && text.equals(adapter.getItem(i).getText())) {
                        row[0] = list.findViewHolderForAdapterPosition(i).itemView;
                    }
                }
                return row[0] != null;
            }
        });
        return row[0];
    }

    /** Two quick taps near the row's right edge, beside the bubble. */
    private static void doubleTap(View row) {
        // Four pixels in from the right edge, at mid-height, beside Ann's bubble.
        float x = row.getWidth() - 4;
        float y = row.getHeight() / 2f;
        long time = SystemClock.uptimeMillis();
        // Traced: down at 0, up at 50, down at 150, up at 200 ms after the start.
        long[] at = {0, 50, 150, 200};
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP, MotionEvent.ACTION_DOWN,
                MotionEvent.ACTION_UP};
        for (int i = 0; i < at.length; i++) {
            // Each event's down time is the time of its own tap's down event, 0 for the first tap
            // and 150 for the second, so the events read as two separate taps.
            long down = time + (i < 2 ? 0 : 150);
            MotionEvent event = MotionEvent.obtain(down, time + at[i], actions[i], x, y, 0);
            row.dispatchTouchEvent(event);
            // Each obtained event is recycled once it has been dispatched.
            event.recycle();
        }
    }
}
