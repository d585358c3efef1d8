/*
 * Serves as the launch screen, which decides where the user goes next. It first checks that Google
 * Play services are available. If they are not, it hides the progress view and shows the
 * platform's error string, and it does not navigate. If they are available, it takes the first
 * LoginState from the account service on the main thread. It then opens MainActivity for a
 * logged-in user and TutorialActivity otherwise. An error in that stream also sends the user to
 * the tutorial.
 */
package co.welnevo.nelson;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import co.welnevo.nelson.activity.BaseActivity;
import co.welnevo.nelson.activity.MainActivity;
import co.welnevo.nelson.model.AccountService;
import co.welnevo.nelson.model.AppRepositories;
import co.welnevo.nelson.model.data.LoginState;
import co.welnevo.nelson.tutorial.TutorialActivity;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

public class SplashActivity extends BaseActivity {
    private TextView errorView;
    private View loadingView;

    private AccountService accountService;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_splash);

        errorView = (TextView) findViewById(R.id.error_view);
        loadingView = findViewById(R.id.progress_view);

        // The account service comes from the shared AppRepositories singleton, not from a new
        // instance.
        accountService = AppRepositories.getInstance().getAccountService();

        // Routing starts only when Play services are usable; otherwise the error message stays on
        // screen.
        if (checkPlayServices()) {
            routeByLoginState();
        }
    }

    private void routeByLoginState() {
        // take(1) makes the splash route once, from the first state only, so later login changes
        // cannot start a second activity.
        addSubscription(accountService.observeAccountChanges()
                .take(1)
                .observeOn(rx.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(new rx.functions.Action1<LoginState>() {
                    @Override
                    public void call(LoginState loginState) {
                        onResult(loginState);
                    }

                    public void onResult(LoginState result) {
                        navigateByUserState(result);
                    }
                }, new rx.functions.Action1<Throwable>() {
                    @Override
                    public void call(Throwable error) {
                        onError(error);
                    }

                    public void onError(Throwable e) {
                        // A failed account stream is logged at warn level and treated like a
                        // logged-out user.
                        timber.log.Timber.w("Failed to ensure Firebase authentification \n%s", e.toString());
                        TutorialActivity.start(SplashActivity.this);
                    }
                }));
    }

    private boolean checkPlayServices() {
        boolean playServicesAvailable;
        // Any status other than SUCCESS counts as unavailable, including states the user could
        // resolve.
        int playServicesStatus = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this);
        if (playServicesStatus == ConnectionResult.SUCCESS) {
            // continue
            playServicesAvailable = true;
        } else {
            // there was an error
            playServicesAvailable = false;
            loadingView.setVisibility(View.GONE);
            // The error text is the platform's string for the returned status code.
            String errorMessage = GoogleApiAvailability.getInstance().getErrorString(playServicesStatus);
            errorView.setText(errorMessage);
        }
        return playServicesAvailable;
    }

    /**
     * Left empty, so login changes delivered through BaseActivity do not trigger navigation here;
     * routing happens only in routeByLoginState.
     */
    @Override
    protected void onLoginStateChanged(LoginState loginState) {
    }

    /**
     * Takes a non-null LoginState; isLoggedIn alone chooses between the two destinations.
     */
    private void navigateByUserState(LoginState loginState) {
        if (loginState.isLoggedIn()) {
            MainActivity.start(this);
        } else {
            TutorialActivity.start(this);
        }
    }
}
