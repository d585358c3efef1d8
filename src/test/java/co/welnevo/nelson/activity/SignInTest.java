/*
 * Drives the login activity end to end against the test backend through AppDriver. A Facebook
 * sign-in leads to the phone screen, and a British number is entered in national form. The SMS
 * code the server recorded for that number's international form is read back and typed, first
 * wrongly and then correctly. The showing helper is the polling condition for each screen change,
 * so each step waits until the previous one has landed. A restart from the splash screen then
 * checks that the sign-in is kept.
 */
package co.welnevo.nelson.activity;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;
import android.widget.EditText;
import android.widget.TextView;

import co.welnevo.nelson.AppDriver;
import co.welnevo.nelson.R;
import co.welnevo.nelson.SplashActivity;
import co.welnevo.nelson.fragment.auth.PhoneFragment;
import co.welnevo.nelson.fragment.auth.PinFragment;
import co.welnevo.nelson.model.User;

import com.google.firebase.auth.FirebaseAuth;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The way in: Facebook sign-in, the phone number, the PIN the server sent by SMS, then home; a
 * wrong PIN shows the error and stays; the next start goes straight home.
 */
@RunWith(RobolectricTestRunner.class)
public class SignInTest {

    /**
     * Builds a condition for AppDriver.runUntil that holds only once the container holds a
     * fragment of the given type whose view has been created, so a fragment that is added but not
     * yet inflated does not count.
     */
    private static Callable<Boolean> showing(final LoginActivity login, final Class<?> type) {
        return new Callable<Boolean>() {
            @Override
            public Boolean call() {
                Fragment shown = login.getSupportFragmentManager().findFragmentById(R.id.container);
                return type.isInstance(shown) && shown.getView() != null;
            }
        };
    }

    @Test
    public void facebookPhoneAndPinSignIn() throws Exception {
        System.setProperty("facebook.user", AppDriver.newFacebookId("ann"));
        // A device on a British network.
        shadowOf((TelephonyManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.TELEPHONY_SERVICE)).setNetworkCountryIso("gb");
        final LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.button_login).performClick();
        AppDriver.runUntil("the phone screen", showing(login, PhoneFragment.class));
        assertEquals("Ann", User.currentUser().getFirstName());

        ((EditText) login.findViewById(R.id.phone_number_input)).setText("not a number");
        // Text that is not a phone number must leave the next button disabled.
        assertFalse(login.findViewById(R.id.button_next).isEnabled());
        // The "+44" prefix follows from the "gb" network country set on the telephony shadow
        // above.
        assertEquals("+44", ((TextView) login.findViewById(R.id.phone_code_view)).getText().toString());
        // Keeps the fixed "7700 9" start and appends what is left of a fresh AppDriver number
        // after its first five characters.
        String number = "7700 9" + AppDriver.newPhoneNumber().substring(5);
        ((EditText) login.findViewById(R.id.phone_number_input)).setText("0" + number);
        login.findViewById(R.id.button_next).performClick();
        AppDriver.runUntil("the PIN screen", showing(login, PinFragment.class));
        String code = AppDriver.smsCode("+44" + number.replace(" ", ""));

        EditText pin = (EditText) login.findViewById(R.id.pin_view);
        // Picks a PIN that surely differs from the real one: if the code is "1111" it types
        // "2222", otherwise "1111".
        pin.setText(code.equals("1111") ? "2222" : "1111");
        AppDriver.runUntil("the wrong PIN's error", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ShadowDialog.getLatestDialog() instanceof AlertDialog
                        && ShadowDialog.getLatestDialog().isShowing();
            }
        });
        // The wrong PIN must leave Firebase with no signed-in user and keep the PIN screen in
        // place.
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        assertTrue(showing(login, PinFragment.class).call());
        // Dismissed before the right PIN is typed, so the error dialog is not left open over the
        // next step.
        ShadowDialog.getLatestDialog().dismiss();

        pin.setText(code);
        AppDriver.follow(MainActivity.class);
        // After the right PIN, the Firebase user id must equal the Parse user's object id.
        assertEquals(User.currentUser().getObjectId(),
                FirebaseAuth.getInstance().getCurrentUser().getUid());
        assertTrue(User.currentUser().isSmsVerified());

        // Signed in on both Parse and Firebase, the next start skips the tutorial.
        Robolectric.buildActivity(SplashActivity.class).setup();
        // The splash screen must lead straight to the home activity.
        AppDriver.follow(MainActivity.class);
    }
}
