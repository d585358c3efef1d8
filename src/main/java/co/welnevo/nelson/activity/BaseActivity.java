/*
 * Common base for the app's screens. On create it takes the analytics tracker and account service
 * from AppRepositories, registers a receiver for the "push" broadcast and subscribes to account
 * changes on the main thread. Subscriptions added through addSubscription share one list, which is
 * cleared when a LoginState reports logged out or in onDestroy. A logout shows an unauthorized
 * dialog whose OK button starts LoginActivity. Errors are shown through one reused AlertDialog and
 * sent to Crashlytics and Timber. Loading is shown by toggling the layout's progress_view or, when
 * the layout has none, by a ProgressDialog.
 */
package co.welnevo.nelson.activity;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;

import co.welnevo.nelson.R;
import co.welnevo.nelson.model.AccountService;
import co.welnevo.nelson.model.AppRepositories;
import co.welnevo.nelson.model.analytics.AnalyticsTracker;
import co.welnevo.nelson.model.data.LoginState;

import com.google.firebase.database.DatabaseException;

import java.util.ArrayList;
import java.util.List;

import rx.Subscription;

public class BaseActivity extends android.support.v7.app.AppCompatActivity {
    protected AnalyticsTracker analyticsTracker;
    protected View progressView;

    /**
     * Every Subscription passed to addSubscription, so they can be cancelled together; it is
     * created in onCreate, so addSubscription works only after super.onCreate has run.
     */
    private List<Subscription> subscriptions;
    private AccountService accountService;
    /**
     * Used only when the layout has no progress_view; it is non-null while a loading dialog is
     * showing.
     */
    private ProgressDialog progressDialog;
    /**
     * The alert dialog currently owned by this activity; showDialog dismisses the previous one
     * before building the next, so at most one is shown at a time.
     */
    private Dialog dialog;

    // Lets subclasses consume an ordered "push" broadcast
    private BroadcastReceiver pushReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Aborting keeps receivers of lower priority from getting the same ordered broadcast.
            if (shouldAbortPush(intent)) {
                abortBroadcast();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        analyticsTracker = AppRepositories.getInstance().getAnalyticsTracker();
        subscriptions = new ArrayList<>();
        // Registered here and unregistered in onDestroy; the two calls must stay paired, since
        // unregistering a receiver that isn't registered throws IllegalArgumentException.
        registerReceiver(pushReceiver, new IntentFilter("push"));
        accountService = AppRepositories.getInstance().getAccountService();
        // Each LoginState goes to onLoginStateChanged. Errors from the stream are only logged, with no
        // dialog.
        addSubscription(accountService.observeAccountChanges().observeOn(rx.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(new rx.functions.Action1() {
                       @Override
                       public void call(Object o) {
                           onLoginStateChanged((LoginState) o);
                       }
                   },
                    new rx.functions.Action1() {
                        @Override
                        public void call(Object o) {
                            logError((Throwable) o);
                        }
                    }));
    }

    @Override
    public void setContentView(int layoutResId) {
        super.setContentView(layoutResId);

        // Looked up again after every setContentView, so setLoading knows whether the new layout
        // has an inline progress view; null sends setLoading to the ProgressDialog path.
        progressView = findViewById(R.id.progress_view);
    }

    /**
     * Turns the layout's R.id.toolbar into a back arrow that acts like the system back button; the
     * layout must contain that toolbar.
     */
    protected Toolbar setupToolbar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back_white_24dp);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
        return toolbar;
    }

    /**
     * Shows an error dialog and logs the error.
     */
    public void handleError(Throwable throwable) {
        if (throwable instanceof DatabaseException) {
        }

        // The throwable's localized message becomes the dialog body; the null listener means OK
        // only closes the dialog.
        showDialog(R.string.something_bad_happened, throwable.getLocalizedMessage(), null);
        logError(throwable);
    }

    public void setLoading(boolean loading) {
        if (progressView != null) {
            if (loading) {
                progressView.setVisibility(View.VISIBLE);
            } else {
                progressView.setVisibility(View.GONE);
            }
        } else {
            if (loading) {
                // Each true call creates and shows a new dialog held in progressDialog; a false
                // call dismisses whatever the field holds and clears it.
                progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.please_wait));
                progressDialog.show();
            } else {
                if (progressDialog != null) {
                    progressDialog.dismiss();
                    progressDialog = null;
                }
            }
        }
    }

    /**
     * Only a logged-out state acts. All subscriptions are cancelled first, including the account
     * stream itself, so no further states arrive and the expiry dialog is raised once.
     */
    protected void onLoginStateChanged(LoginState loginState) {
        if (!loginState.isLoggedIn()) {
            clearSubscriptions();
            onSessionExpired();
        }
    }

    protected void addSubscription(Subscription subscription) {
        subscriptions.add(subscription);
    }

    @Override
    protected void onDestroy() {
        // Subscriptions and the receiver are released, and open dialogs dismissed, before
        // super.onDestroy so none of them outlives the window.
        clearSubscriptions();
        unregisterReceiver(pushReceiver);

        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
        super.onDestroy();
    }

    /**
     * Hook for subclasses; the default lets every push broadcast continue to other receivers.
     */
    protected boolean shouldAbortPush(Intent intent) {
        return false;
    }

    private void clearSubscriptions() {
        for (Subscription subscription : subscriptions) {
            // Subscriptions that have already ended are skipped; the list is emptied afterwards,
            // so a second clear finds nothing.
            if (!subscription.isUnsubscribed()) {
                subscription.unsubscribe();
            }
        }
        subscriptions.clear();
    }

    private void onSessionExpired() {
        // A finishing activity gets no dialog, because its window is going away.
        if (!isFinishing()) {
            showResourceDialog(R.string.unauthorized, R.string.your_session_was_terminated,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            LoginActivity.start(BaseActivity.this);
                        }
                    });
        }
    }

    private void showResourceDialog(int titleId, int messageId, DialogInterface.OnClickListener listener) {
        showDialog(titleId, getString(messageId), listener);
    }

    private void showDialog(int titleId, String message, DialogInterface.OnClickListener listener) {
        if (dialog != null) {
            dialog.dismiss();
        }

        if (!isFinishing()) {
            dialog = new android.support.v7.app.AlertDialog.Builder(this)
                    .setTitle(titleId)
                    .setMessage(message)
                    .setPositiveButton(android.R.string.ok, listener)
                    .create();

            dialog.show();
        }
    }

    /**
     * Records the throwable with Crashlytics as a non-fatal and writes it to the Timber log at
     * warning level.
     */
    private void logError(Throwable throwable) {
        com.crashlytics.android.Crashlytics.logException(throwable);
        timber.log.Timber.w(throwable, "Error happened");
    }
}
