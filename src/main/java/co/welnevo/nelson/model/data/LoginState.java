/*
 * Records at construction whether a Firebase token and a session token are present, and whether
 * the user has a phone number and is SMS verified. A null user leaves the session token absent and
 * both flags false.
 */
package co.welnevo.nelson.model.data;

import co.welnevo.nelson.model.User;

public class LoginState {
    
    private final String firebaseToken;
    
    private final String sessionToken;
    
    private final boolean hasProfile;
    
    private final boolean verified;

    public LoginState(String firebaseToken, User user) {
        this.firebaseToken = firebaseToken;
        this.sessionToken = user != null ? user.getSessionToken() : null;
        // A profile counts as present when the user has a phone number.
        this.hasProfile = (user != null ? user.getPhoneNumber() : null) != null;
        this.verified = user != null && user.isSmsVerified();
    }

    /**
     * Needs both a Firebase token and a session token. A profile or verification is not required.
     */
    public boolean isLoggedIn() {
        return hasFirebaseToken() && hasSessionToken();
    }

    public boolean hasFirebaseToken() {
        return firebaseToken != null;
    }

    public boolean hasSessionToken() {
        return sessionToken != null;
    }
    
}
