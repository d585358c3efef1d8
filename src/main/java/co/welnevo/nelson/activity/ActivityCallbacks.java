package co.welnevo.nelson.activity;

/**
 * Messages, subscription cleanup and session expiry for an activity.
 */
public interface ActivityCallbacks {
    void showPinEntry(String phoneNumber);
    void showPhoneEntry();
    void onLoginComplete();
}
