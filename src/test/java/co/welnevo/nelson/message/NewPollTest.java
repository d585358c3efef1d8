/*
 * Drives the message screen end to end under Robolectric: it signs in, opens a group topic, types
 * a question, and walks the poll form through adding, refusing, removing and re-adding options
 * before posting the poll. Every UI step is followed by AppDriver.run before its result is read.
 * The add helper takes each option through the keyboard's Done action, the same path a user takes.
 * The final checks read the thread list and expect the bottom toolbar to hold the message box
 * again instead of the poll form.
 */
package co.welnevo.nelson.message;

import android.app.Application;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.PopupWindow;
import android.widget.TextView;

import co.welnevo.nelson.AppDriver;
import co.welnevo.nelson.R;
import co.welnevo.nelson.adapter.PollOptionAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * A question typed in the composer becomes a poll: the poll button over the compose field
 * opens the poll form, options are added (an empty one is refused) and removed (one added after a
 * removal still goes last), "never" is picked, and the poll shows in the thread with its options
 * and "never expires".
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1200dp")
public class NewPollTest {

    @Test
    public void questionBecomesPollMessage() {
        // The signed-in user's object id owns the group, and Polls.group gives that group the
        // single topic lunch.
        String me = AppDriver.signIn(AppDriver.newFacebookId("asker")).getObjectId();
        String chat = Polls.group(me, "lunch");
        Application app = RuntimeEnvironment.getApplication();
        MessageActivity screen = Robolectric.buildActivity(MessageActivity.class,
                MessageActivity.createIntent(app, null, chat, "lunch")).setup().get();
        AppDriver.run(300);

        ((EditText) screen.findViewById(R.id.compose_field)).setText("Where shall we eat?");
        // The test expects the typed text alone to raise the poll button as a popup, so the
        // application shadow's latest popup window is taken to be that button.
        PopupWindow pollButton = shadowOf(app).getLatestPopupWindow();
        assertTrue(pollButton.isShowing());
        pollButton.getContentView().performClick();
        AppDriver.run(300);
        // The poll form occupies the bottom toolbar container, and its title must carry the typed
        // question over.
        Fragment form = screen.getSupportFragmentManager().findFragmentById(R.id.bottom_toolbar_container);
        assertEquals("Where shall we eat?", ((TextView) form.getView().findViewById(R.id.title)).getText().toString());

        EditText option = form.getView().findViewById(R.id.poll_question_input);
        RecyclerView options = form.getView().findViewById(R.id.recycler_view);
        // The empty title comes third, so the refusal is checked after two options were taken: the
        // count must stay at 2, and Tacos then becomes the third.
        for (String title : new String[] {"Pizza", "Sushi", "", "Tacos"}) {
            add(option, title);
            if (title.isEmpty()) {
                // The mistake the form checks: an empty option is refused with an error.
                assertNotNull(option.getError());
                assertEquals(2, options.getAdapter().getItemCount());
            }
        }
        // Tapping an option's text removes it, so after Tacos goes the count is back to 2.
        AppDriver.textView(options, "Tacos").performClick();
        AppDriver.run(100);
        assertEquals(2, options.getAdapter().getItemCount());
        // An option added after an earlier one was removed still goes last.
        add(option, "Soup");
        add(option, "Salad");
        AppDriver.textView(options, "Soup").performClick();
        add(option, "Curry");
        // Trace: Pizza, Sushi, Soup, Salad; removing Soup leaves Pizza, Sushi, Salad, so Curry
        // must land at index 3 after Salad and not in the slot Soup freed.
        assertEquals("Curry", ((PollOptionAdapter) options.getAdapter()).get(3).getTitle());

        // Create opens an expiry picker as a child fragment tagged picker; it is set to 4 and
        // confirmed with OK, which posts the poll.
        form.getView().findViewById(R.id.create_poll_button).performClick();
        AppDriver.run(300);
        DialogFragment picker = (DialogFragment) form.getChildFragmentManager().findFragmentByTag("picker");
        ((NumberPicker) picker.getDialog().findViewById(R.id.dialog_number_picker)).setValue(4);
        picker.getDialog().findViewById(R.id.dialog_ok).performClick();

        View list = screen.findViewById(R.id.content_container);
        // Polls.shows waits for the expiry text, so the lookups below run against a list that
        // already holds the new poll; Tacos was removed and must not appear.
        Polls.shows(list, app.getString(R.string.poll_never_expires));
        assertNotNull(AppDriver.textView(list, "Where shall we eat?"));
        assertNotNull(AppDriver.textView(list, "Pizza"));
        assertNotNull(AppDriver.textView(list, "Sushi"));
        assertNull(AppDriver.textView(list, "Tacos"));
        assertTrue(screen.getSupportFragmentManager().findFragmentById(R.id.bottom_toolbar_container)
                instanceof MessageBoxFragment);
    }

    /** Types the option and takes it with the keyboard's Done action. */
    private static void add(EditText option, String title) {
        option.setText(title);
        // The Done editor action is how the form takes an option, and the short run lets the list
        // update before the caller counts it.
        option.onEditorAction(EditorInfo.IME_ACTION_DONE);
        AppDriver.run(100);
    }
}
