/*
 * Launches the app's launcher activity and then each activity it starts in turn, saving a PNG of
 * every screen. `run` builds an activity, passes `SETTLE_MS` to `AppDriver.run` and draws the
 * window's decor view into a file. It then polls `AppDriver.run` in 100 ms steps for the next
 * started activity. The walk ends once `QUIET_MS` passes with no new start, or when the app has no
 * launch intent.
 */
package co.welnevo.nelson;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import static org.robolectric.Shadows.shadowOf;

/**
 * The program's start, as build/run.sh runs it (not a test): Robolectric, the host, creates
 * NelsonApp from the manifest and launches the launcher activity; each activity the app then
 * starts is launched the same way. Nothing else is driven. A screenshot of each screen shown goes
 * to target/screens/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppRun {
    /**
     * Handed to `AppDriver.run` after each activity is set up, before its screenshot is taken.
     */
    private static final long SETTLE_MS = 3000;
    /**
     * How long the loop waits for the shown screen to start another activity before the walk ends.
     */
    private static final long QUIET_MS = 8000;

    @Test
    public void run() throws IOException {
        Application app = RuntimeEnvironment.getApplication();
        File screens = new File("target/screens");
        screens.mkdirs();
        // This is null when the manifest has no launcher activity; the outer loop then never runs
        // and no screen is saved.
        Intent next = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        int shown = 0;
        while (next != null) {
            Activity activity = Robolectric.buildActivity(
                    activityClass(next),
                    next).setup().get();
            AppDriver.run(SETTLE_MS);
            shown++;
            // The counter keeps files in display order, for example the first `MainActivity` is
            // saved as `01-MainActivity.png`.
            File file = new File(screens, String.format("%02d-%s.png", shown,
                    activity.getClass().getSimpleName()));
            screenshot(activity, file);
            System.out.println("Shown: " + activity.getClass().getName() + " -> " + file);
            // Cleared so that the inner loop runs; if no start is recorded before the deadline,
            // `next` stays null and the outer loop stops.
            next = null;
            long end = System.currentTimeMillis() + QUIET_MS;
            while (next == null && System.currentTimeMillis() < end) {
                AppDriver.run(100);
                // Only the first recorded start is taken per round, so each screen leads to at
                // most one next screen.
                next = shadowOf(app).getNextStartedActivity();
            }
        }
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> activityClass(Intent intent) {
        try {
            return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            // A launch intent naming a class absent from the classpath fails the run instead of
            // being skipped.
            throw new AssertionError(e);
        }
    }

    private static void screenshot(Activity activity, File file) throws IOException {
        View root = activity.getWindow().getDecorView();
        // The bitmap takes the laid-out decor size; a zero width or height makes `createBitmap`
        // throw.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        FileOutputStream out = new FileOutputStream(file);
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
    }
}
