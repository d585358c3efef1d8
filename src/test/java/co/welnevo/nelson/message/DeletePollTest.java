package co.welnevo.nelson.message;

import android.app.Application;
import android.view.View;

import co.welnevo.nelson.AppDriver;
import co.welnevo.nelson.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.concurrent.Callable;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

/**
 * Deleting my poll from the thread: its Delete button removes the poll, and its options,
 * answer field and end go from under the message.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1200dp")
public class DeletePollTest {

    @Test
    public void deletedPollLeavesNoRows() {
        String me = AppDriver.signIn(AppDriver.newFacebookId("deleter")).getObjectId();
        String chat = Polls.group(me, "walks");
        // Expiration -1 makes the never-expires text appear, which the wait below expects to
        // vanish.
        String key = Polls.post(me, chat, "walks", "Which day?", -1, "Friday", "Saturday");
        final Application app = RuntimeEnvironment.getApplication();
        MessageActivity screen = Robolectric.buildActivity(MessageActivity.class,
                MessageActivity.createIntent(app, null, chat, "walks")).setup().get();
        final View list = screen.findViewById(R.id.content_container);
        Polls.shows(list, "Saturday");

        Polls.rowOf(AppDriver.textView(list, "Which day?")).findViewById(R.id.delete_button).performClick();
        // The rows leave asynchronously after the tap, so all four conditions are polled together.
        AppDriver.runUntil("no poll rows", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return AppDriver.textView(list, "Friday") == null && AppDriver.textView(list, "Saturday") == null
                        && AppDriver.textView(list, app.getString(R.string.poll_never_expires)) == null
                        && list.findViewById(R.id.answer_input) == null;
            }
        });
        assertNotNull(AppDriver.textView(list, "Which day?"));
        // The key returned by Polls.post addresses the message, and its poll child must now hold
        // nothing.
        assertNull(AppDriver.value("v1/chats/" + chat + "/messages/walks/" + key + "/poll"));
    }
}
