/*
 * Contract for event tracking, timing and user identity; login code sends identify(null) on
 * sign-out.
 */
package co.welnevo.nelson.model.analytics;

public interface AnalyticsTracker {

    void identify(String userId);

    void timeEvent(String event);

    void trackEvent(String event, String key, Object value);

    void trackEvent(String event, Object... params);

    void track(String event);

    void flush();
}
