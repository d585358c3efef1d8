/*
 * Grants location permission, feeds a GPS fix to the shadow LocationManager, opens a topic and
 * taps the location entry of the attachments menu. It then polls the topic's messages in the
 * database for one of type 4 sent by the signed-in user. With that message's key, it checks the
 * stored coordinates and the group's locations index.
 */
package co.welnevo.nelson.message;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.view.ViewGroup;

import co.welnevo.nelson.AppDriver;
import co.welnevo.nelson.R;
import co.welnevo.nelson.widget.AttachmentsMenu;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * The location button sends the device's position as a location message, which Ann's
 * topic and the group's list of shared locations then hold.
 */
@RunWith(RobolectricTestRunner.class)
public class SendLocationTest {

    @Test
    public void locationButtonSendsTheFix() {
        final String me = AppDriver.signIn(AppDriver.newFacebookId("walker")).getObjectId();
        String ann = AppDriver.createUser(AppDriver.newFacebookId("ann")).optString("objectId");
        final String chat = AppDriver.group(me, "Walks", "meet", ann);
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(48.8584);
        fix.setLongitude(2.2945);
        fix.setTime(System.currentTimeMillis());
        // The fix is simulated before the screen opens, so a position already exists when the
        // button asks for one.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);

        MessageActivity screen = Robolectric.buildActivity(MessageActivity.class,
                MessageActivity.createIntent(app, null, chat, "meet")).setup().get();
        ViewGroup menu = screen.findViewById(R.id.attachments_menu);
        // The menu's children follow the order of AttachmentsMenu.AttachmentType, so the LOCATION
        // ordinal selects its button.
        menu.getChildAt(AttachmentsMenu.AttachmentType.LOCATION.ordinal()).performClick();

        // An AtomicReference lets the anonymous Callable hand the key out, because captured locals
        // must stay final.
        final AtomicReference<String> key = new AtomicReference<>();
        AppDriver.runUntil("a location message in the topic", new Callable<Boolean>() {
            @Override
            @SuppressWarnings("unchecked")
            public Boolean call() {
                Map<String, Object> messages =
                        (Map<String, Object>) AppDriver.value("v1/chats/" + chat + "/messages/meet");
                for (Map.Entry<String, Object> message : messages.entrySet()) {
                    Map<String, Object> info =
                            (Map<String, Object>) ((Map<String, Object>) message.getValue()).get("info");
                    // The database returns whole numbers as Long, so the type is compared with
                    // Long.valueOf(4); an Integer 4 would never be equal.
                    if (me.equals(info.get("userId")) && Long.valueOf(4).equals(info.get("type"))) {
                        key.set(message.getKey());
                    }
                }
                return key.get() != null;
            }
        });
        String attachment = "v1/chats/" + chat + "/messages/meet/" + key.get()
                + "/info/attachments/location/";
        // Both coordinates must come back equal to the fix within 1e-9.
        assertEquals(48.8584, (Double) AppDriver.value(attachment + "lat"), 1e-9);
        assertEquals(2.2945, (Double) AppDriver.value(attachment + "long"), 1e-9);
        // The group's locations map is keyed by the message key and holds the topic name meet as
        // its value.
        assertEquals("meet", AppDriver.value("v1/chats/" + chat + "/locations/" + key.get()));
    }
}
