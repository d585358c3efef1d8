/*
 * Checks how the live-location screen behaves when location permission is refused. Both location
 * permissions are denied on the Robolectric application before the screen opens. The screen must
 * then show an alert whose message is the fine-location permission, and it must request both
 * permissions in a fixed order. The test answers that recorded request itself through
 * onRequestPermissionsResult, and afterwards the map's own-location layer must stay off.
 */
package co.welnevo.nelson.activity;

import android.Manifest;
import android.content.pm.PackageManager;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import co.welnevo.nelson.AppDriver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

/**
 * The live-location map when the location permission is refused: the screen asks for it, and
 * when the person says no, it shows no own position and says which permission is missing.
 */
@RunWith(RobolectricTestRunner.class)
public class LocationPermissionTest {

    @Test
    public void refusedPermissionLeavesOwnPositionOffAndSaysSo() {
        String me = AppDriver.signIn(AppDriver.newFacebookId("nogps")).getObjectId();
        String ann = AppDriver.createUser(AppDriver.newFacebookId("ann")).optString("objectId");
        String chat = LiveLocationScreen.group(me, ann);
        // Denied before the screen is built, so the screen's first permission check already sees
        // both refused.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);

        LiveLocationActivity screen = LiveLocationScreen.open(chat, false);
        // Waits until the latest dialog is a showing AlertDialog; its message text is then
        // compared with the permission string itself.
        AppDriver.runUntil("the error", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ShadowDialog.getLatestDialog() instanceof AlertDialog
                        && ShadowDialog.getLatestDialog().isShowing();
            }
        });
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, ((TextView) ShadowDialog.getLatestDialog()
                .findViewById(android.R.id.message)).getText().toString());
        // The shadow records the screen's last request; its code and array are passed back
        // unchanged so that the answer matches the request.
        ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
        assertArrayEquals(new String[]{Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION}, request.requestedPermissions);

        // The person refuses.
        int[] denied = new int[2];
        // One denial for each requested permission, two in all, in the same order as
        // requestedPermissions.
        Arrays.fill(denied, PackageManager.PERMISSION_DENIED);
        screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, denied);
        // With both refused, the map must not show my own position.
        assertFalse(LiveLocationScreen.map(screen).isMyLocationEnabled());
    }
}
