/*
 * Checks logout from the home screen's settings page, and signing in again afterwards. The test
 * signs in, opens home, stores an unsent draft, moves the pager to page 3 and presses logout.
 * After that, the Parse user, the Firebase user and the installation's user field must all be
 * empty, and the draft gone. Then the login screen that opened signs back in, and the Firebase uid
 * must equal the Parse object id, so both sessions belong to the same user.
 */
package co.welnevo.nelson.activity;

import android.support.v4.view.ViewPager;

import co.welnevo.nelson.AppDriver;
import co.welnevo.nelson.R;
import co.welnevo.nelson.model.User;
import co.welnevo.nelson.util2.UnsentMessageStore;

import com.google.firebase.auth.FirebaseAuth;
import com.parse.ParseInstallation;
import com.parse.ParseUser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/**
 * Logout from the settings tab: both sessions end, what the device kept for the user goes, and
 * the login screen opens; signing back in goes straight home.
 */
@RunWith(RobolectricTestRunner.class)
public class LogoutTest {

    @Test
    public void logoutEndsSessionsAndOpensLogin() {
        User user = AppDriver.signIn(AppDriver.newFacebookId("bye"));
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The same store instance is read after logout, so a cleared draft shows up there.
        UnsentMessageStore drafts = UnsentMessageStore.getInstance(home);
        drafts.setMessage("chat", "topic", "half written");
        ((ViewPager) home.findViewById(R.id.container)).setCurrentItem(3);
        // The short run lets page 3 of the pager be created before its logout button is looked up.
        AppDriver.run(300);

        home.findViewById(R.id.logout_button).performClick();
        // follow returns the login screen started by the logout, and that screen is used again
        // below.
        LoginActivity login = AppDriver.follow(LoginActivity.class);
        assertNull(ParseUser.getCurrentUser());
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        assertNull(ParseInstallation.getCurrentInstallation().get("user"));
        assertNull(drafts.getMessage("chat", "topic"));

        // Back with the same Facebook account: verified already, straight home.
        login.findViewById(R.id.button_login).performClick();
        AppDriver.follow(MainActivity.class);
        assertEquals(user.getObjectId(), FirebaseAuth.getInstance().getCurrentUser().getUid());
    }
}
