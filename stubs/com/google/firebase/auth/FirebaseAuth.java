package com.google.firebase.auth;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseException;

import org.json.JSONObject;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stands in for Firebase's FirebaseAuth. signInWithCustomToken reads the uid from the token's
 * payload (base64url JSON with a "uid" string, the middle part of header.payload.signature; the
 * signature is not checked and may be empty) and fails on a token it cannot read. The signed-in
 * uid is kept in the app's preferences, as the real client keeps its user across launches. Auth
 * state listeners hear on the main looper, once on registration and after each sign-in or out.
 * As in the real SDK there is one instance per FirebaseApp.
 */
public class FirebaseAuth {

    /** Told of the current sign-in state. */
    public interface AuthStateListener {
        void onAuthStateChanged(FirebaseAuth auth);
    }

    private static FirebaseAuth instance;

    private final FirebaseApp app;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final List<AuthStateListener> listeners = new CopyOnWriteArrayList<>();
    private final SharedPreferences preferences;
    private volatile FirebaseUser currentUser;

    private FirebaseAuth(FirebaseApp app) {
        this.app = app;
        preferences = app.getApplicationContext()
                .getSharedPreferences("com.google.firebase.auth", Context.MODE_PRIVATE);
        String uid = preferences.getString("uid", null);
        currentUser = uid != null ? new FirebaseUser(uid) : null;
    }

    public static synchronized FirebaseAuth getInstance() {
        FirebaseApp app = FirebaseApp.getInstance();
        if (instance == null || instance.app != app) {
            instance = new FirebaseAuth(app);
        }
        return instance;
    }

    public FirebaseUser getCurrentUser() {
        return currentUser;
    }

    public Task<AuthResult> signInWithCustomToken(String token) {
        final String uid = readUid(token);
        // The real client has the auth service check the token and fails with a
        // FirebaseAuthInvalidCredentialsException. Here only the payload is read, and a plain
        // FirebaseException comes back.
        if (uid == null) {
            return Tasks.forException(new FirebaseException("The custom token format is incorrect."));
        }
        final FirebaseUser user = new FirebaseUser(uid);
        setCurrentUser(user);
        // This task is already complete when it is returned, and listener calls are already
        // queued. The real sign-in task completes only after a network round trip.
        return Tasks.<AuthResult>forResult(new AuthResult() {
            @Override
            public FirebaseUser getUser() {
                return user;
            }
        });
    }

    public void signOut() {
        setCurrentUser(null);
    }

    public void addAuthStateListener(AuthStateListener listener) {
        listeners.add(listener);
        notify(listener);
    }

    public void removeAuthStateListener(AuthStateListener listener) {
        listeners.remove(listener);
    }

    private void setCurrentUser(FirebaseUser user) {
        currentUser = user;
        SharedPreferences.Editor editor = preferences.edit();
        if (user != null) {
            editor.putString("uid", user.getUid());
        } else {
            editor.remove("uid");
        }
        editor.apply();
        for (AuthStateListener listener : listeners) {
            notify(listener);
        }
    }

    private void notify(final AuthStateListener listener) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (listeners.contains(listener)) {
                    listener.onAuthStateChanged(FirebaseAuth.this);
                }
            }
        });
    }

    /**
     * The non-empty "uid" string of the token's payload, or null; also null once the token is past
     * its "exp" (seconds), as the real service refuses custom tokens older than their hour.
     */
    private static String readUid(String token) {
        try {
            String[] parts = token.split("\\.", -1);
            if (parts.length != 3) {
                return null;
            }
            byte[] payload = Base64.decode(parts[1], Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
            JSONObject claims = new JSONObject(new String(payload, "UTF-8"));
            if (claims.has("exp") && claims.getLong("exp") * 1000 < System.currentTimeMillis()) {
                return null;
            }
            Object uid = claims.opt("uid");
            return uid instanceof String && !((String) uid).isEmpty() ? (String) uid : null;
        } catch (Exception e) {
            return null;
        }
    }
}
