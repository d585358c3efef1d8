/*
 * Checks that the default notification level and one group's level are stored apart. The same
 * settings screen is opened with no extra for the default, and with the chat id for the group.
 * pick sets mute for the default and highlights for the group, waits until the choice is saved and
 * destroys the screen. checked then reopens each one and expects its own radio alone to be
 * checked. Both picks come before both checks, so if the two levels shared storage, the group's
 * pick would show up in the default check.
 */
package co.welnevo.nelson.activity;

import android.content.Intent;
import android.widget.RadioButton;

import co.welnevo.nelson.AppDriver;
import co.welnevo.nelson.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.Collections;
import java.util.concurrent.Callable;

/**
 * The notification level picked by default and the one picked for a group are kept apart,
 * and each screen shows its own when opened again.
 */
@RunWith(RobolectricTestRunner.class)
public class NotificationLevelsTest {

    @Test
    public void defaultAndGroupLevels() {
        String me = AppDriver.signIn(AppDriver.newFacebookId("quiet")).getObjectId();
        String chat = AppDriver.ref("v1/chats").push().getKey();
        // The group is created by me alone, so the only thing these screens add is the chat id.
        AppDriver.task(me, "createGroup", "chatID", chat, "groupName", "Loud",
                "threadNames", Collections.singletonMap("noise", Collections.singletonMap("emoji", "A")));
        Intent byDefault = new Intent(RuntimeEnvironment.getApplication(), NotificationSettingsActivity.class);
        // A copy of the default intent with chat_id added; the extra is the only difference
        // between the two screens.
        Intent forChat = new Intent(byDefault).putExtra("chat_id", chat);

        pick(byDefault, R.id.button_mute, R.id.radio_mute);
        pick(forChat, R.id.button_highlights, R.id.radio_highlights);
        checked(byDefault, R.id.radio_mute);
        checked(forChat, R.id.radio_highlights);
    }

    /** Opens the screen, picks a level with its button and waits until it is saved. */
    private static void pick(Intent start, int button, int radio) {
        ActivityController<NotificationSettingsActivity> controller = Robolectric.buildActivity(
                NotificationSettingsActivity.class, start).setup();
        final NotificationSettingsActivity screen = controller.get();
        AppDriver.run(300);
        screen.findViewById(button).performClick();
        final RadioButton picked = (RadioButton) screen.findViewById(radio);
        AppDriver.runUntil("the level saved", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The all-messages button being enabled again, together with the checked radio, is
                // taken as the sign that the level was saved.
                return picked.isChecked() && screen.findViewById(R.id.button_all_messages).isEnabled();
            }
        });
        // The screen is destroyed so that the next open reads the stored level rather than this
        // screen's state.
        controller.pause().stop().destroy();
    }

    /** Opens the screen again and waits until it shows the radio checked (and only that one). */
    private static void checked(Intent start, final int radio) {
        final NotificationSettingsActivity screen = Robolectric.buildActivity(NotificationSettingsActivity.class,
                start).setup().get();
        AppDriver.runUntil("the saved level", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                for (int id : new int[] {R.id.radio_all_messages, R.id.radio_highlights, R.id.radio_mute}) {
                    // Each radio's checked state must equal whether it is the expected one, so a
                    // wrong radio also being checked fails: for mute, all-messages and highlights
                    // must be unchecked and mute checked.
                    if (((RadioButton) screen.findViewById(id)).isChecked() != (id == radio)) {
                        return false;
                    }
                }
                return true;
            }
        });
    }
}
