/*
 * Drives a Robolectric run of the topic-creation screen and its emoji picker. The test signs in,
 * makes a group, starts AddThreadActivity and takes the started screen from AppDriver.follow. It
 * then taps the emoji field to open the picker fragment, taps a glyph in the picker's grid and
 * checks that the field took that glyph and the picker is gone. The AppDriver.run pauses let
 * clicks and fragment transactions settle before each lookup.
 */
package co.welnevo.nelson.dialog;

import android.app.Activity;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import co.welnevo.nelson.AppDriver;
import co.welnevo.nelson.R;
import co.welnevo.nelson.activity.AddThreadActivity;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;


import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The new topic's emoji comes from the emoji picker: a grid of emoji glyphs; the one tapped
 * becomes the topic's emoji and the picker closes.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EmojiPickerTest {

    @Test
    public void pickedEmojiBecomesTheTopicEmoji() {
        String me = AppDriver.signIn(AppDriver.newFacebookId("emoji")).getObjectId();
        String chat = AppDriver.group(me, "Zoo", "lions");
        // start only needs a context to launch from, so a bare Activity that has been built and
        // set up is enough here.
        AddThreadActivity.start(Robolectric.buildActivity(Activity.class).setup().get(), chat);
        AddThreadActivity topic = AppDriver.follow(AddThreadActivity.class);
        TextView emoji = (TextView) topic.findViewById(R.id.emoji_view);
        // The glyph shown before the pick is kept so the picked one can be required to differ;
        // otherwise the final equality would pass even if the tap changed nothing.
        String before = emoji.getText().toString();

        emoji.performClick();
        AppDriver.run(100);
        DialogFragment picker = (DialogFragment) topic.getSupportFragmentManager().findFragmentByTag("emoji_picker");
        RecyclerView grid = (RecyclerView) picker.getDialog().findViewById(R.id.recycler_view);
        // More than 100 items is a floor showing a full emoji set is loaded, not an exact count.
        assertTrue(grid.getAdapter().getItemCount() > 100);
        // Child 3 is the fourth laid-out item, so it must be on screen without scrolling; the
        // emoji_view lookup is scoped to that child, not the topic screen.
        TextView glyph = (TextView) grid.getChildAt(3).findViewById(R.id.emoji_view);
        String picked = glyph.getText().toString();
        assertNotEquals(before, picked);
        grid.getChildAt(3).performClick();
        AppDriver.run(100);

        assertEquals(picked, emoji.getText().toString());
        // A null fragment shows the picker removed itself rather than only hiding its dialog.
        assertNull(topic.getSupportFragmentManager().findFragmentByTag("emoji_picker"));
    }
}
