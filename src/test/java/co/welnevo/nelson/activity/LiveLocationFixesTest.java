package co.welnevo.nelson.activity;

import co.welnevo.nelson.AppDriver;
import co.welnevo.nelson.R;
import co.welnevo.nelson.service.LiveLocationService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Once I share my location in two topics, the location service writes each new fix of the
 * device to both; when I share in none any more, it stops at the next fix.
 */
@RunWith(RobolectricTestRunner.class)
public class LiveLocationFixesTest {

    @Test
    public void serviceWritesEachFixToEverySharedTopicAndStops() {
        String me = AppDriver.signIn(AppDriver.newFacebookId("fixes")).getObjectId();
        String ann = AppDriver.createUser(AppDriver.newFacebookId("ann")).optString("objectId");
        String[] chats = {LiveLocationScreen.group(me, ann), LiveLocationScreen.group(me, ann)};
        LiveLocationActivity[] screens = new LiveLocationActivity[2];
        // The device has a fix before any screen opens, so opting in has a position to write.
        LiveLocationScreen.setDeviceLocation(46.0, 7.0);
        LiveLocationService service = null;
        for (int i = 0; i < 2; i++) {
            // ann turns live location on for duration 1 before my screen opens, so open(..., true)
            // finds the live-location button.
            AppDriver.task(ann, "startLiveLocation", "chatID", chats[i], "threadName", "walk", "duration", 1);
            screens[i] = LiveLocationScreen.open(chats[i], true);
            screens[i].findViewById(R.id.b_liveloc_sharing).performClick();
            service = AppDriver.serve(LiveLocationService.class);
        }

        // The new fix is 47.0, 8.0, so only a write after this point can make both latitudes 47.0.
        LiveLocationScreen.setDeviceLocation(47.0, 8.0);
        final String[] mine = {"v1/chats/" + chats[0] + "/liveLocation/walk/members/" + me,
                "v1/chats/" + chats[1] + "/liveLocation/walk/members/" + me};
        AppDriver.runUntil("the new fix in both topics", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // latitude gives 0 for a missing or malformed entry, so the wait keeps polling
                // until both topics hold the new fix.
                return latitude(mine[0]) == 47.0 && latitude(mine[1]) == 47.0;
            }
        });

        for (LiveLocationActivity screen : screens) {
            screen.findViewById(R.id.b_liveloc_stop_sharing).performClick();
        }
        AppDriver.runUntil("both opted out", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Stopping writes -1 as my member entry, and the store returns it as a Long.
                return Long.valueOf(-1).equals(AppDriver.value(mine[0]))
                        && Long.valueOf(-1).equals(AppDriver.value(mine[1]));
            }
        });
        // A fix after both opt-outs leaves the service with no topic to write to.
        LiveLocationScreen.setDeviceLocation(48.0, 9.0);
        AppDriver.run(1000);
        assertTrue(shadowOf(service).isStoppedBySelf());
        // The entry is still -1, so the last fix was not written.
        assertEquals(-1L, AppDriver.value(mine[0]));
    }

    /**
     * Returns the "lat" of the entry at path, or 0 when the value is not a map or its lat is not a
     * Number; for example, -1 after an opt-out gives 0.
     */
    private static double latitude(String path) {
        Object value = AppDriver.value(path);
        return value instanceof Map && ((Map<?, ?>) value).get("lat") instanceof Number
                ? ((Number) ((Map<?, ?>) value).get("lat")).doubleValue() : 0;
    }
}
