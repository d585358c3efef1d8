package co.welnevo.nelson.fragment.auth;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import co.welnevo.nelson.R;
import co.welnevo.nelson.activity.ActivityCallbacks;
import co.welnevo.nelson.fragment.BaseFragment;
import co.welnevo.nelson.model.AccountService;
import co.welnevo.nelson.model.AppRepositories;
import co.welnevo.nelson.model.User;
import co.welnevo.nelson.widget.MorphInteterminateButton;

import com.parse.ParseFacebookUtils;

import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;

/**
 * A Facebook login fragment
 */
public class LoginFragment extends BaseFragment {

    private AccountService userService;

    private MorphInteterminateButton loginButton;
    private MorphInteterminateButton phoneLoginButton;

    public static LoginFragment newInstance() {
        LoginFragment fragment = new LoginFragment();
        return fragment;
    }

    public LoginFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        userService = AppRepositories.getInstance().getAccountService();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_entry, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        loginButton = (MorphInteterminateButton) view.findViewById(R.id.button_login);
        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                login();
            }
        });

        phoneLoginButton = (MorphInteterminateButton) view.findViewById(R.id.button_phone_login);
        phoneLoginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onPhoneLoginClicked();
            }
        });
    }

    /**
     * Routes a logged-in user by phone state: no number, a number not yet SMS-verified (passed to
     * showPinEntry), or verified. Does nothing if the fragment is detached or the activity lacks
     * ActivityCallbacks.
     */
    private void onLoginResult(User user) {
        FragmentActivity activity = getActivity();

        if (activity != null && activity instanceof ActivityCallbacks) {
            if (user.getPhoneNumber() == null) {
                ((ActivityCallbacks) activity).showPhoneEntry();

            } else if (!user.isSmsVerified()) {
                ((ActivityCallbacks) activity).showPinEntry(user.getPhoneNumber());

            } else {
                ((ActivityCallbacks) activity).onLoginComplete();
            }
        }
    }

    private void login() {
        // The button shows progress until the success morph or the error handler resets it.
        loginButton.showProgress();

        Subscription subscription = userService.loginWithFragment(this)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<User>() {
                    @Override
                    public void call(User user) {
                        onLoginResult(user);
                    }

                    private void onLoginResult(User user) {
                        onLoginSuccess(user);
                    }

                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        onError(throwable);
                    }

                    private void onError(Throwable throwable) {
                        // Every failure is reported with the same timed-out message, whatever the
                        // actual cause.
                        Throwable error = new Throwable("Login timed out, please try again");
                        showError(error);

                        // Restores the button so login can be tried again.
                        loginButton.morphToDefault();
                    }
                });

        addSubscription(subscription);
    }

    private void onPhoneLoginClicked() {
        loginButton.showProgress();

    }

    /**
     * Tracking happens at once, but routing waits until the success morph finishes and its
     * Runnable runs.
     */
    private void onLoginSuccess(final User user) {
        getDataStore().track(" login_completed");
        loginButton.morphToSuccess(new Runnable() {
            @Override
            public void run() {
                onLoginResult(user);
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Facebook login results arrive through this fragment's onActivityResult.
        // ParseFacebookUtils needs them forwarded to finish the login.
        ParseFacebookUtils.onActivityResult(requestCode, resultCode, data);
    }
}
