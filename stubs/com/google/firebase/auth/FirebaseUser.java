package com.google.firebase.auth;

import android.util.Base64;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stands in for Firebase's FirebaseUser: the signed-in user, known by the uid of the custom
 * token. Its ID token has the custom token's unsigned form:
 * base64url({"alg":"none","typ":"JWT"}) + "." + base64url({"uid":..., "iat":seconds}) + ".".
 */
public class FirebaseUser {

    private final String uid;

    FirebaseUser(String uid) {
        this.uid = uid;
    }

    public String getUid() {
        return uid;
    }

    /** Makes a fresh token whatever forceRefresh says; nothing expires here. */
    public Task<GetTokenResult> getIdToken(boolean forceRefresh) {
        try {
            JSONObject payload = new JSONObject()
                    .put("uid", uid)
                    .put("iat", System.currentTimeMillis() / 1000);
            String token = encode("{\"alg\":\"none\",\"typ\":\"JWT\"}") + "." + encode(payload.toString()) + ".";
            // This task is already complete. The real getIdToken may wait on the network, and it
            // returns a token signed by the service rather than one with alg none.
            return Tasks.forResult(new GetTokenResult(token));
        } catch (JSONException e) {
            return Tasks.forException(e);
        }
    }

    private static String encode(String json) {
        try {
            return Base64.encodeToString(json.getBytes("UTF-8"),
                    Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
        } catch (java.io.UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
