package co.welnevo.nelson.activity;

import android.app.Application;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Switch;
import android.widget.TextView;

import co.welnevo.nelson.AppDriver;
import co.welnevo.nelson.R;
import co.welnevo.nelson.message.MessageActivity;
import co.welnevo.nelson.message.Polls;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The details of my poll, opened from an option's vote count: each option's share of the
 * votes, its voters, "n of m voted" and the end; as its owner I switch the end off (never), set it
 * to yesterday (the poll is then listed under Expired) and delete the poll.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1200dp")
public class PollDetailsTest {

    @Test
    public void detailsShowResultsAndOwnerChangesExpiryAndDeletes() {
        String me = AppDriver.signIn(AppDriver.newFacebookId("owner")).getObjectId();
        String ann = AppDriver.createUser(AppDriver.newFacebookId("ann")).optString("objectId");
        String bob = AppDriver.createUser(AppDriver.newFacebookId("bob")).optString("objectId");
        String chat = Polls.group(me, "walks", ann, bob);
        // The end is set one hour ahead: 3600000 ms.
        String key = Polls.post(me, chat, "walks", "Which day?", System.currentTimeMillis() + 3600000,
                "Friday", "Saturday");
        AppDriver.task(ann, "vote", "chatID", chat, "threadName", "walks", "messageID", key,
                "voteOption", Polls.optionKey(chat, "walks", key, "Friday"));
        String meta = "v1/chats/" + chat + "/messages/walks/" + key + "/poll/meta/expiration";
        // The stored end is read back, and the expected texts below are formatted from it.
        Date end = new Date((Long) AppDriver.value(meta));

        final Application app = RuntimeEnvironment.getApplication();
        MessageActivity thread = Robolectric.buildActivity(MessageActivity.class,
                MessageActivity.createIntent(app, null, chat, "walks")).setup().get();
        final View messages = thread.findViewById(R.id.content_container);
        Polls.shows(messages, "Friday");
        Polls.rowOf(AppDriver.textView(messages, "Friday")).findViewById(R.id.vote_count).performClick();
        final PollDetailsActivity details = AppDriver.follow(PollDetailsActivity.class);
        final View list = details.findViewById(R.id.recycler_view);
        // One vote among three members, me, Ann and Bob, gives 1 of 3.
        Polls.shows(list, app.getString(R.string.n_of_m_voted, 1, 3));
        assertNotNull(AppDriver.textView(list, "Which day?"));
        // Shares are of the votes cast, not of the members: Friday's 1 of 1 vote gives 100% rather
        // than 33%, and Saturday's none gives 0%.
        assertEquals("100%", percent(list, "Friday"));
        assertEquals("0%", percent(list, "Saturday"));
        assertNotNull(AppDriver.textView(list, app.getString(R.string.voting_ends_date_at_time,
                DateFormat.getDateInstance().format(end), DateFormat.getTimeInstance().format(end))));
        Polls.rowOf(AppDriver.textView(list, "Friday")).performClick();
        // Opening Friday's row lists its voters, so Ann's name must appear.
        Polls.shows(list, (String) AppDriver.value("v1/users/" + ann + "/fullName"));

        Toolbar toolbar = details.findViewById(R.id.toolbar);
        assertTrue(toolbar.getMenu().findItem(R.id.action_expiration).isVisible());
        toolbar.getMenu().performIdentifierAction(R.id.action_expiration, 0);
        AppDriver.run(300);
        // The dialog is found by its fragment tag "expiration", and its view is searched for the
        // texts and controls.
        View dialog = ((DialogFragment) details.getSupportFragmentManager().findFragmentByTag("expiration")).getView();
        // The dialog shows the end in the pattern yyyy/MM/dd, HH:mm in the default locale.
        Polls.shows(dialog, new SimpleDateFormat("yyyy/MM/dd, HH:mm", Locale.getDefault()).format(end));
        Switch toggle = dialog.findViewById(R.id.expiration_toggle);
        toggle.performClick();
        // Switching the end off must store -1 as the expiration.
        expires(meta, -1L);
        AppDriver.run(200);
        assertFalse(toggle.isChecked());
        // With the end off, the date row is hidden.
        assertEquals(View.GONE, dialog.findViewById(R.id.layout_expiration).getVisibility());
        toggle.performClick();
        // Switching back on brings the date row back, and clicking it opens the date picker.
        dialog.findViewById(R.id.layout_expiration).performClick();
        AppDriver.run(200);
        Calendar yesterday = Calendar.getInstance();
        yesterday.add(Calendar.DAY_OF_MONTH, -1);
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // Going back one day rolls over the month: on 1 March, yesterday is the last day of
        // February.
        date.updateDate(yesterday.get(Calendar.YEAR), yesterday.get(Calendar.MONTH), yesterday.get(Calendar.DAY_OF_MONTH));
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppDriver.run(200);
        ((TimePickerDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The time is accepted unchanged; any time on yesterday's date is past, so the wait asks
        // only for a value below the present.
        expires(meta, null);

        // The attachment list is opened from the thread screen, and the poll must appear in it.
        AttachmentsListActivity.start(thread, chat, "walks", 99);
        RecyclerView polls = AppDriver.follow(AttachmentsListActivity.class).findViewById(R.id.recycler_view);
        Polls.shows(polls, "Which day?");
        // The Expired heading's adapter position must be lower than the poll's, so the poll is
        // listed under it.
        assertTrue(polls.getChildAdapterPosition(Polls.rowOf(AppDriver.textView(polls, app.getString(R.string.expired))))
                < polls.getChildAdapterPosition(Polls.rowOf(AppDriver.textView(polls, "Which day?"))));

        // Deleting from the toolbar must finish the details screen and remove the whole poll node.
        toolbar.getMenu().performIdentifierAction(R.id.action_delete, 0);
        AppDriver.runUntil("the details closed", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return details.isFinishing();
            }
        });
        assertNull(AppDriver.value("v1/chats/" + chat + "/messages/walks/" + key + "/poll"));
    }

    /** Waits until the poll's end is expiration, or is past when it is null. */
    private static void expires(final String path, final Long expiration) {
        AppDriver.runUntil("the poll's end " + expiration, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The stored value is unboxed to a long; a given expiration must match exactly,
                // while null asks for a value earlier than now.
                long value = (Long) AppDriver.value(path);
                return expiration != null ? value == expiration : value < System.currentTimeMillis();
            }
        });
    }

    /** The share of the votes that the option's circle shows. */
    private static String percent(View list, String option) {
        // The circle's text is read by reflection from its labelChars field, a char array turned
        // into a String.
        return new String((char[]) ReflectionHelpers.getField(Polls.rowOf(AppDriver.textView(list, option))
                .findViewById(R.id.poll_votes_percentage), "labelChars"));
    }
}
