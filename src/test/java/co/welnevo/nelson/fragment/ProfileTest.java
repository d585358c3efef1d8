/*
 * Edits and saves my profile from the settings tab and checks each settings link. The test signs
 * in, opens the home screen on tab 3 and waits for my name. It then runs three saves through the
 * toolbar's save item: one with an empty first name, one whose picked picture was deleted, and one
 * with a real PNG and a unique surname. The last save is checked through the server's
 * profileLargeURL and through the profile repository's observable. Last, the privacy and terms
 * buttons are checked by the WebView's loaded URL and three buttons by the intents they start.
 * pick and save need the home activity to be set up first.
 */
package co.welnevo.nelson.fragment;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.support.design.widget.TabLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import co.welnevo.nelson.AppDriver;
import co.welnevo.nelson.R;
import co.welnevo.nelson.activity.BlockedUsersActivity;
import co.welnevo.nelson.activity.MainActivity;
import co.welnevo.nelson.activity.NotificationSettingsActivity;
import co.welnevo.nelson.activity.SentFriendRequestsActivity;
import co.welnevo.nelson.activity.WebViewActivity;
import co.welnevo.nelson.model.AppRepositories;
import co.welnevo.nelson.model.Person;
import co.welnevo.nelson.model.User;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

import rx.functions.Action1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The settings tab shows my profile; a save with an empty first name is refused; a save whose
 * picture is gone shows the failure; new names and a picked picture are saved (the picture uploaded
 * to Storage) and come back as my profile; the settings links open their screens.
 */
@RunWith(RobolectricTestRunner.class)
public class ProfileTest {

    @Test
    public void profileIsEditedAndSavedAndLinksOpen() throws Exception {
        final User me = AppDriver.signIn(AppDriver.newFacebookId("pia"));
        final MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((TabLayout) home.findViewById(R.id.tabs)).getTabAt(3).select();
        final TextView fullName = (TextView) home.findViewById(R.id.full_name);
        AppDriver.runUntil("my name", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Waiting for the label to show my full name ensures the profile has loaded before
                // it is edited.
                return me.getFullName().equals(fullName.getText().toString());
            }
        });
        EditText first = (EditText) home.findViewById(R.id.first_name);
        EditText last = (EditText) home.findViewById(R.id.second_name);

        first.setText("");
        save(home);
        // The refused save sets the field error, and the name label keeps the old name, showing
        // nothing was saved.
        assertEquals(home.getString(R.string.error_empty_field), first.getError().toString());
        assertEquals(me.getFullName(), fullName.getText().toString());

        // System.nanoTime in base 36 makes a surname unlikely to match earlier data, so the wait
        // for the new name cannot pass on stale values.
        final String surname = "Quill" + Long.toString(System.nanoTime(), 36);
        first.setText("Pam");
        last.setText(surname);
        // A picture deleted after it was picked fails the save, and the failure is shown.
        File gone = File.createTempFile("avatar", ".png");
        // The file is picked first and deleted after, so the screen holds a URI to a file that is
        // missing when the save reads it.
        pick(home, gone);
        gone.delete();
        save(home);
        AppDriver.runUntil("the failed save", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The failure dialog is told apart from the picture chooser, also an AlertDialog,
                // by having no gallery_button.
                return ShadowDialog.getLatestDialog() instanceof AlertDialog
                        && ShadowDialog.getLatestDialog().isShowing()
                        && ShadowDialog.getLatestDialog().findViewById(R.id.gallery_button) == null;
            }
        });
        // Dismissing it makes the next pick's chooser the latest dialog.
        ShadowDialog.getLatestDialog().dismiss();
        assertEquals(me.getFullName(), fullName.getText().toString());

        File picture = File.createTempFile("avatar", ".png");
        FileOutputStream out = new FileOutputStream(picture);
        Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        // The stream is closed before the pick so the whole file is on disk when it is read.
        out.close();
        pick(home, picture);
        save(home);
        AppDriver.runUntil("the new name", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ("Pam " + surname).equals(fullName.getText().toString());
            }
        });

        JSONObject saved = AppDriver.parse("GET", "users/" + me.getObjectId(), null, me.getSessionToken());
        final String url = saved.getString("profileLargeURL");
        // The URL must contain this user's images path; the url also serves as the assertion
        // message.
        assertTrue(url, url.contains("users/" + me.getObjectId() + "/images/"));
        final AtomicReference<Person> profile = new AtomicReference<>();
        // Each Person the observable emits is stored in profile; the wait below reads the latest
        // one.
        AppRepositories.getInstance().getProfileRepository().getCurrentProfile().subscribe(new Action1<Person>() {
            @Override
            public void call(Person person) {
                profile.set(person);
            }
        });
        AppDriver.runUntil("the new profile", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The thumbnail must equal the large URL stored on the server, and the full name
                // must be the new one.
                return ("Pam " + surname).equals(profile.get().getFullName())
                        && url.equals(profile.get().getProfileThumbnailUrl());
            }
        });
        assertEquals("Pam", profile.get().getFirstName());
        assertEquals(surname, profile.get().getLastName());

        home.findViewById(R.id.privacy_button).performClick();
        WebView page = (WebView) AppDriver.follow(WebViewActivity.class).findViewById(R.id.webview);
        // The WebView shadow records the last URL loaded.
        assertEquals("http://privacy.app.example", shadowOf(page).getLastLoadedUrl());
        home.findViewById(R.id.terms_button).performClick();
        page = (WebView) AppDriver.follow(WebViewActivity.class).findViewById(R.id.webview);
        assertEquals("http://terms.app.example", shadowOf(page).getLastLoadedUrl());
        opens(home, R.id.sent_requests_button, SentFriendRequestsActivity.class);
        opens(home, R.id.blocked_button, BlockedUsersActivity.class);
        opens(home, R.id.notification_button, NotificationSettingsActivity.class);
    }

    /** Picks the file as the new picture from the gallery. */
    private static void pick(MainActivity home, File picture) {
        home.findViewById(R.id.avatar).performClick();
        AppDriver.run(100);
        ((AlertDialog) ShadowDialog.getLatestDialog()).findViewById(R.id.gallery_button).performClick();
        // The gallery button starts an activity for result; its ACTION_PICK intent is taken from
        // the shadow and answered with the file URI, as if the file had been chosen.
        ShadowActivity.IntentForResult pick = shadowOf(home).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        // receiveResult passes RESULT_OK and the data intent to the activity's result handling for
        // that request.
        shadowOf(home).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
    }

    private static void save(MainActivity home) {
        ((Toolbar) home.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.action_save, 0);
        AppDriver.run(100);
    }

    private static void opens(MainActivity home, int link, Class<? extends Activity> screen) {
        home.findViewById(link).performClick();
        // Started intents are drained until one names the screen class; intents left from earlier
        // clicks are skipped, and null means the screen never started.
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        while (next != null && !screen.getName().equals(next.getComponent().getClassName())) {
            next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        }
        assertTrue(screen.getSimpleName(), next != null);
    }
}
