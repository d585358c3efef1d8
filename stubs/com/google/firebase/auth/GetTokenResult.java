package com.google.firebase.auth;

/**
 * Stands in for Firebase's GetTokenResult: a user's ID token.
 */
public class GetTokenResult {

    /**
     * The real GetTokenResult also gives claims and expiration time.
     */
    private final String token;

    GetTokenResult(String token) {
        this.token = token;
    }

    public String getToken() {
        return token;
    }
}
