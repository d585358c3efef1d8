/*
 * Makes the stored Firebase custom token one that has already expired, then checks that a Firebase
 * login still succeeds for the same user. It also checks that the login leaves a different token
 * on the server. The expired token is built by hand from a header with "alg":"none" and a payload
 * with the user's uid and exp 1, one second after the Unix epoch. Each part is Base64url-encoded
 * without padding or line breaks, and the parts are joined by dots with an empty signature.
 */
package co.welnevo.nelson.activity;

import android.util.Base64;

import co.welnevo.nelson.AppDriver;
import co.welnevo.nelson.model.AppRepositories;
import co.welnevo.nelson.model.User;

import com.google.firebase.auth.FirebaseAuth;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;

/**
 * Signing in to Firebase again with a custom token that has expired: the app asks the server to
 * refresh its tokens once and signs in with the new one.
 */
@RunWith(RobolectricTestRunner.class)
public class TokenRefreshTest {

    @Test
    public void expiredTokenIsRefreshedOnce() throws Exception {
        User user = AppDriver.signIn(AppDriver.newFacebookId("late"));
        // Signed out, so the login below starts with no Firebase user.
        FirebaseAuth.getInstance().signOut();
        String tokensId = user.getTokens().getObjectId();
        String expired = Base64.encodeToString("{\"alg\":\"none\"}".getBytes("UTF-8"),
                Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP) + "."
                + Base64.encodeToString(("{\"uid\":\"" + user.getObjectId() + "\",\"exp\":1}")
                .getBytes("UTF-8"), Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP) + ".";
        // Written with the master key straight into the user's UserTokens row.
        AppDriver.parse("PUT", "classes/UserTokens/" + tokensId,
                new JSONObject().put("firebaseAuthToken", expired), AppDriver.MASTER_KEY);
        assertNull(FirebaseAuth.getInstance().getCurrentUser());

        // Blocks until the account service's login task completes.
        AppDriver.await(AppRepositories.getInstance().getAccountService().loginWithFragment(null));
        assertEquals(user.getObjectId(), FirebaseAuth.getInstance().getCurrentUser().getUid());
        // The token on the server must have been replaced.
        assertNotEquals(expired, AppDriver.parse("GET", "classes/UserTokens/" + tokensId, null,
                AppDriver.MASTER_KEY).getString("firebaseAuthToken"));
    }
}
