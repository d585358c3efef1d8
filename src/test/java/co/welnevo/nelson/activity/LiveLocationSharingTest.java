/*
 * Drives the live-location screen of a two-member group through one whole cycle of sharing on and
 * off. The test signs me in, creates Ann, builds our group and sets a device position, then opens
 * the screen and flips the toolbar switch twice. After each flip it waits on two things: the data
 * stored under the chat's liveLocation/walk path, and what the screen and the topic's button show.
 * Ann's first position is sent only after my sharing has started, so her marker and the button
 * show a live session. Her second position, sent after sharing stops, must bring nothing back.
 */
package co.welnevo.nelson.activity;

import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Switch;
import android.widget.TextView;

import co.welnevo.nelson.AppDriver;
import co.welnevo.nelson.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The switch of the live-location screen turns live location on for the topic (for an hour,
 * the countdown runs) and off again, while another member shares: the topic's live location is
 * gone, and the screen (her marker removed) and the topic show it off, also after a later fix of
 * hers.
 */
@RunWith(RobolectricTestRunner.class)
public class LiveLocationSharingTest {

    @Test
    public void switchStartsAndStopsLiveLocation() {
        String me = AppDriver.signIn(AppDriver.newFacebookId("switch")).getObjectId();
        final String ann = AppDriver.createUser(AppDriver.newFacebookId("ann")).optString("objectId");
        // The chat id returned here is reused in every database path that the test reads below.
        final String chat = LiveLocationScreen.group(me, ann);
        // Set before the screen is opened, so the device position is already in place when the
        // screen starts.
        LiveLocationScreen.setDeviceLocation(46.0, 7.0);

        final LiveLocationActivity screen = LiveLocationScreen.open(chat, false);
        final Toolbar toolbar = (Toolbar) screen.findViewById(R.id.toolbar);
        // The switch is the action view of a toolbar menu item, so it is reached through the menu
        // rather than through the layout.
        final Switch sharing = (Switch) toolbar.getMenu().findItem(R.id.live_location_switch).getActionView();
        // Waiting for the switch to be enabled lets the screen finish loading before the first
        // click.
        AppDriver.runUntil("the switch", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return sharing.isEnabled();
            }
        });
        // Before any sharing, the subtitle holds the expired text rather than a countdown.
        assertEquals(screen.getString(R.string.live_location_expired), toolbar.getSubtitle().toString());

        sharing.performClick();
        AppDriver.runUntil("the countdown", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The pattern accepts 59 or 60 minutes because time may pass between the start and
                // the check: "60:00" right away, or "59:58" two seconds later, both match.
                return toolbar.getSubtitle().toString().matches("(59|60):\\d\\d");
            }
        });
        // The requester stored under info must be me, the one who flipped the switch.
        assertEquals(me, AppDriver.value("v1/chats/" + chat + "/liveLocation/walk/info/requesterID"));
        // Ann shares her position; the topic's screen shows its live-location button.
        LiveLocationScreen.fix(chat, ann, 46.5, 7.5);
        // The topic screen is looked up once, and the later waits read this same button's
        // visibility.
        final View button = LiveLocationScreen.topic(chat).findViewById(R.id.live_location_button);
        AppDriver.runUntil("Ann's marker and the button", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Markers are keyed by user id, so Ann's id must be present; the button must be
                // visible at the same time.
                return LiveLocationScreen.markers(screen).containsKey(ann) && button.getVisibility() == View.VISIBLE;
            }
        });

        sharing.performClick();
        AppDriver.runUntil("live location off", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Off means the whole walk node is removed, not merely marked, and the topic's
                // button is GONE.
                return AppDriver.value("v1/chats/" + chat + "/liveLocation/walk") == null
                        && button.getVisibility() == View.GONE;
            }
        });
        // A late fix of Ann's changes nothing: still off, no countdown, no members listed, her
        // marker gone.
        LiveLocationScreen.fix(chat, ann, 47.0, 8.0);
        // A fixed run is used instead of a wait because the expected outcome is that nothing
        // changes, and no condition can signal that.
        AppDriver.run(2000);
        assertTrue(LiveLocationScreen.markers(screen).isEmpty());
        assertFalse(sharing.isChecked());
        assertEquals(screen.getString(R.string.live_location_expired), toolbar.getSubtitle().toString());
        assertEquals(View.GONE, button.getVisibility());
        // The joined count must drop to zero of zero, rather than still counting Ann after her
        // late position.
        assertEquals("0 of 0 members joined",
                ((TextView) screen.findViewById(R.id.tv_liveloc_joined)).getText().toString());
    }
}
