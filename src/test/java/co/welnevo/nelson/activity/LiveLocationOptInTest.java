/*
 * Checks the share and stop buttons in a topic where Ann turned live location on but never opted
 * in. Sharing must show the sharing state and the stop button, and copy the topic's expiration
 * into my access entry. The test then starts the service the button launched, and that service's
 * fix must add my marker. Stopping must show the not-sharing state, remove my marker, delete my
 * access entry and set my member entry to -1.
 */
package co.welnevo.nelson.activity;

import android.view.View;
import android.widget.TextView;

import co.welnevo.nelson.AppDriver;
import co.welnevo.nelson.R;
import co.welnevo.nelson.service.LiveLocationService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/**
 * In a topic where another member turned live location on, "share my location" opts me in
 * (my access and opt-in, the location service, my marker once it writes my fix) and "stop
 * sharing" takes me out again.
 */
@RunWith(RobolectricTestRunner.class)
public class LiveLocationOptInTest {

    @Test
    public void buttonsOptInAndOut() {
        final String me = AppDriver.signIn(AppDriver.newFacebookId("optin")).getObjectId();
        String ann = AppDriver.createUser(AppDriver.newFacebookId("ann")).optString("objectId");
        final String chat = LiveLocationScreen.group(me, ann);
        AppDriver.task(ann, "startLiveLocation", "chatID", chat, "threadName", "walk", "duration", 1);
        LiveLocationScreen.setDeviceLocation(46.0, 7.0);

        final LiveLocationActivity screen = LiveLocationScreen.open(chat, true);
        final TextView state = (TextView) screen.findViewById(R.id.tv_liveloc_sharing);
        final View start = screen.findViewById(R.id.b_liveloc_sharing);
        // The share button appears only after the topic's live-location state loads, so it is
        // awaited before the click.
        AppDriver.runUntil("the share button", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return start.getVisibility() == View.VISIBLE;
            }
        });
        start.performClick();
        AppDriver.runUntil("sharing", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return state.getText().toString().equals(screen.getString(R.string.sharing_location));
            }
        });
        assertEquals(View.VISIBLE, screen.findViewById(R.id.b_liveloc_stop_sharing).getVisibility());
        // My access entry must equal the topic's expiration exactly.
        assertEquals(AppDriver.value("v1/chats/" + chat + "/liveLocation/walk/info/expiration"),
                AppDriver.value("v1/users/" + me + "/location/access/" + chat + "/walk"));
        // The location service the button started writes my fix: my marker shows.
        AppDriver.serve(LiveLocationService.class);
        AppDriver.runUntil("my marker", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return LiveLocationScreen.markers(screen).containsKey(me);
            }
        });
        assertEquals("1 of 2 members joined",
                ((TextView) screen.findViewById(R.id.tv_liveloc_joined)).getText().toString());

        screen.findViewById(R.id.b_liveloc_stop_sharing).performClick();
        AppDriver.runUntil("not sharing", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Both must hold: the state text changed and my marker is gone.
                return state.getText().toString().equals(screen.getString(R.string.not_sharing_location))
                        && !LiveLocationScreen.markers(screen).containsKey(me);
            }
        });
        assertEquals(View.VISIBLE, start.getVisibility());
        // Stopping deletes my access entry and writes -1 as my member entry.
        assertNull(AppDriver.value("v1/users/" + me + "/location/access/" + chat + "/walk"));
        assertEquals(-1L, AppDriver.value("v1/chats/" + chat + "/liveLocation/walk/members/" + me));
    }
}
