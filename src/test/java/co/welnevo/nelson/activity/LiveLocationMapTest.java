/*
 * Checks the live-location map of a topic where Ann shares. Ann turns sharing on for one hour,
 * gets access up to the topic's expiration, and writes a fix at 46.5, 7.5, while my device is at
 * 46.0, 7.0. The screen must show one marker for her at her fix and my own location layer, and put
 * the camera midway between us. It must also show a toolbar countdown that ticks down and the
 * members list. Destroying the screen through Instrumentation must leave no location listener
 * registered.
 */
package co.welnevo.nelson.activity;

import android.app.Instrumentation;
import android.content.Context;
import android.location.LocationManager;
import android.os.Looper;
import android.support.v7.widget.Toolbar;
import android.widget.Switch;
import android.widget.TextView;

import co.welnevo.nelson.AppDriver;
import co.welnevo.nelson.R;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The live-location map of a topic where another member shares her position: her marker at
 * her position, my own position on the map, the camera over both, the countdown, the members.
 */
@RunWith(RobolectricTestRunner.class)
public class LiveLocationMapTest {

    @Test
    public void mapShowsMembersOwnPositionAndCountdown() {
        String me = AppDriver.signIn(AppDriver.newFacebookId("map")).getObjectId();
        String ann = AppDriver.createUser(AppDriver.newFacebookId("ann")).optString("objectId");
        String chat = LiveLocationScreen.group(me, ann);
        // Ann turns live location on for an hour, opts in and sends a fix, as her device would.
        AppDriver.task(ann, "startLiveLocation", "chatID", chat, "threadName", "walk", "duration", 1);
        // Ann's access entry is set to the topic's expiration, the same value the share button
        // writes for me in LiveLocationOptInTest.
        AppDriver.ref("v1/users/" + ann + "/location/access/" + chat + "/walk")
                .setValue(AppDriver.value("v1/chats/" + chat + "/liveLocation/walk/info/expiration"));
        LiveLocationScreen.fix(chat, ann, 46.5, 7.5);
        LiveLocationScreen.setDeviceLocation(46.0, 7.0);

        final LiveLocationActivity screen = LiveLocationScreen.open(chat, true);
        final GoogleMap map = LiveLocationScreen.map(screen);
        AppDriver.runUntil("Ann's marker", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return LiveLocationScreen.markers(screen).size() == 1;
            }
        });
        Marker marker = LiveLocationScreen.markers(screen).get(ann);
        assertEquals(new LatLng(46.5, 7.5), marker.getPosition());
        assertTrue(marker.getTitle(), marker.getTitle().startsWith("Ann"));
        assertTrue(map.isMyLocationEnabled());
        // The camera takes in Ann and my own position.
        LatLng target = map.getCameraPosition().target;
        // The target is the midpoint of the two positions: (46.5 + 46.0) / 2 = 46.25 and (7.5 +
        // 7.0) / 2 = 7.25, within 0.01.
        assertEquals(46.25, target.latitude, 0.01);
        assertEquals(7.25, target.longitude, 0.01);
        Toolbar toolbar = (Toolbar) screen.findViewById(R.id.toolbar);
        assertEquals("#walk", toolbar.getTitle().toString());
        // Duration 1 gives a 60-minute window, so the subtitle reads 60:xx or 59:xx, depending on
        // how much time passed before the check.
        assertTrue(toolbar.getSubtitle().toString(), toolbar.getSubtitle().toString().matches("(59|60):\\d\\d"));
        // The countdown runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
        assertTrue(toolbar.getSubtitle().toString(), toolbar.getSubtitle().toString().matches("58:\\d\\d"));
        assertTrue(((Switch) toolbar.getMenu().findItem(R.id.live_location_switch).getActionView()).isChecked());
        // Only Ann has opted in, so one of the two members is counted.
        assertEquals("1 of 2 members joined",
                ((TextView) screen.findViewById(R.id.tv_liveloc_joined)).getText().toString());
        assertTrue(AppDriver.textView(screen.findViewById(R.id.rv_liveloc_members), "Sharing location") != null);
        // Leaving the screen stops the device's location updates to the app.
        Instrumentation host = InstrumentationRegistry.getInstrumentation();
        // The lifecycle calls run in order, pause, stop, destroy, because the listener check needs
        // the screen fully torn down.
        host.callActivityOnPause(screen);
        host.callActivityOnStop(screen);
        host.callActivityOnDestroy(screen);
        assertTrue(shadowOf((LocationManager) screen.getSystemService(Context.LOCATION_SERVICE))
                .getLocationUpdateListeners().isEmpty());
    }
}
