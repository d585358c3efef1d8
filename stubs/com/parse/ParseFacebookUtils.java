package com.parse;

import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;

import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import bolts.Continuation;
import bolts.Task;

/**
 * Stands in for ParseFacebookUtils (parsefacebookutils-v4) and the Facebook sign-in behind it.
 * No Facebook screen is shown: the device has one fixed Facebook account, whose id is the system
 * property "facebook.user" (default "facebook-user"), and signing in logs in to the Parse Server
 * with that account's "facebook" authData, as the real one does, creating the user the first time.
 * The local Parse Server's facebook auth check accepts it (stubs/parse-server).
 */
public final class ParseFacebookUtils {
    private static final String AUTH_TYPE = "facebook";
    private static boolean initialized;

    private ParseFacebookUtils() {
    }

    /**
     * The context is ignored and no Facebook SDK is set up; only the flag that the login checks is
     * set.
     */
    public static void initialize(Context context) {
        initialized = true;
    }

    /**
     * Signs in with the device's Facebook account; the callback runs on the main thread with the
     * user or the error.
     */
    public static Task<ParseUser> logInWithReadPermissionsInBackground(
            Fragment fragment, Collection<String> permissions, final LogInCallback callback) {
        if (!initialized) {
            throw new IllegalStateException(
                    "You must call ParseFacebookUtils.initialize() before using ParseFacebookUtils");
        }
        // The fragment and permissions go unused, where the real method asks Facebook for those
        // read permissions; the id, token and 60-day expiry are made here instead of coming from
        // Facebook.
        final String id = System.getProperty("facebook.user", "facebook-user");
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        Map<String, String> authData = new HashMap<>();
        authData.put("id", id);
        authData.put("access_token", "stand-in-" + id);
        authData.put("expiration_date",
                format.format(new Date(System.currentTimeMillis() + TimeUnit.DAYS.toMillis(60))));

        Task<ParseUser> task = ParseUser.logInWithInBackground(AUTH_TYPE, authData);
        if (callback != null) {
            task.continueWith(new Continuation<ParseUser, Void>() {
                @Override
                public Void then(Task<ParseUser> done) {
                    if (done.isFaulted()) {
                        Exception error = done.getError();
                        callback.done(null, error instanceof ParseException
                                ? (ParseException) error
                                : new ParseException(error));
                    } else if (done.isCancelled()) {
                        callback.done(null, new ParseException(ParseException.OTHER_CAUSE, "Login cancelled"));
                    } else {
                        callback.done(done.getResult(), null);
                    }
                    return null;
                }
            }, Task.UI_THREAD_EXECUTOR);
        }
        return task;
    }

    /**
     * No Facebook activity is ever started, so there is no result to take: always false.
     */
    public static boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }
}
