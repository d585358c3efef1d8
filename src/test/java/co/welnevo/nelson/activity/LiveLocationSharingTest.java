package co.welnevo.nelson.activity;

import android.support.v7.widget.Toolbar;
import android.widget.Switch;

import co.welnevo.nelson.AppDriver;
import co.welnevo.nelson.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;

/**
 * J56: the switch of the live-location screen turns live location on for the topic (for an hour,
 * the countdown runs) and off again (the topic's live location is gone).
 */
@RunWith(RobolectricTestRunner.class)
public class LiveLocationSharingTest {

    @Test
    public void switchStartsAndStopsLiveLocation() {
        String me = AppDriver.signIn(AppDriver.newFacebookId("switch")).getObjectId();
        String ann = AppDriver.createUser(AppDriver.newFacebookId("ann")).optString("objectId");
        final String chat = LiveLocationScreen.group(me, ann);
        LiveLocationScreen.setDeviceLocation(46.0, 7.0);

        LiveLocationActivity screen = LiveLocationScreen.open(chat, false);
        final Toolbar toolbar = (Toolbar) screen.findViewById(R.id.toolbar);
        final Switch sharing = (Switch) toolbar.getMenu().findItem(R.id.live_location_switch).getActionView();
        AppDriver.runUntil("the switch", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return sharing.isEnabled();
            }
        });
        assertEquals(screen.getString(R.string.live_location_expired), toolbar.getSubtitle().toString());

        sharing.performClick();
        AppDriver.runUntil("the countdown", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return toolbar.getSubtitle().toString().matches("(59|60):\\d\\d");
            }
        });
        assertEquals(me, AppDriver.value("v1/chats/" + chat + "/liveLocation/walk/info/requesterID"));

        sharing.performClick();
        AppDriver.runUntil("live location off", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return AppDriver.value("v1/chats/" + chat + "/liveLocation/walk") == null
                        && !sharing.isChecked();
            }
        });
        assertEquals(screen.getString(R.string.live_location_expired), toolbar.getSubtitle().toString());
    }
}
