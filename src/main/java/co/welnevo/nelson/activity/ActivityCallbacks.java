package co.welnevo.nelson.activity;

/**
 * Messages, subscription cleanup and session expiry for an activity.
 */
public interface ActivityCallbacks {
    void showMessage(String message);
    void clearSubscriptions();
    void onSessionExpired();
}
