/*
 * Sends analytics events and identities to Mixpanel through its Android client, keyed by the
 * project token from string resources. Each tracking call logs at debug level and then passes the
 * event, with properties built as a JSONObject, to the client.
 */
package co.welnevo.nelson.model.analytics;

import android.content.Context;

import co.welnevo.nelson.R;

import com.mixpanel.android.mpmetrics.MixpanelAPI;

import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

public class MixpanelAnalytics implements AnalyticsTracker {

    private final MixpanelAPI mixpanel;
    private final String mixpanelToken;

    public MixpanelAnalytics(final Context context) {
        mixpanelToken = context.getString(R.string.mixpanel_project_token);
        mixpanel = MixpanelAPI.getInstance(context, mixpanelToken);
    }

    @Override
    public void trackEvent(final String event, final String key, final Object value) {
        Timber.d("Event %s with param %s = %s", event, key, value);
        final JSONObject properties = new JSONObject();
        try {
            properties.put(key, value);
            mixpanel.track(event, properties);
        } catch (final JSONException e) {
            Timber.w(e, "");
        }
    }

    @Override
    public void trackEvent(final String event, final Object... params) {
        Timber.d("Event %s", event);
        final int size = params.length;
        if (size % 2 == 0) {
            final JSONObject properties = new JSONObject();
            for (int i = 0; i < size; i += 2) {
                final Object key = params[i];
                final Object value = params[i + 1];

                if (value != null) {
                    try {
                        // Keys go through toString, so any non-null object may serve as a key.
                        properties.put(key.toString(), value);
                    } catch (final JSONException e) {
                        Timber.w(e, "");
                    }
                }
            }
            mixpanel.track(event, properties);
        } else {
            Timber.w("Incorrect arguments, keyValues must be pairs of String/Object");
        }
    }

    @Override
    public void flush() {
        Timber.d("Data flushed");
    }

    @Override
    public void identify(final String userId) {
        Timber.d("New User identity: %s", userId);
        // Called with null by login code when Firebase reports no signed-in user.
        mixpanel.identify(userId);
    }

    @Override
    public void timeEvent(final String event) {
        Timber.d("Timer for event %s is set", event);
        mixpanel.timeEvent(event);
    }

    @Override
    public void track(final String event) {
        Timber.d("Event %s", event);
        mixpanel.track(event);
    }
}
