package co.welnevo.nelson.activity;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import co.welnevo.nelson.AppDriver;
import co.welnevo.nelson.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;

/**
 * A group renamed in its other settings shows its new name in the inbox (an empty
 * name is refused), and a deleted group leaves the inbox.
 */
@RunWith(RobolectricTestRunner.class)
public class RenameDeleteGroupTest {

    @Test
    public void renameThenDeleteGroup() {
        String me = AppDriver.signIn(AppDriver.newFacebookId("owner")).getObjectId();
        String ann = AppDriver.createUser(AppDriver.newFacebookId("ann")).optString("objectId");
        String chat = AppDriver.group(me, "Old name", "talk", ann);
        // Only the inbox view is kept; it stays attached and is checked after every change below.
        View inbox = Robolectric.buildActivity(MainActivity.class).setup().get().findViewById(R.id.groups);
        AppDriver.shows(inbox, "Old name");
        Intent start = new Intent(RuntimeEnvironment.getApplication(), OtherSettingsActivity.class)
                .putExtra("chat_id", chat);

        final OtherSettingsActivity rename = Robolectric.buildActivity(OtherSettingsActivity.class, start)
                .setup().get();
        final EditText name = (EditText) rename.findViewById(R.id.group_name);
        AppDriver.runUntil("the name loaded", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Editing starts only once the field is enabled and shows the stored name.
                return name.isEnabled() && name.getText().toString().equals("Old name");
            }
        });
        name.setText("");
        rename.findViewById(R.id.button_save).performClick();
        // An empty name must set the empty-field error on the field.
        assertEquals(rename.getString(R.string.error_empty_field), String.valueOf(name.getError()));
        name.setText("New name");
        rename.findViewById(R.id.button_save).performClick();
        finishes(rename);
        AppDriver.shows(inbox, "New name");
        gone(inbox, "Old name");

        OtherSettingsActivity delete = Robolectric.buildActivity(OtherSettingsActivity.class, start).setup().get();
        // A fixed run gives the new settings screen time to load before delete is pressed.
        AppDriver.run(300);
        delete.findViewById(R.id.button_delete).performClick();
        finishes(delete);
        gone(inbox, "New name");
    }

    private static void finishes(final OtherSettingsActivity screen) {
        AppDriver.runUntil("the screen closed", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // A finishing screen is taken as the sign that its save or delete has gone
                // through.
                return screen.isFinishing();
            }
        });
    }

    private static void gone(final View list, final String text) {
        AppDriver.runUntil("no " + text, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // textView gives null once no view shows the text, so the wait ends when the name
                // has left the list.
                return AppDriver.textView(list, text) == null;
            }
        });
    }
}
