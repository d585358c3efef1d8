/*
 * Base for fragments that need progress and error display, lazy analytics access and cleanup of Rx
 * subscriptions. onViewCreated looks up an optional progress view in the fragment's own layout.
 * showProgress and showError use that view when it is present and otherwise hand off to the
 * hosting BaseActivity, logging a warning when the host is of another type. Subscriptions
 * registered through addSubscription are unsubscribed in onDestroy.
 */
package co.welnevo.nelson.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;

import co.welnevo.nelson.R;
import co.welnevo.nelson.activity.BaseActivity;
import co.welnevo.nelson.model.AppRepositories;
import co.welnevo.nelson.model.analytics.AnalyticsTracker;

import java.util.ArrayList;
import java.util.List;

import rx.Subscription;

public class BaseFragment extends Fragment {

    private AnalyticsTracker analyticsTracker;
    /**
     * Holds every subscription passed to addSubscription, and entries are not removed before
     * onDestroy.
     */
    private List<Subscription> subscriptions = new ArrayList<>();
    private View progressView;

    /**
     * Hides the local spinner first, then passes the error to the host activity. Without a
     * BaseActivity host, only a warning is logged.
     */
    protected void showError(Throwable error) {
        if (progressView != null) {
            progressView.setVisibility(View.GONE);
        }
        Context context = getContext();
        if (context == null || !(context instanceof BaseActivity)) {
            timber.log.Timber.w("Fragment must be attached to BaseActivity child to provide progress/error handling");
            return;
        }
        ((BaseActivity)context).handleError(error);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        progressView = view.findViewById(R.id.progress_view);
    }

    /**
     * A progress view in the fragment's own layout wins. If there is none, the loading state is
     * set on the BaseActivity host instead.
     */
    protected void showProgress(boolean show) {
        if (progressView != null) {
            if (show) {
                progressView.setVisibility(View.VISIBLE);
            } else {
                progressView.setVisibility(View.GONE);
            }
        } else {
            Context context = getContext();
            if (context == null || !(context instanceof BaseActivity)) {
                timber.log.Timber.w("Fragment must be attached to BaseActivity child " +
                        "to provide progress/error handling");
                return;
            }
            ((BaseActivity)context).setLoading(show);
        }
    }

    protected void addSubscription(Subscription subscription) {
        this.subscriptions.add(subscription);
    }

    /**
     * Fetched from AppRepositories on first use and cached for later calls.
     */
    protected AnalyticsTracker getAnalyticsTracker() {
        if (analyticsTracker == null) {
            analyticsTracker = AppRepositories.getInstance().getAnalyticsTracker();
        }
        return analyticsTracker;
    }

    /**
     * Subscriptions that have already ended are skipped, and each live one is cancelled so its
     * callbacks stop reaching this destroyed fragment.
     */
    @Override
    public void onDestroy() {
        for (Subscription subscription : subscriptions) {
            if (!subscription.isUnsubscribed()) subscription.unsubscribe();
        }
        super.onDestroy();
    }
}
