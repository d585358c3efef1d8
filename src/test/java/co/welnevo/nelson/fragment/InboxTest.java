package co.welnevo.nelson.fragment;

import android.content.DialogInterface;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.view.View;

import co.welnevo.nelson.AppDriver;
import co.welnevo.nelson.R;
import co.welnevo.nelson.activity.ChatOptionsActivity;
import co.welnevo.nelson.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;

/**
 * The inbox lists a group I was added to with the topics I am on; hiding, leaving
 * and (for my own topic) deleting take a topic off it; the groups tab lists the group and opens
 * its settings.
 */
@RunWith(RobolectricTestRunner.class)
public class InboxTest {

    @Test
    public void inboxShowsGroupsAndTopicsAndTheirActions() {
        final String me = AppDriver.signIn(AppDriver.newFacebookId("inbox")).getObjectId();
        String ann = AppDriver.createUser(AppDriver.newFacebookId("ann")).optString("objectId");
        String chat = AppDriver.group(ann, "Picnic", "plans", me);
        AppDriver.task(ann, "createThread", "chatID", chat, "threadName", "food",
                "members", Arrays.asList(me, ann), "emoji", "B");
        // games is created by me, which makes it the topic offering delete below.
        AppDriver.task(me, "createThread", "chatID", chat, "threadName", "games",
                "members", Arrays.asList(me, ann), "emoji", "C");

        final MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        final View inbox = home.findViewById(R.id.groups);
        AppDriver.shows(inbox, "Picnic", "#plans");

        // Hide and unjoin take effect at once; only delete asks first.
        action(inbox, "#plans", R.id.action_hide);
        gone(inbox, "#plans");
        action(inbox, "#food", R.id.action_unjoin);
        gone(inbox, "#food");
        action(inbox, "#games", R.id.action_delete);
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        // The confirmation quotes the topic name with its hash.
        assertEquals("Delete the topic #games for everyone?",
                ((android.widget.TextView) confirm.findViewById(android.R.id.message)).getText().toString());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        gone(inbox, "#games");

        ((ViewPager) home.findViewById(R.id.container)).setCurrentItem(1);
        final View groups = home.findViewById(R.id.recycler_view);
        AppDriver.shows(groups, "Picnic");
        AppDriver.row(AppDriver.textView(groups, "Picnic")).performClick();
        // The chat id must reach the settings screen as the chat_id extra.
        assertEquals(chat, AppDriver.follow(ChatOptionsActivity.class).getIntent().getStringExtra("chat_id"));
    }

    /**
     * Polls until no view under list shows the text; the label names the wait.
     */
    private static void gone(final View list, final String text) {
        AppDriver.runUntil("no " + text, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return AppDriver.textView(list, text) == null;
            }
        });
    }

    /** Clicks the swipe action of the topic row. */
    private static void action(View list, String topic, int action) {
        AppDriver.row(AppDriver.textView(list, topic)).findViewById(action).performClick();
    }
}
