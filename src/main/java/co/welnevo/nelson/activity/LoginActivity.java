/*
 * Runs the sign-in flow: it opens on LoginFragment, and the fragments move it to phone entry and
 * then PIN entry through the ActivityCallbacks methods. Each step replaces the container and goes
 * on the back stack. The main screen opens either when a fragment reports completion or when the
 * login state reports a logged-in user.
 */
package co.welnevo.nelson.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import co.welnevo.nelson.R;
import co.welnevo.nelson.fragment.auth.LoginFragment;
import co.welnevo.nelson.fragment.auth.PhoneFragment;
import co.welnevo.nelson.fragment.auth.PinFragment;
import co.welnevo.nelson.model.data.LoginState;

import com.parse.ParseFacebookUtils;

public class LoginActivity extends BaseActivity
        implements ActivityCallbacks {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        analyticsTracker.track(" login_reached");
        getSupportFragmentManager()
                .beginTransaction()
                .add(R.id.container, LoginFragment.newInstance())
                .commit();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Passes activity results to ParseFacebookUtils so that a Facebook sign-in started from
        // this screen can complete.
        ParseFacebookUtils.onActivityResult(requestCode, resultCode, intent);
    }

    private void launchMain() {
        MainActivity.startWithAnimation(this);
    }

    @Override
    protected void onLoginStateChanged(LoginState loginState) {
        if (loginState.isLoggedIn()) {
            launchMain();
        }
    }

    @Override
    public void showPhoneEntry() {
        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.container, PhoneFragment.newInstance())
                .addToBackStack(null)
                .commit();
    }

    @Override
    public void showPinEntry(String phoneNumber) {
        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.container, PinFragment.newInstance(phoneNumber))
                .addToBackStack(null)
                .commit();
    }

    @Override
    public void onLoginComplete() {
        launchMain();
    }

    public static void start(Context context) {
        Intent intent = new Intent(context, LoginActivity.class);
        // NEW_TASK with CLEAR_TASK makes login the only activity in a fresh task and allows
        // starting from a non-activity context.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        context.startActivity(intent);
    }
}
