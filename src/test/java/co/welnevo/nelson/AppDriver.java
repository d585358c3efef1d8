/*
 * Static helpers for Robolectric tests that run the app against live servers. Every wait goes
 * through runUntil, which alternates idle (one 10 ms step of the main looper plus 10 ms of real
 * sleep) with a check, so server answers and app threads can land while the device clock keeps
 * pace; await, follow, serve, shows, gone, value and task are all built on it. signIn chains await
 * over the AccountService calls and reads the PIN with smsCode. createUser, friendRequest and
 * fullName go to the Parse REST API through parse, while ref, value, task and group work on the
 * Firebase database.
 */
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
import java.time.Duration;
import java.util.List;
import java.util.Scanner;
import java.util.Random;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import rx.Single;
import rx.functions.Action1;

import static org.junit.Assert.assertEquals;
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
    /**
     * Wall-clock limit for every runUntil wait: 30 seconds.
     */
    private static final long TIMEOUT_MS = 30000;
    /**
     * Unseeded, so each run draws different numbers.
     */
    private static final Random RANDOM = new Random();

    private AppDriver() {
    }

    /** Runs the main looper for about ms of wall time. */
    public static void run(long ms) {
        long end = System.currentTimeMillis() + ms;
        // The do-while runs at least one idle step, even when ms is zero or negative.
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
                // A null answer counts as false, and an exception from check counts as not yet, so
                // checks may read views that do not exist yet.
                if (Boolean.TRUE.equals(check.call())) {
                    return;
                }
            } catch (Exception e) {
                // Not there yet.
            }
        }
        // fail throws an AssertionError, which ends the test with the label.
        fail("Timed out waiting for " + what);
    }

    /** Runs what is due on the main looper and moves the device clock on with the wall clock. */
    private static void idle() {
        // Moves the main looper's clock 10 ms and runs what falls due; the real sleep then gives
        // server and background threads time, so device time and wall time advance together.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        try {
            Thread.sleep(10);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** Waits for a Single of the app while running the main looper, and returns its value. */
    public static <T> T await(Single<T> single) {
        // Holds a [value, error] pair. The array is set only when the Single ends, so a null
        // success value is still told apart from no answer yet.
        final AtomicReference<Object[]> result = new AtomicReference<>();
        // The callbacks may come on another thread, hence the AtomicReference.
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
        // An error of the Single becomes an AssertionError that carries it as the cause.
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
        // Holds the intent of the matched start, read after runUntil returns.
        final AtomicReference<Intent> started = new AtomicReference<>();
        runUntil("a started " + type.getSimpleName(), new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Each call takes an intent off the recorded queue, so starts of other activity
                // types seen here are consumed and lost to later follow calls.
                Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
                while (next != null && !type.getName().equals(next.getComponent().getClassName())) {
                    next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
                }
                started.set(next);
                return next != null;
            }
        });
        // setup drives the new activity through create, start and resume and makes it visible,
        // with the app's intent as its own.
        return Robolectric.buildActivity(type, started.get()).setup().get();
    }

    /**
     * One controller per service class for the whole test JVM, so a service that did not stop
     * itself keeps its state across serve calls.
     */
    private static final java.util.Map<Class<?>, org.robolectric.android.controller.ServiceController<?>>
            SERVICES = new java.util.HashMap<>();

    /**
     * Waits until the app starts a service of type, then hands that start to the running instance
     * as the host does, creating the instance first when none runs or the last one stopped itself;
     * returns the instance.
     */
    @SuppressWarnings("unchecked")
    public static <T extends android.app.Service> T serve(final Class<T> type) {
        final AtomicReference<Intent> started = new AtomicReference<>();
        runUntil("a started " + type.getSimpleName(), new Callable<Boolean>() {
            @Override
            public Boolean call() {
                Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
                while (next != null && !type.getName().equals(next.getComponent().getClassName())) {
                    next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
                }
                started.set(next);
                return next != null;
            }
        });
        org.robolectric.android.controller.ServiceController<T> service =
                (org.robolectric.android.controller.ServiceController<T>) SERVICES.get(type);
        // A service that called stopSelf counts as gone, as on a device; SyncService does so on
        // every start, so each serve of it builds a new instance.
        if (service == null || shadowOf(service.get()).isStoppedBySelf()) {
            service = Robolectric.buildService(type, started.get()).create();
            SERVICES.put(type, service);
        }
        // startCommand passes flags 0 and start id 1 on every call.
        return service.withIntent(started.get()).startCommand(0, 1).get();
    }

    /**
     * The first shown TextView under root whose text is text (rows of a list included), or null.
     */
    public static android.widget.TextView textView(android.view.View root, String text) {
        // GONE and INVISIBLE both hide the whole subtree.
        if (root.getVisibility() != android.view.View.VISIBLE) {
            return null;
        }
        // The full text must match exactly, not just a part of it.
        if (root instanceof android.widget.TextView
                && text.equals(((android.widget.TextView) root).getText().toString())) {
            return (android.widget.TextView) root;
        }
        if (root instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) root;
            // Searches depth first in child order, so the first match in layout order wins.
            for (int i = 0; i < group.getChildCount(); i++) {
                android.widget.TextView found = textView(group.getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Waits until every one of texts shows under root (see textView). */
    public static void shows(final android.view.View root, final String... texts) {
        // The joined texts form the timeout message.
        runUntil(java.util.Arrays.toString(texts), new Callable<Boolean>() {
            @Override
            public Boolean call() {
                for (String text : texts) {
                    if (textView(root, text) == null) {
                        return false;
                    }
                }
                return true;
            }
        });
    }

    /** Waits until text no longer shows under root (see textView). */
    public static void gone(final android.view.View root, final String text) {
        runUntil("no " + text, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return textView(root, text) == null;
            }
        });
    }

    /** Installs a maps app that opens geo: links; returns its activity. */
    public static android.content.ComponentName mapsApp() {
        android.content.ComponentName maps = new android.content.ComponentName("com.google.android.apps.maps",
                "com.google.android.maps.MapsActivity");
        // Adding only when absent makes repeated calls harmless.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(maps);
        android.content.IntentFilter geo = new android.content.IntentFilter(Intent.ACTION_VIEW);
        geo.addCategory(Intent.CATEGORY_DEFAULT);
        // The filter lets an ACTION_VIEW geo: intent with the default category resolve to this
        // activity.
        geo.addDataScheme("geo");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(maps, geo);
        return maps;
    }

    /**
     * Camera, Normal from the topic's attachments menu: the camera app writes a width x height
     * picture of one colour, in format, where the picker asked; returns where.
     */
    public static android.net.Uri cameraPhoto(Activity thread, int width, int height, int color,
                                              android.graphics.Bitmap.CompressFormat format) throws java.io.IOException {
        ((android.view.ViewGroup) thread.findViewById(R.id.attachments_menu)).getChildAt(1).performClick();
        ((android.support.v7.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog())
                .getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        // Lets the dialog's choice start the camera intent before it is read.
        run(100);
        // The next activity started for result is taken to be the camera; the assert below checks
        // its action.
        org.robolectric.shadows.ShadowActivity.IntentForResult camera = shadowOf(thread).getNextStartedActivityForResult();
        assertEquals(android.provider.MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        android.net.Uri photo = camera.intent.getParcelableExtra(android.provider.MediaStore.EXTRA_OUTPUT);
        android.graphics.Bitmap picture = android.graphics.Bitmap.createBitmap(width, height,
                android.graphics.Bitmap.Config.ARGB_8888);
        picture.eraseColor(color);
        // The app's output URI is used as a file path, so it must be a file: URI.
        try (java.io.FileOutputStream out = new java.io.FileOutputStream(photo.getPath())) {
            // Quality 90 matters only for lossy formats; PNG ignores it.
            picture.compress(format, 90, out);
        }
        // RESULT_OK with null data, so the app finds the picture only at the output URI.
        shadowOf(thread).receiveResult(camera.intent, Activity.RESULT_OK, null);
        run(100);
        return photo;
    }

    /** The row of a list (the RecyclerView's child) that shows text. */
    public static android.view.View row(android.view.View list, String text) {
        return row(textView(list, text));
    }

    /** The row of a list (the RecyclerView's child) that holds view. */
    public static android.view.View row(android.view.View view) {
        // Climbs parents until the next one up is the RecyclerView; view must lie inside one, just
        // as text must show for the overload above.
        while (!(view.getParent() instanceof android.support.v7.widget.RecyclerView)) {
            view = (android.view.View) view.getParent();
        }
        return view;
    }

    /**
     * Fills the device's phone book (the contacts provider) with people, given as name, number
     * pairs: the mobile numbers the app lists, and the phone-lookup by number.
     */
    public static void phonebook(final String... namesAndNumbers) {
        // Every query on the contacts authority in this process now reaches this provider,
        // whatever the table.
        org.robolectric.shadows.ShadowContentResolver.registerProviderInternal(
                android.provider.ContactsContract.AUTHORITY, new android.content.ContentProvider() {
            @Override
            public android.database.Cursor query(android.net.Uri uri, String[] projection, String selection,
                                                 String[] selectionArgs, String sortOrder) {
                // The columns are exactly the requested projection, in its order.
                android.database.MatrixCursor cursor = new android.database.MatrixCursor(projection);
                // namesAndNumbers must have an even length; pair k sits at indexes 2k and 2k+1.
                for (int i = 0; i < namesAndNumbers.length; i += 2) {
                    String number = namesAndNumbers[i + 1];
                    // A phone-lookup URI ends in the number asked for, and only pairs with exactly
                    // that string are returned; other contact URIs get every pair.
                    if (uri.getPath().startsWith("/phone_lookup/") && !uri.getLastPathSegment().equals(number)) {
                        continue;
                    }
                    Object[] row = new Object[projection.length];
                    for (int c = 0; c < projection.length; c++) {
                        String column = projection[c];
                        // _id is the pair's position counted from 1, so the third pair is 3;
                        // display_name, data1 and has_phone_number are filled, and every other
                        // column is null.
                        row[c] = column.equals("_id") ? (Object) (i / 2 + 1)
                                : column.equals("display_name") ? namesAndNumbers[i]
                                : column.equals("data1") ? number
                                : column.equals("has_phone_number") ? (Object) 1 : null;
                    }
                    cursor.addRow(row);
                }
                return cursor;
            }

            @Override
            public boolean onCreate() {
                return true;
            }

            @Override
            public String getType(android.net.Uri uri) {
                return null;
            }

            @Override
            public android.net.Uri insert(android.net.Uri uri, android.content.ContentValues values) {
                return null;
            }

            @Override
            public int delete(android.net.Uri uri, String selection, String[] selectionArgs) {
                return 0;
            }

            @Override
            public int update(android.net.Uri uri, android.content.ContentValues values, String selection,
                              String[] selectionArgs) {
                return 0;
            }
        });
        // Grants the permission that the contacts read needs, so the app's permission check
        // passes.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.READ_CONTACTS");
    }

    /** A phone number of the US test range that no earlier run is likely to have used. */
    public static String newPhoneNumber() {
        // nextInt(10000) gives 0 to 9999, zero-padded to four digits: 42 yields 2015550042.
        return String.format("201555%04d", RANDOM.nextInt(10000));
    }

    /** A Facebook account id for the sign-in stand-in, unique to this run. */
    public static String newFacebookId(String name) {
        // nanoTime in base 36 keeps ids apart between calls and runs; "ann" gives "ann-" followed
        // by those digits.
        return name + "-" + Long.toString(System.nanoTime(), 36);
    }

    /** The newest verification code that the SMS stand-in sent to the E.164 number. */
    public static String smsCode(String e164) {
        // SMS_LOG overrides the log path; the default path is relative to the working directory.
        String path = System.getenv("SMS_LOG") != null ? System.getenv("SMS_LOG")
                : "stubs/parse-server/sms.log";
        String code = null;
        try {
            // Each line is one JSON message with "to" and "text" fields.
            List<String> lines = Files.readAllLines(new File(path).toPath(), StandardCharsets.UTF_8);
            for (String line : lines) {
                JSONObject message = new JSONObject(line);
                // The first run of four or more digits in the text is taken as the code.
                Matcher matcher = Pattern.compile("(\\d{4,})").matcher(message.getString("text"));
                // Later lines overwrite code, so the last matching line in the file wins.
                if (e164.equals(message.getString("to")) && matcher.find()) {
                    code = matcher.group(1);
                }
            }
        } catch (Exception e) {
            // A missing file and an unparsable line both end here as one AssertionError.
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
        // A JVM-wide property, so a later signIn in the same test class replaces it.
        System.setProperty("facebook.user", facebookId);
        AccountService account = AppRepositories.getInstance().getAccountService();
        await(account.loginWithFragment(null));
        String number = newPhoneNumber();
        // Calling code 1 and region US, with the ten-digit number.
        User user = await(account.verifyPhone("1", number, "US"));
        // The code is looked up by the number the returned User holds, which must exactly equal
        // the "to" field of a log line.
        await(account.verifySmsCode(smsCode(user.getPhoneNumber())));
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
            // The authData.facebook shape, with an id and an access token; the token is derived
            // from the id, so the same id always gives the same body.
            JSONObject facebook = new JSONObject().put("id", facebookId)
                    .put("access_token", "stand-in-" + facebookId);
            JSONObject body = new JSONObject()
                    .put("authData", new JSONObject().put("facebook", facebook));
            // No session: a POST to users with authData signs up or logs in that account.
            return parse("POST", "users", body, null);
        } catch (org.json.JSONException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * A FriendRequest that the user from (a createUser answer) saves for the user toId, with the
     * fields and ACL the app gives one; status "requested", or "accepted" to make them contacts.
     * Returns its objectId.
     */
    public static String friendRequest(JSONObject from, String toId, String status) {
        try {
            String fromId = from.getString("objectId");
            // Read and write for the two users only, with no public entry.
            JSONObject both = new JSONObject().put("read", true).put("write", true);
            // Both a Pointer and the plain id are set for each side.
            JSONObject body = new JSONObject()
                    .put("fromUser", new JSONObject().put("__type", "Pointer")
                            .put("className", "_User").put("objectId", fromId))
                    .put("fromUserID", fromId)
                    .put("toUser", new JSONObject().put("__type", "Pointer")
                            .put("className", "_User").put("objectId", toId))
                    .put("toUserID", toId)
                    .put("status", status)
                    .put("ACL", new JSONObject().put(fromId, both).put(toId, both));
            // Saved with the sender's session, so the server sees the sender as the author.
            return parse("POST", "classes/FriendRequest", body, from.getString("sessionToken"))
                    .getString("objectId");
        } catch (org.json.JSONException e) {
            throw new AssertionError(e);
        }
    }

    /** The chat database at path (from its root, e.g. "v1/chats/c1/info"), as every client sees it. */
    public static com.google.firebase.database.DatabaseReference ref(String path) {
        // getReferenceFromUrl fixes the database root; path may hold slashes to go deeper.
        return com.google.firebase.database.FirebaseDatabase.getInstance()
                .getReferenceFromUrl("https://sample-app.firebaseio.example/").child(path);
    }

    /** The value at path (see ref), read once as a client reads it; null when there is none. */
    public static Object value(String path) {
        // Wrapped in a one-element array, so a null value (nothing at path) still ends the wait.
        final AtomicReference<Object[]> value = new AtomicReference<>();
        ref(path).addListenerForSingleValueEvent(new com.google.firebase.database.ValueEventListener() {
            @Override
            public void onDataChange(com.google.firebase.database.DataSnapshot snapshot) {
                value.set(new Object[]{snapshot.getValue()});
            }

            @Override
            public void onCancelled(com.google.firebase.database.DatabaseError error) {
                // A cancelled read returns its DatabaseError as the value rather than failing.
                value.set(new Object[]{error});
            }
        });
        runUntil("the value at " + path, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return value.get() != null;
            }
        });
        return value.get()[0];
    }

    /**
     * Pushes a task to the Firebase task queue as the user userId would (fields are key, value
     * pairs after taskType), and waits until the workers have done it; fails if they could not.
     */
    public static void task(String userId, String taskType, Object... fields) {
        java.util.Map<String, Object> data = new java.util.HashMap<>();
        // The standard fields go in first, so a field pair with the same key replaces them.
        data.put("authtoken", "token-" + userId);
        data.put("taskType", taskType);
        data.put("userID", userId);
        // fields must alternate String keys and values; an odd count runs past the end of the
        // array.
        for (int i = 0; i < fields.length; i += 2) {
            data.put((String) fields[i], fields[i + 1]);
        }
        com.google.firebase.database.DatabaseReference ref = com.google.firebase.database.FirebaseDatabase
                .getInstance().getReferenceFromUrl("https://sample-app.firebaseio.example/")
                .child("queue/v1/0/tasks").push();
        final AtomicReference<Object> state = new AtomicReference<>();
        // Written before the listener is added; the listener's first event then shows the task as
        // queued.
        ref.setValue(data);
        ref.addValueEventListener(new com.google.firebase.database.ValueEventListener() {
            @Override
            public void onDataChange(com.google.firebase.database.DataSnapshot snapshot) {
                // A task removed from the queue counts as done. While it stays, the error text is
                // read, and it is null until a worker records one, so the wait goes on.
                state.set(!snapshot.exists() ? "done" : snapshot.child("_error_details/error").getValue());
            }

            @Override
            public void onCancelled(com.google.firebase.database.DatabaseError error) {
                state.set(error.toException().getMessage());
            }
        });
        runUntil("task " + taskType, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return state.get() != null;
            }
        });
        // Both a recorded error and a cancelled listener fail here with the text.
        if (!"done".equals(state.get())) {
            fail("Task " + taskType + " failed: " + state.get());
        }
    }

    /**
     * A new group with one topic, made as its creator's app makes it (a createGroup task), with
     * the given members; returns the chat id.
     */
    public static String group(String creator, String name, String topic, String... members) {
        // push().getKey() makes a fresh key locally without writing anything.
        String chat = ref("v1/chats").push().getKey();
        // threadNames maps the one topic to a map holding its emoji, and members goes as a list.
        task(creator, "createGroup", "chatID", chat, "groupName", name,
                "threadNames", java.util.Collections.singletonMap(topic,
                        java.util.Collections.singletonMap("emoji", "A")),
                "members", java.util.Arrays.asList(members));
        return chat;
    }

    /** The full name that the Parse Server gives the user (an answer of createUser). */
    public static String fullName(JSONObject user) throws org.json.JSONException {
        // Read as the user itself, with its own session token.
        return parse("GET", "users/" + user.getString("objectId"), null,
                user.getString("sessionToken")).getString("fullName");
    }

    /** Given as the session of parse(), the server's own master key (stubs/parse-server). */
    public static final String MASTER_KEY = System.getenv("PARSE_MASTER_KEY") != null
            ? System.getenv("PARSE_MASTER_KEY") : "nelson-master-key";

    /**
     * One call to the Parse Server's REST API (path under /parse/, e.g. "classes/FriendRequest"),
     * as the user of sessionToken, as the server itself with MASTER_KEY, or with no session when
     * it is null.
     */
    public static JSONObject parse(String method, String path, JSONObject body, String sessionToken) {
        try {
            // The parse_server resource is the URL prefix the path is appended to, so it must end
            // with a slash.
            HttpURLConnection connection = (HttpURLConnection) new URL(
                    RuntimeEnvironment.getApplication().getString(R.string.parse_server) + path)
                    .openConnection();
            connection.setRequestMethod(method);
            connection.setRequestProperty("X-Parse-Application-Id",
                    RuntimeEnvironment.getApplication().getString(R.string.parse_app_id));
            connection.setRequestProperty("X-Parse-Client-Key",
                    RuntimeEnvironment.getApplication().getString(R.string.parse_client_key));
            // Checked before any session use: passing MASTER_KEY sends the master-key header and
            // no session token.
            if (MASTER_KEY.equals(sessionToken)) {
                connection.setRequestProperty("X-Parse-Master-Key", MASTER_KEY);
            } else if (sessionToken != null) {
                connection.setRequestProperty("X-Parse-Session-Token", sessionToken);
            }
            // Only calls with a body write one; a GET passes null.
            if (body != null) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json");
                OutputStream out = connection.getOutputStream();
                out.write(body.toString().getBytes(StandardCharsets.UTF_8));
                out.close();
            }
            // Sends the request and waits for the status.
            int status = connection.getResponseCode();
            // From 400 on, getInputStream throws, so the answer is read from the error stream.
            InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
            // The \A delimiter (start of input) makes next return the whole body at once.
            String answer = new Scanner(in, "UTF-8").useDelimiter("\\A").next();
            if (status >= 400) {
                // A failure status ends the test with the server's answer.
                throw new AssertionError(method + " " + path + ": " + status + " " + answer);
            }
            // The answer must be a JSON object; anything else ends as an AssertionError.
            return new JSONObject(answer);
        } catch (java.io.IOException | org.json.JSONException e) {
            throw new AssertionError(e);
        }
    }
}
