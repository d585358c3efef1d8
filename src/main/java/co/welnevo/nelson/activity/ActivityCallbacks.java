package co.welnevo.nelson.activity;

/**
 * Phone entry, PIN entry and login completion, as the login fragments ask their activity for them.
 */
public interface ActivityCallbacks {
    void showPinEntry(String phoneNumber);
    void showPhoneEntry();
    void onLoginComplete();
}
