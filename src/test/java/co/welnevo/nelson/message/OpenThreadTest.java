/*
 * Opens a group topic under Robolectric and checks that the toolbar and buttons follow data
 * written by another member. Typing is driven by writing the typing flag directly and live
 * location by a backend task, and subtitle polls until the toolbar shows an expected text. A
 * second screen is then opened on a topic created with a short expiration, and the test waits for
 * the expiry dialog and confirms it. Every check polls with runUntil, so each holds until the
 * asynchronous update arrives.
 */
package co.welnevo.nelson.message;

import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import co.welnevo.nelson.AppDriver;
import co.welnevo.nelson.R;
import co.welnevo.nelson.activity.LiveLocationActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Opening a topic shows its #name and the group's name, says who is typing, offers the live
 * location while a member shares it, and closes an expired topic after saying so.
 */
@RunWith(RobolectricTestRunner.class)
public class OpenThreadTest {

    @Test
    public void threadShowsTopicGroupTypingAndLiveLocation() {
        String me = AppDriver.signIn(AppDriver.newFacebookId("opener")).getObjectId();
        String ann = AppDriver.createUser(AppDriver.newFacebookId("ann")).optString("objectId");
        String chat = AppDriver.group(me, "Hikers", "trail", ann);
        // The flash topic gets an expiration 500 ms from now; the second screen opened at the end
        // relies on that time having passed.
        AppDriver.task(ann, "createThread", "chatID", chat, "threadName", "flash",
                "members", Arrays.asList(me, ann), "expiration", System.currentTimeMillis() + 500);
        Application app = RuntimeEnvironment.getApplication();

        final MessageActivity screen = Robolectric.buildActivity(MessageActivity.class,
                MessageActivity.createIntent(app, null, chat, "trail")).setup().get();
        final Toolbar toolbar = screen.findViewById(R.id.toolbar);
        // The subtitle first shows the group's name, while the title is the topic prefixed with #.
        subtitle(toolbar, "Hikers");
        assertEquals("#trail", toolbar.getTitle().toString());

        // Setting Ann's flag under typing/trail makes the subtitle name her; clearing it with null
        // must turn the subtitle to #trail, not back to the group's name.
        AppDriver.ref("v1/chats/" + chat + "/typing/trail/" + ann).setValue(true);
        subtitle(toolbar, "Ann is typing…");
        AppDriver.ref("v1/chats/" + chat + "/typing/trail/" + ann).setValue(null);
        subtitle(toolbar, "#trail");

        final View liveLocation = screen.findViewById(R.id.live_location_button);
        // The button stays hidden until a member shares a live location in this topic.
        assertEquals(View.GONE, liveLocation.getVisibility());
        AppDriver.task(ann, "startLiveLocation", "chatID", chat, "threadName", "trail", "duration", 1L);
        AppDriver.runUntil("the live location button", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return liveLocation.getVisibility() == View.VISIBLE;
            }
        });
        liveLocation.performClick();
        // Tapping the button must start LiveLocationActivity with the topic's name as
        // location.thread.
        Intent map = shadowOf(app).getNextStartedActivity();
        assertEquals(LiveLocationActivity.class.getName(), map.getComponent().getClassName());
        assertEquals("trail", map.getStringExtra("location.thread"));

        final MessageActivity expired = Robolectric.buildActivity(MessageActivity.class,
                MessageActivity.createIntent(app, null, chat, "flash")).setup().get();
        // The dialog appears asynchronously, so the test waits for the latest shadow dialog to be
        // a showing AlertDialog before casting it.
        AppDriver.runUntil("the expiry dialog", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ShadowDialog.getLatestDialog() instanceof AlertDialog
                        && ShadowDialog.getLatestDialog().isShowing();
            }
        });
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.thread_expired_details),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        // Confirming the dialog must finish the expired topic's activity.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppDriver.run(100);
        assertTrue(expired.isFinishing());
    }

    /**
     * String.valueOf turns a subtitle that is still null into the text null instead of throwing,
     * so the poll simply keeps waiting.
     */
    private static void subtitle(final Toolbar toolbar, final String text) {
        AppDriver.runUntil("the subtitle " + text, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return text.equals(String.valueOf(toolbar.getSubtitle()));
            }
        });
    }
}
