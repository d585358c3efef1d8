/*
 * Helpers shared by the live-location tests. group makes a group with topic "walk", and
 * setDeviceLocation grants the location permission and pushes a GPS fix through the shadow
 * LocationManager. fix writes a member's opt-in entry the way a device would, and open goes from
 * the topic screen to LiveLocationActivity. map and markers read the screen's state. markers reads
 * the screen's private fields by reflection, so it depends on the field names "markers" and
 * "marker".
 */
package co.welnevo.nelson.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.location.Location;
import android.location.LocationManager;
import android.support.v7.app.AlertDialog;
import android.view.View;

import co.welnevo.nelson.AppDriver;
import co.welnevo.nelson.R;
import co.welnevo.nelson.message.MessageActivity;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.Marker;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

import static org.robolectric.Shadows.shadowOf;

/**
 * What the live-location tests share: a group with one topic, the device's position, a member's
 * fix, the topic's screen that opens the map, and reading the map of the live-location screen.
 */
final class LiveLocationScreen {

    /**
     * All members are static, and the private constructor prevents instances.
     */
    private LiveLocationScreen() {
    }

    /** A new group of me and the others with topic "walk", made as the app makes it; its id. */
    static String group(String me, String... others) {
        // The group is named "Hike" with the single topic "walk", which open, topic and fix all
        // assume.
        return AppDriver.group(me, "Hike", "walk", others);
    }

    /**
     * Counts the fixes made so far, so each new fix gets a later elapsed-realtime stamp.
     */
    private static int fixes;

    /**
     * The device, with the location permission granted, takes a GPS fix (a minute after the last
     * one, so that no listener throttles it), which becomes its last known location too.
     */
    static void setDeviceLocation(double lat, double lon) {
        // The permission is granted again on every call, so callers need no setup order.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                android.Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lon);
        location.setAccuracy(5f);
        location.setTime(System.currentTimeMillis());
        // Fix n is stamped at n minutes of elapsed realtime: the first call gives 1 minute, the
        // second 2. Each fix therefore lies a minute after the one before.
        location.setElapsedRealtimeNanos(java.util.concurrent.TimeUnit.MINUTES.toNanos(++fixes));
        shadowOf(manager).simulateLocation(location);
    }

    /**
     * Opens topic "walk" and from there its live-location map: while someone shares (live), the
     * topic's live-location button; else the attachment menu's live location and its "turn on".
     */
    static LiveLocationActivity open(String chat, boolean live) {
        final MessageActivity topic = topic(chat);
        final View button = topic.findViewById(R.id.live_location_button);
        // The live path waits for the topic's live-location button, which shows only after the
        // topic learns that someone shares.
        if (live) {
            AppDriver.runUntil("the live-location button", new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    return button.getVisibility() == View.VISIBLE;
                }
            });
            button.performClick();
        } else {
            // The other path needs this attachment click to show an AlertDialog, which its
            // positive button then confirms.
            topic.findViewById(R.id.attachments_menu).findViewById(5).performClick();
            ((AlertDialog) ShadowDialog.getLatestDialog())
                    .getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        }
        // follow returns the LiveLocationActivity started by either path.
        return AppDriver.follow(LiveLocationActivity.class);
    }

    /** The screen of topic "walk". */
    static MessageActivity topic(String chat) {
        return Robolectric.buildActivity(MessageActivity.class,
                MessageActivity.createIntent(RuntimeEnvironment.getApplication(), null, chat, "walk"))
                .setup().get();
    }

    /** The member opts in with a fix at lat, lon in topic "walk", as her device writes it. */
    static void fix(String chat, String member, double lat, double lon) {
        Map<String, Object> fix = new HashMap<>();
        fix.put("lat", lat);
        fix.put("lon", lon);
        fix.put("hAccuracy", 5);
        // opt-in and timestamp are both the current time, so the member counts as opted in with a
        // fresh fix.
        fix.put("opt-in", System.currentTimeMillis());
        fix.put("timestamp", System.currentTimeMillis());
        // setValue replaces the member's whole entry, including an earlier -1 opt-out marker.
        AppDriver.ref("v1/chats/" + chat + "/liveLocation/walk/members/" + member).setValue(fix);
    }

    /** The map of the screen, as the screen's map view hands it out. */
    static GoogleMap map(LiveLocationActivity screen) {
        // The AtomicReference carries the map out of the callback so that the polling loop can see
        // it.
        final AtomicReference<GoogleMap> map = new AtomicReference<>();
        ((MapView) screen.findViewById(R.id.mv_liveloc_map)).getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {
                map.set(googleMap);
            }
        });
        AppDriver.runUntil("the map", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return map.get() != null;
            }
        });
        return map.get();
    }

    /** The screen's markers by member id (the screen keeps them; the map API lists none). */
    @SuppressWarnings("unchecked")
    static Map<String, Marker> markers(LiveLocationActivity screen) {
        // Each entry of the screen's private "markers" map is a holder whose "marker" field is
        // read here; the keys are member ids.
        Map<String, Marker> markers = new HashMap<>();
        for (Map.Entry<String, ?> entry : ((Map<String, ?>) field(screen, "markers")).entrySet()) {
            markers.put(entry.getKey(), (Marker) field(entry.getValue(), "marker"));
        }
        return markers;
    }

    /**
     * getDeclaredField looks only at the owner's own class, not its superclasses.
     */
    private static Object field(Object owner, String name) {
        try {
            Field field = owner.getClass().getDeclaredField(name);
            field.setAccessible(true);
            return field.get(owner);
        } catch (ReflectiveOperationException e) {
            // A missing or unreadable field becomes an AssertionError, so the test fails instead
            // of throwing a checked exception.
            throw new AssertionError(e);
        }
    }
}
