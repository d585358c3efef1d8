/*
 * Signs in, opens `MainActivity`, then signs out through `FirebaseAuth` while the screen is up. It
 * checks that a dialog shows the session-ended text and that its positive button leads to
 * `LoginActivity`.
 */
package co.welnevo.nelson;

import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import co.welnevo.nelson.activity.LoginActivity;
import co.welnevo.nelson.activity.MainActivity;

import com.google.firebase.auth.FirebaseAuth;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The login guard that every screen has: when the account's session ends, the screen says so and
 * sends the person to the login.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginGuardTest {

    @Test
    public void endedSessionShowsDialogAndGoesToLogin() {
        // A fresh Facebook id per run gives an account no earlier test touched.
        AppDriver.signIn(AppDriver.newFacebookId("guard"));
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        AppDriver.run(500);

        // The sign-out happens after the screen has settled, so the guard sees a session that was
        // live and then ended.
        FirebaseAuth.getInstance().signOut();
        AppDriver.run(200);
        // The latest dialog is taken as the guard's; any later dialog would be picked instead.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(home.getString(R.string.your_session_was_terminated),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Pressing the positive button is what must start `LoginActivity`.
        AppDriver.follow(LoginActivity.class);
    }
}
