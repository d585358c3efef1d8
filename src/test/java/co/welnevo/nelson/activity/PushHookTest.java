/*
 * Checks how the home screen handles an ordered "push" broadcast. Once the screen is set up, its
 * receiver must be the only one registered for "push". The test then adds a second receiver at
 * priority -1, sends the ordered broadcast, and expects the screen to receive it without aborting
 * it and the later receiver to be reached. Destroying the screen must unregister its receiver.
 */
package co.welnevo.nelson.activity;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import co.welnevo.nelson.AppDriver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * An ordered "push" broadcast reaches the open screen, which lets it pass on to the
 * receivers after it (no screen consumes one); a closed screen no longer hears it.
 */
@RunWith(RobolectricTestRunner.class)
public class PushHookTest {

    @Test
    public void pushReachesTheScreenAndPassesThrough() {
        AppDriver.signIn(AppDriver.newFacebookId("push"));
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        Application app = RuntimeEnvironment.getApplication();
        // The open screen's receiver is the only one for "push".
        List<BroadcastReceiver> receivers = shadowOf(app).getReceiversForIntent(new Intent("push"));
        // Exactly one receiver, so the one taken below is surely the screen's.
        assertEquals(1, receivers.size());
        BroadcastReceiver screen = receivers.get(0);

        final AtomicReference<Intent> after = new AtomicReference<>();
        IntentFilter low = new IntentFilter("push");
        // Priority -1 is below the default 0, so ordered delivery reaches this receiver after the
        // screen's.
        low.setPriority(-1);
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                after.set(intent);
            }
        }, low);
        app.sendOrderedBroadcast(new Intent("push"), null);
        AppDriver.run(200);
        // A pending result shows that the screen's receiver was called with the ordered broadcast.
        assertNotNull(shadowOf(screen).getOriginalPendingResult());
        assertFalse(shadowOf(screen).isBroadcastAborted());
        // after is set only if delivery went on past the screen's receiver.
        assertNotNull(after.get());

        controller.pause().stop().destroy();
        // After destroy, the screen's receiver must no longer be listed for "push".
        assertFalse(shadowOf(app).getReceiversForIntent(new Intent("push")).contains(screen));
    }
}
