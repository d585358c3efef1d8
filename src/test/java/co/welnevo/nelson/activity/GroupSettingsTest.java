/*
 * Exercises the group options screen for a member of a group someone else made. It waits for the
 * header to show the group name and its topic and member counts. Then it clicks each menu row and
 * checks that row's started activity class and chat_id extra. Last, it replaces the group picture
 * through the gallery choice of a dialog. Native graphics mode makes Bitmap compress, decode and
 * identity real. The picture check holds on to the placeholder's Bitmap object and waits until the
 * ImageView shows a different one.
 */
package co.welnevo.nelson.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;

import co.welnevo.nelson.AppDriver;
import co.welnevo.nelson.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * A group's settings show its name and counts, route each menu entry to its screen, and take
 * a new group picture, which the header then shows.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "h1200dp")
public class GroupSettingsTest {

    @Test
    public void headerMenuAndNewPicture() throws Exception {
        String me = AppDriver.signIn(AppDriver.newFacebookId("admin")).getObjectId();
        String ann = AppDriver.createUser(AppDriver.newFacebookId("ann")).optString("objectId");
        // ann creates group "Band" with topic "gigs" and adds me, so the screen is seen by a
        // member other than the creator.
        final String chat = AppDriver.group(ann, "Band", "gigs", me);

        Intent start = new Intent(RuntimeEnvironment.getApplication(), ChatOptionsActivity.class)
                .putExtra("is_dlg", true).putExtra("chat_id", chat);
        final ChatOptionsActivity options = Robolectric.buildActivity(ChatOptionsActivity.class, start)
                .setup().get();
        final View header = options.findViewById(R.id.group_name).getRootView();
        AppDriver.runUntil("the header", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return AppDriver.textView(header, "Band") != null
                        && AppDriver.textView(header, options.getString(R.string.n_topics_m_members, 1, 2)) != null;
            }
        });

        View menu = options.findViewById(R.id.recycler_view);
        // Each route pairs the string resource of a menu label with the activity its row must
        // start.
        Object[][] routes = {
            {R.string.members, ChatMembersActivity.class},
            {R.string.topics, ChatTopicsActivity.class},
            {R.string.activity, ChatEventsActivity.class},
            {R.string.notifications, NotificationSettingsActivity.class},
            {R.string.other_options, OtherSettingsActivity.class},
        };
        for (Object[] route : routes) {
            // The click goes to the row that holds the label, as a tap on the row would.
            AppDriver.row(AppDriver.textView(menu, options.getString((Integer) route[0]))).performClick();
            // getNextStartedActivity takes the intent off the queue, so each iteration sees only
            // the activity its own click started.
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            assertEquals(((Class<?>) route[1]).getName(), next.getComponent().getClassName());
            assertEquals(chat, next.getStringExtra("chat_id"));
        }

        // The placeholder shows until the group has a picture.
        final ImageView image = (ImageView) options.findViewById(R.id.group_image);
        // The cast requires the placeholder to be a BitmapDrawable.
        final Bitmap placeholder = ((BitmapDrawable) image.getDrawable()).getBitmap();
        image.performClick();
        // Running 100 ms lets the picture-source dialog appear before ShadowDialog is asked for
        // it.
        AppDriver.run(100);
        ShadowDialog.getLatestDialog().findViewById(R.id.gallery_button).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(options).getNextStartedActivityForResult();
        // The gallery's answer is delivered directly as RESULT_OK with the temp JPEG's file Uri as
        // data.
        shadowOf(options).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(picture()));
        AppDriver.runUntil("the new picture", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                Drawable drawable = image.getDrawable();
                // The comparison is by reference, so any newly decoded bitmap counts, even one
                // with the same pixels.
                return drawable instanceof BitmapDrawable && ((BitmapDrawable) drawable).getBitmap() != placeholder;
            }
        });
    }

    /** A picture in the gallery: a small JPEG file. */
    private static Uri picture() throws Exception {
        // A real temp file is used because the screen receives only a file Uri and must read the
        // image from it; deleteOnExit removes it when the JVM ends.
        File file = File.createTempFile("group", ".jpg");
        file.deleteOnExit();
        Bitmap bitmap = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xff20c040);
        FileOutputStream out = new FileOutputStream(file);
        // A 40x40 bitmap is written as JPEG at quality 90, and the stream is closed before the Uri
        // is handed out.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        out.close();
        return Uri.fromFile(file);
    }
}
