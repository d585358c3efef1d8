/*
 * Walks the tutorial twice: once by pressing Continue through its pages, once by pressing Skip on
 * the first page. Both paths must finish the tutorial and start `LoginActivity`.
 */
package co.welnevo.nelson;

import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;

import co.welnevo.nelson.activity.LoginActivity;
import co.welnevo.nelson.activity.MainActivity;
import co.welnevo.nelson.service.SyncService;
import co.welnevo.nelson.tutorial.TutorialActivity;

import com.parse.ParseInstallation;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.concurrent.Callable;

import timber.log.Timber;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The tutorial: its pages, Continue and Skip.
 */
@RunWith(RobolectricTestRunner.class)
public class TutorialTest {

    @Test
    public void tutorialPagesLeadToLogin() {
        TutorialActivity tutorial = Robolectric.buildActivity(TutorialActivity.class).setup().get();
        // Each Continue press advances one page; two presses reach the last page without
        // finishing.
        tutorial.findViewById(R.id.button_continue).performClick();
        tutorial.findViewById(R.id.button_continue).performClick();
        assertFalse(tutorial.isFinishing());
        // On the page reached after two presses, Skip is hidden, leaving Continue as the only way
        // on.
        assertEquals(android.view.View.INVISIBLE,
                tutorial.findViewById(R.id.button_skip).getVisibility());
        // A third Continue on that page finishes the tutorial.
        tutorial.findViewById(R.id.button_continue).performClick();
        assertTrue(tutorial.isFinishing());
        AppDriver.follow(LoginActivity.class);

        // A new instance starts again on the first page, where Skip is visible and can be pressed.
        TutorialActivity skipped = Robolectric.buildActivity(TutorialActivity.class).setup().get();
        skipped.findViewById(R.id.button_skip).performClick();
        // Skip must finish at once, without going through the remaining pages.
        assertTrue(skipped.isFinishing());
        AppDriver.follow(LoginActivity.class);
    }
}
