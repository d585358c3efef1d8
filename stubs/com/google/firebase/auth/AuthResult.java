package com.google.firebase.auth;

/**
 * Stands in for Firebase's AuthResult: the outcome of a sign-in.
 */
public interface AuthResult {

    /**
     * The real interface also declares getAdditionalUserInfo and getCredential.
     */
    FirebaseUser getUser();
}
