/*
 * Walks the add-topic screen, from a group's row in the inbox to a saved topic. Pressing next
 * twice with nothing typed must set the empty-field error and leave the screen open. After going
 * back, the test picks the "Food" category and taps its "dinner" tag, which fills the topic and
 * shows the expiry row. It then picks the first emoji of the picker dialog and tomorrow's date,
 * and presses next again. The new topic must show in the inbox with the same emoji, and its stored
 * expiration must fall on tomorrow.
 */
package co.welnevo.nelson.activity;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import co.welnevo.nelson.AppDriver;
import co.welnevo.nelson.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.Calendar;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

/**
 * From the inbox, a new topic picked from a Remote Config category preset, with an
 * emoji from the picker and an expiry date, shows in the inbox with its emoji and expires when
 * picked; an empty topic is refused.
 */
@RunWith(RobolectricTestRunner.class)
public class NewTopicTest {

    @Test
    public void newTopicFromPresetWithEmojiAndExpiry() {
        String me = AppDriver.signIn(AppDriver.newFacebookId("topics")).getObjectId();
        String ann = AppDriver.createUser(AppDriver.newFacebookId("ann")).optString("objectId");
        String chat = AppDriver.group(ann, "Cooks", "plans", me);

        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        View inbox = home.findViewById(R.id.groups);
        AppDriver.shows(inbox, "Cooks");
        AppDriver.row(AppDriver.textView(inbox, "Cooks")).findViewById(R.id.create_thread_button).performClick();
        final AddThreadActivity add = AppDriver.follow(AddThreadActivity.class);

        // The mistake the screen checks: no topic.
        next(add);
        next(add);
        EditText topic = (EditText) add.findViewById(R.id.topic);
        assertEquals(add.getString(R.string.error_empty_field), String.valueOf(topic.getError()));
        // Refused input keeps the screen open; only a valid topic finishes it, and the final wait
        // relies on that.
        assertFalse(add.isFinishing());
        add.onBackPressed();

        View categories = add.findViewById(R.id.topic_categories);
        AppDriver.shows(categories, "Food");
        AppDriver.textView(categories, "Food").performClick();
        ViewGroup tags = (ViewGroup) add.findViewById(R.id.tag_view);
        AppDriver.shows(tags, "dinner");
        // The tags move in their layout, and tap reads each tag's position and translation, so
        // they are given time to settle first.
        AppDriver.run(300);
        // A touch tap at the tag's centre is dispatched to the layout itself rather than calling
        // performClick on the tag.
        tap(tags, AppDriver.textView(tags, "dinner"));
        assertEquals("dinner", topic.getText().toString());
        assertEquals(View.VISIBLE, add.findViewById(R.id.expiration_view).getVisibility());

        add.findViewById(R.id.emoji_view).performClick();
        AppDriver.run(200);
        // The emoji picker is the latest dialog; the runs before and after give its list time to
        // bind children, so that getChildAt(0) returns one.
        RecyclerView emojis = (RecyclerView) ShadowDialog.getLatestDialog().findViewById(R.id.recycler_view);
        AppDriver.run(200);
        View firstEmoji = emojis.getChildAt(0);
        // The first emoji's text is read before the click, so the checks hold whichever emoji
        // comes first.
        String emoji = ((TextView) firstEmoji.findViewById(R.id.emoji_view)).getText().toString();
        firstEmoji.performClick();
        assertEquals(emoji, ((TextView) add.findViewById(R.id.emoji_view)).getText().toString());

        add.findViewById(R.id.expiration).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        Calendar tomorrow = Calendar.getInstance();
        // Calendar.add rolls over the month, so on 31 January tomorrow becomes 1 February.
        tomorrow.add(Calendar.DAY_OF_MONTH, 1);
        picker.updateDate(tomorrow.get(Calendar.YEAR), tomorrow.get(Calendar.MONTH),
                tomorrow.get(Calendar.DAY_OF_MONTH));
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppDriver.run(100);
        next(add);
        AppDriver.runUntil("the topic created", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return add.isFinishing();
            }
        });

        AppDriver.shows(inbox, "#dinner");
        assertEquals(emoji, ((TextView) AppDriver.row(AppDriver.textView(inbox, "#dinner"))
                .findViewById(R.id.emoji_view)).getText().toString());
        // The stored expiration is in epoch milliseconds and is turned back into a Calendar to
        // compare days.
        long expiration = (Long) AppDriver.value("v1/chats/" + chat + "/threads/dinner/info/expiration");
        Calendar expires = Calendar.getInstance();
        expires.setTimeInMillis(expiration);
        // Only the day of year is compared, so the time of day that the picker keeps does not
        // matter.
        assertEquals(tomorrow.get(Calendar.DAY_OF_YEAR), expires.get(Calendar.DAY_OF_YEAR));
    }

    private static void next(AddThreadActivity add) {
        // Goes straight to onMenuItemClick with the toolbar's next item, the same path for every
        // step of the screen.
        add.onMenuItemClick(((Toolbar) add.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_next));
    }

    /** A finger's quick tap on a tag of the physics layout. */
    private static void tap(ViewGroup layout, View tag) {
        // Centre of the tag in the layout's coordinates, counting its translation: left 100,
        // translation 20 and width 60 give x = 150.
        float x = tag.getLeft() + tag.getTranslationX() + tag.getWidth() / 2f;
        float y = tag.getTop() + tag.getTranslationY() + tag.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        // Down and up at the same point, with the up 50 ms later, so the two events make a short
        // tap with no movement.
        layout.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        layout.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
    }
}
