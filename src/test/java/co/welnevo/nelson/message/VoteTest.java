/*
 * Votes on polls that the other member posts in a shared topic. Each change is checked through an
 * option row's vote count and radio button. Polls posts the polls and casts the other member's
 * votes as backend tasks, while my own votes are taps on rows. votes() waits on a row's count
 * before it reads the button. The last step taps a vote and destroys the screen at once, so the
 * vote's answer arrives after the screen is gone.
 */
package co.welnevo.nelson.message;

import android.app.Application;
import android.view.View;
import android.widget.RadioButton;
import android.widget.TextView;

import co.welnevo.nelson.AppDriver;
import co.welnevo.nelson.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/**
 * Voting on another member's poll in the thread: a tap on an option says "Voted!" and the
 * option shows the vote as mine; another member's vote shows up on its option too; a closed poll
 * shows its leader's share of the votes; a vote answered after I left the thread is kept without a
 * toast.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1200dp")
public class VoteTest {

    @Test
    public void voteShowsOnOption() {
        String me = AppDriver.signIn(AppDriver.newFacebookId("voter")).getObjectId();
        String ann = AppDriver.createUser(AppDriver.newFacebookId("ann")).optString("objectId");
        String chat = Polls.group(me, "walks", ann);
        // 3600000 ms is one hour, so this poll stays open for the whole test.
        String key = Polls.post(ann, chat, "walks", "Which day?", System.currentTimeMillis() + 3600000,
                "Friday", "Saturday");
        Application app = RuntimeEnvironment.getApplication();
        ActivityController<MessageActivity> controller = Robolectric.buildActivity(MessageActivity.class,
                MessageActivity.createIntent(app, null, chat, "walks")).setup();
        MessageActivity screen = controller.get();
        View list = screen.findViewById(R.id.content_container);
        Polls.shows(list, "Saturday");

        // A tap on the option's row casts my vote, and the "Voted!" toast confirms it.
        Polls.rowOf(AppDriver.textView(list, "Friday")).performClick();
        AppDriver.runUntil("Voted!", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return "Voted!".equals(ShadowToast.getTextOfLatestToast());
            }
        });
        votes(list, "Friday", "1", true);

        AppDriver.task(ann, "vote", "chatID", chat, "threadName", "walks", "messageID", key,
                "voteOption", Polls.optionKey(chat, "walks", key, "Saturday"));
        // The other member's vote shows as 1 on Saturday with my button there unchecked, while
        // Friday keeps its 1 and stays mine.
        votes(list, "Saturday", "1", false);
        votes(list, "Friday", "1", true);

        // A closed poll shows its leader's votes out of all votes.
        String closed = Polls.post(ann, chat, "walks", "Lunch?", System.currentTimeMillis() + 3600000, "Soup", "Salad");
        AppDriver.task(ann, "vote", "chatID", chat, "threadName", "walks", "messageID", closed,
                "voteOption", Polls.optionKey(chat, "walks", closed, "Soup"));
        // An expiration one second in the past closes the poll.
        AppDriver.task(ann, "changePollExpiration", "chatID", chat, "threadName", "walks", "messageID", closed,
                "expiration", System.currentTimeMillis() - 1000);
        // With one vote on Soup out of one vote in all, the closed poll shows "1/1".
        Polls.shows(list, "1/1");

        // A vote whose answer comes after I left the thread is kept, and no toast is made.
        ShadowToast.reset();
        Polls.rowOf(AppDriver.textView(list, "Saturday")).performClick();
        // The screen is destroyed right after the tap, before the vote's answer comes back.
        controller.pause().stop().destroy();
        // My vote is stored as the key of the chosen option under the poll's votes, so a change to
        // Saturday's key shows the late vote was kept.
        final String myVote = "v1/chats/" + chat + "/messages/walks/" + key + "/poll/votes/" + me;
        final String saturday = Polls.optionKey(chat, "walks", key, "Saturday");
        AppDriver.runUntil("my vote moved", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return saturday.equals(AppDriver.value(myVote));
            }
        });
        // The extra run gives a late toast time to appear before the check that none did.
        AppDriver.run(500);
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    /** Waits until the option's row shows count votes, then checks whether it is my choice. */
    private static void votes(final View list, final String option, final String count, boolean mine) {
        // count is the row's vote_count text, for example "1". The wait ends when the text
        // matches, and only then is the radio button read.
        AppDriver.runUntil(count + " for " + option, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return count.equals(((TextView) Polls.rowOf(AppDriver.textView(list, option))
                        .findViewById(R.id.vote_count)).getText().toString());
            }
        });
        assertEquals(mine, ((RadioButton) Polls.rowOf(AppDriver.textView(list, option))
                .findViewById(R.id.vote_button)).isChecked());
    }
}
