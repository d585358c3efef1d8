/*
 * Posts Ann's poll, ending in an hour (3600000 ms) with two options, and opens the topic. The test
 * types "Sunday" into the poll's answer field and submits it with the Done action. It then waits
 * for the field to clear and the option's row to appear, and reads that row's vote count.
 */
package co.welnevo.nelson.message;

import android.app.Application;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import co.welnevo.nelson.AppDriver;
import co.welnevo.nelson.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;

/**
 * Adding an option to another member's poll: the text typed in the poll's "Add an option"
 * row becomes a new option with no votes under the poll.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1200dp")
public class AddOptionTest {

    @Test
    public void typedOptionIsAdded() {
        String me = AppDriver.signIn(AppDriver.newFacebookId("adder")).getObjectId();
        String ann = AppDriver.createUser(AppDriver.newFacebookId("ann")).optString("objectId");
        String chat = Polls.group(me, "walks", ann);
        Polls.post(ann, chat, "walks", "Which day?", System.currentTimeMillis() + 3600000, "Friday", "Saturday");
        Application app = RuntimeEnvironment.getApplication();
        MessageActivity screen = Robolectric.buildActivity(MessageActivity.class,
                MessageActivity.createIntent(app, null, chat, "walks")).setup().get();
        final View list = screen.findViewById(R.id.content_container);
        // Waiting for the last option means the poll's rows, the answer field among them, are
        // bound.
        Polls.shows(list, "Saturday");

        EditText answer = list.findViewById(R.id.answer_input);
        answer.setText("Sunday");
        answer.onEditorAction(EditorInfo.IME_ACTION_DONE);
        // Both conditions are polled together because neither holds right after the editor action.
        AppDriver.runUntil("the new option", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ((EditText) list.findViewById(R.id.answer_input)).getText().length() == 0
                        && AppDriver.textView(list, "Sunday") != null;
            }
        });
        // The new option's row must show "0" as its vote count.
        assertEquals("0", ((TextView) Polls.rowOf(AppDriver.textView(list, "Sunday"))
                .findViewById(R.id.vote_count)).getText().toString());
    }
}
