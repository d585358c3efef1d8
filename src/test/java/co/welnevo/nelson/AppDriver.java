package co.welnevo.nelson;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import co.welnevo.nelson.model.AccountService;
import co.welnevo.nelson.model.AppRepositories;
import co.welnevo.nelson.model.User;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Scanner;
import java.util.Random;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import rx.Single;
import rx.functions.Action1;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Drives the app in the tests as the host and a person would: runs the main looper while the
 * servers and background threads answer, follows the activities the app starts, reads the codes
 * the SMS stand-in sent, and signs new users in through the app's own AccountService. Each test
 * class runs in a JVM of its own (a fresh process), on the servers that build/test.sh starts.
 */
public final class AppDriver {
    private static final long TIMEOUT_MS = 30000;
    private static final Random RANDOM = new Random();

    private AppDriver() {
    }

    /** Runs the main looper for about ms of wall time. */
    public static void run(long ms) {
        long end = System.currentTimeMillis() + ms;
        do {
            idle();
        } while (System.currentTimeMillis() < end);
    }

    /** Runs the main looper until check holds; fails with what after the timeout. */
    public static void runUntil(String what, Callable<Boolean> check) {
        long end = System.currentTimeMillis() + TIMEOUT_MS;
        while (System.currentTimeMillis() < end) {
            idle();
            try {
                if (Boolean.TRUE.equals(check.call())) {
                    return;
                }
            } catch (Exception e) {
                // Not there yet.
            }
        }
        fail("Timed out waiting for " + what);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
        try {
            Thread.sleep(10);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** Waits for a Single of the app while running the main looper, and returns its value. */
    public static <T> T await(Single<T> single) {
        final AtomicReference<Object[]> result = new AtomicReference<>();
        single.subscribe(new Action1<T>() {
            @Override
            public void call(T value) {
                result.set(new Object[]{value, null});
            }
        }, new Action1<Throwable>() {
            @Override
            public void call(Throwable error) {
                result.set(new Object[]{null, error});
            }
        });
        runUntil("a result", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return result.get() != null;
            }
        });
        if (result.get()[1] != null) {
            throw new AssertionError(result.get()[1]);
        }
        @SuppressWarnings("unchecked")
        T value = (T) result.get()[0];
        return value;
    }

    /**
     * Waits until the app asks to start an activity of type, then starts it as the host does and
     * returns it.
     */
    public static <T extends Activity> T follow(final Class<T> type) {
        final AtomicReference<Intent> started = new AtomicReference<>();
        runUntil("a started " + type.getSimpleName(), new Callable<Boolean>() {
            @Override
            public Boolean call() {
                Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
                while (next != null && !type.getName().equals(next.getComponent().getClassName())) {
                    next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
                }
                started.set(next);
                return next != null;
            }
        });
        return Robolectric.buildActivity(type, started.get()).setup().get();
    }

    /** A phone number of the US test range that no earlier run is likely to have used. */
    public static String newPhoneNumber() {
        return String.format("201555%04d", RANDOM.nextInt(10000));
    }

    /** A Facebook account id for the sign-in stand-in, unique to this run. */
    public static String newFacebookId(String name) {
        return name + "-" + Long.toString(System.nanoTime(), 36);
    }

    /** The newest verification code that the SMS stand-in sent to the E.164 number. */
    public static String smsCode(String e164) {
        String path = System.getenv("SMS_LOG") != null ? System.getenv("SMS_LOG")
                : "stubs/parse-server/sms.log";
        String code = null;
        try {
            List<String> lines = Files.readAllLines(new File(path).toPath(), StandardCharsets.UTF_8);
            for (String line : lines) {
                JSONObject message = new JSONObject(line);
                Matcher matcher = Pattern.compile("(\\d{4,})").matcher(message.getString("text"));
                if (e164.equals(message.getString("to")) && matcher.find()) {
                    code = matcher.group(1);
                }
            }
        } catch (Exception e) {
            throw new AssertionError("No SMS log at " + path, e);
        }
        assertNotNull("No code was sent to " + e164, code);
        return code;
    }

    /**
     * Signs a new user in the way the login screens do, through the app's AccountService: the
     * Facebook sign-in (stand-in account facebookId), the phone number, and the PIN that the SMS
     * stand-in received; then waits until the app sees the account as logged in.
     */
    public static User signIn(String facebookId) {
        System.setProperty("facebook.user", facebookId);
        AccountService account = AppRepositories.getInstance().getAccountService();
        await(account.loginWithFragment(null));
        String number = newPhoneNumber();
        User user = await(account.verifyPhone("1", number, "US"));
        await(account.requestSmsCode(smsCode(user.getPhoneNumber())));
        return user;
    }

    /**
     * Another person, on another device: signs up through the Parse Server's REST API with the
     * same Facebook stand-in account data the app sends, so the server names the user after the
     * id ("ann-x1" becomes "Ann X1") and mirrors it into the chat database. Returns the server's
     * answer, with objectId and sessionToken.
     */
    public static JSONObject createUser(String facebookId) {
        try {
            JSONObject facebook = new JSONObject().put("id", facebookId)
                    .put("access_token", "stand-in-" + facebookId);
            JSONObject body = new JSONObject()
                    .put("authData", new JSONObject().put("facebook", facebook));
            return parse("POST", "users", body, null);
        } catch (org.json.JSONException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * One call to the Parse Server's REST API (path under /parse/, e.g. "classes/FriendRequest"),
     * as the user of sessionToken, or with no session when it is null.
     */
    public static JSONObject parse(String method, String path, JSONObject body, String sessionToken) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(
                    RuntimeEnvironment.getApplication().getString(R.string.parse_server) + path)
                    .openConnection();
            connection.setRequestMethod(method);
            connection.setRequestProperty("X-Parse-Application-Id",
                    RuntimeEnvironment.getApplication().getString(R.string.parse_app_id));
            connection.setRequestProperty("X-Parse-Client-Key",
                    RuntimeEnvironment.getApplication().getString(R.string.parse_client_key));
            if (sessionToken != null) {
                connection.setRequestProperty("X-Parse-Session-Token", sessionToken);
            }
            if (body != null) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json");
                OutputStream out = connection.getOutputStream();
                out.write(body.toString().getBytes(StandardCharsets.UTF_8));
                out.close();
            }
            int status = connection.getResponseCode();
            InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
            String answer = new Scanner(in, "UTF-8").useDelimiter("\\A").next();
            if (status >= 400) {
                throw new AssertionError(method + " " + path + ": " + status + " " + answer);
            }
            return new JSONObject(answer);
        } catch (java.io.IOException | org.json.JSONException e) {
            throw new AssertionError(e);
        }
    }
}
