/*
 * Shows SMS code entry for a phone number passed in the fragment arguments. When the PIN view
 * reports an entry, the code goes to AccountService.verifySmsCode while a progress indicator is
 * shown. On success, a circular reveal of the exit overlay plays on Lollipop and later before the
 * activity is told login is complete; on older versions the activity is told at once. Failure
 * hides the progress and shows the error, and a change-number link returns the activity to phone
 * entry.
 */
package co.welnevo.nelson.fragment.auth;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewAnimationUtils;
import android.view.ViewGroup;
import android.widget.TextView;

import co.welnevo.nelson.R;
import co.welnevo.nelson.activity.ActivityCallbacks;
import co.welnevo.nelson.fragment.BaseFragment;
import co.welnevo.nelson.model.AccountService;
import co.welnevo.nelson.model.AppRepositories;

import me.philio.pinentry.PinEntryView;

import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;

public class PinFragment extends BaseFragment implements PinEntryView.OnPinEnteredListener {

    /**
     * Argument key for the number: newInstance writes it and onCreate reads it.
     */
    private static final String PHONE_NUMBER = "phone";

    private PinEntryView pinView;
    private View exitOverlay;

    private AccountService userService;

    private String phoneNumber;

    /**
     * onCreate reads the number from the arguments set here, so the fragment must be built through
     * this factory; a bare constructor leaves getArguments() null.
     */
    public static PinFragment newInstance(String phoneNumber) {
        Bundle arguments = new Bundle();
        arguments.putString(PHONE_NUMBER, phoneNumber);

        PinFragment fragment = new PinFragment();
        fragment.setArguments(arguments);
        return fragment;
    }

    public PinFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle arguments = getArguments();
        // The number is used here only for display in the subtitle.
        phoneNumber = arguments.getString(PHONE_NUMBER);
        userService = AppRepositories.getInstance().getAccountService();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_pincode, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        TextView subtitleView = (TextView) view.findViewById(R.id.subtitle);
        pinView = (PinEntryView) view.findViewById(R.id.pin_view);
        View resendButton = view.findViewById(R.id.resend);
        View changeNumber = view.findViewById(R.id.change_number);
        // The PIN view reports entries to onPinEntered on this fragment.
        pinView.setOnPinEnteredListener(this);
        exitOverlay = view.findViewById(R.id.exit_overlay);

        subtitleView.setText(getString(R.string.please_enter_the_4_digit_sms_code_we_just_sent_to_n, phoneNumber));

        resendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onResendClicked();
            }
        });

        changeNumber.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onChangeNumberClicked();
            }
        });
    }

    private void onChangeNumberClicked() {
        FragmentActivity activity = getActivity();

        if (activity != null && activity instanceof ActivityCallbacks) {
            ((ActivityCallbacks) activity).showPhoneEntry();
        }
    }

    private void onResendClicked() {
    }

    private void verifyPin(String code) {
        // Progress is turned off again only on the error path.
        showProgress(true);

        getAnalyticsTracker().track(" pin_entered");

        // Observed on the main thread because both paths update views.
        addSubscription(userService.verifySmsCode(code)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<Void>() {
                    @Override
                    public void call(Void aVoid) {
                        onSuccess(aVoid);
                    }

                    private void onSuccess(Void aVoid) {
                        getAnalyticsTracker().track(" pin_verified");
                        onPinVerified();
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        onError(throwable);
                    }

                    private void onError(Throwable throwable) {
                        showProgress(false);
                        showError(throwable);
                    }
                }));
    }

    private void onPinVerified() {
        playRevealAnimation();
    }

    public void playRevealAnimation() {
        // The circular reveal API exists only from Lollipop onward, so older versions skip the
        // animation.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

            DisplayMetrics dm = new DisplayMetrics();
            getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);

            // The reveal starts at the screen centre with radius 0 and grows to heightPixels /
            // 1.5; on a screen 1920 pixels tall it ends at a radius of 1280 pixels.
            Animator animator = ViewAnimationUtils.createCircularReveal(exitOverlay,
                    dm.widthPixels / 2,
                    dm.heightPixels / 2,
                    0, (float) (dm.heightPixels / 1.5));

            animator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    // The activity is notified only after the animation ends.
                    notifyLoginComplete();
                }
            });

            animator.setDuration(800).start();
            // Made visible right after the animator starts, so the overlay is drawn as it is
            // revealed.
            exitOverlay.setVisibility(View.VISIBLE);

        } else {
            notifyLoginComplete();
        }
    }

    private void notifyLoginComplete() {
        // Does nothing if the fragment was detached before the animation ended or the host lacks
        // ActivityCallbacks.
        FragmentActivity activity = getActivity();

        if (activity != null && activity instanceof ActivityCallbacks) {
            ((ActivityCallbacks) activity).onLoginComplete();
        }
    }

    @Override
    public void onPinEntered(String text) {
        // Each call starts a new verification with the entered text.
        verifyPin(text);
    }
}
