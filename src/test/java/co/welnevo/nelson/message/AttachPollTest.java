/*
 * Ann posts a plain message with no poll (expiration 0, no options). The test taps the message to
 * reveal its poll button, opens PollCreationFragment in the content container, adds two options,
 * creates the poll and picks a value in the duration picker. It then checks the list for the
 * options, the stored expiration, the formatted end and the poll note. That note must not be
 * underlined, while the topic's creation note is.
 */
package co.welnevo.nelson.message;

import android.app.Application;
import android.graphics.Paint;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.TextView;

import co.welnevo.nelson.AppDriver;
import co.welnevo.nelson.R;
import co.welnevo.nelson.model.User;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.text.DateFormat;
import java.util.Date;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * A poll attached to another member's message: a tap on the message shows its poll button,
 * the poll form opens over the list with the message as the question, and after options and
 * "1 hour" the message shows the options and when the poll ends, and a note of the new poll.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1200dp")
public class AttachPollTest {

    @Test
    public void pollIsAttachedToMessage() {
        String me = AppDriver.signIn(AppDriver.newFacebookId("attacher")).getObjectId();
        String ann = AppDriver.createUser(AppDriver.newFacebookId("ann")).optString("objectId");
        String chat = Polls.group(me, "films", ann);
        String key = Polls.post(ann, chat, "films", "Movie tonight?", 0);
        Application app = RuntimeEnvironment.getApplication();
        MessageActivity screen = Robolectric.buildActivity(MessageActivity.class,
                MessageActivity.createIntent(app, null, chat, "films")).setup().get();
        View list = screen.findViewById(R.id.content_container);
        Polls.shows(list, "Movie tonight?");

        ((View) AppDriver.textView(list, "Movie tonight?").getParent()).performClick();
        // AppDriver.run gives the tap time to take effect; these are fixed pauses, not waits on a
        // condition.
        AppDriver.run(200);
        Polls.rowOf(AppDriver.textView(list, "Movie tonight?")).findViewById(R.id.poll_button).performClick();
        AppDriver.run(300);
        // The form replaces the list in content_container, so it is found by that container's id.
        Fragment form = screen.getSupportFragmentManager().findFragmentById(R.id.content_container);
        assertTrue(form instanceof PollCreationFragment);
        assertEquals("Movie tonight?", ((TextView) form.getView().findViewById(R.id.title)).getText().toString());
        EditText option = form.getView().findViewById(R.id.poll_question_input);
        // The same field is reused, and each Done action adds the text typed so far as an option.
        for (String title : new String[] {"Yes", "No"}) {
            option.setText(title);
            option.onEditorAction(EditorInfo.IME_ACTION_DONE);
        }
        form.getView().findViewById(R.id.create_poll_button).performClick();
        AppDriver.run(300);
        // The duration picker is a dialog fragment in the form's child fragment manager under the
        // tag "picker"; value 1 is the "1 hour" choice.
        DialogFragment picker = (DialogFragment) form.getChildFragmentManager().findFragmentByTag("picker");
        ((NumberPicker) picker.getDialog().findViewById(R.id.dialog_number_picker)).setValue(1);
        picker.getDialog().findViewById(R.id.dialog_ok).performClick();

        // The container is looked up again because the list is back in it once the form closes.
        list = screen.findViewById(R.id.content_container);
        Polls.shows(list, "No");
        assertNotNull(AppDriver.textView(list, "Yes"));
        long end = (Long) AppDriver.value("v1/chats/" + chat + "/messages/films/" + key + "/poll/meta/expiration");
        // Traced: the end should be about now plus 3600000 ms. Time passes between creation and
        // this check, so a 60000 ms tolerance is allowed.
        assertEquals(3600000, end - System.currentTimeMillis(), 60000);
        // The end is shown through the poll_expires string, with the stored time in the default
        // date-time format.
        assertNotNull(AppDriver.textView(list, app.getString(R.string.poll_expires,
                DateFormat.getDateTimeInstance().format(new Date(end)))));

        // The poll's note is no topic event, so unlike the topic's creation it is not underlined.
        String name = User.currentUser().getFullName();
        Polls.shows(list, app.getString(R.string.s_attached_poll_to_the_message, name));
        assertEquals(0, AppDriver.textView(list, app.getString(R.string.s_attached_poll_to_the_message, name))
                .getPaintFlags() & Paint.UNDERLINE_TEXT_FLAG);
        assertEquals(Paint.UNDERLINE_TEXT_FLAG, AppDriver.textView(list,
                app.getString(R.string.s_created_this_topic, name)).getPaintFlags() & Paint.UNDERLINE_TEXT_FLAG);
    }
}
