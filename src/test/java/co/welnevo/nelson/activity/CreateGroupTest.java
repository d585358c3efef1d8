/*
 * Creates a group through the UI and checks the result on screen and in the repositories. An
 * accepted friend request makes Bob a contact, and a phone-book entry adds Carol. The test first
 * submits with no name to see the error, then sets a name, a gallery picture and both people. It
 * goes on to the topic screen and waits for that screen to finish with `RESULT_OK`. The inbox, the
 * stored group, its members and its pending invitee are then checked.
 */
package co.welnevo.nelson.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;

import co.welnevo.nelson.AppDriver;
import co.welnevo.nelson.R;
import co.welnevo.nelson.model.AppRepositories;
import co.welnevo.nelson.model.User;
import co.welnevo.nelson.model.data.Group;
import co.welnevo.nelson.model.data.Participant;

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
import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * A new group with a picture, a contact (from an accepted friend request) and a
 * phone-book pick, and its first topic, shows in the inbox with its picture, its member and its
 * invitee; an empty group name is refused.
 */
@RunWith(RobolectricTestRunner.class)
public class CreateGroupTest {

    @Test
    public void newGroupWithPictureMembersAndFirstTopic() throws Exception {
        final String me = AppDriver.signIn(AppDriver.newFacebookId("founder")).getObjectId();
        JSONObject bob = AppDriver.createUser(AppDriver.newFacebookId("bob"));
        final String bobId = bob.getString("objectId");
        // Bob's full name is read back from the server so the test looks for exactly the name the
        // app will show.
        String bobName = AppDriver.parse("GET", "users/" + bobId, null, bob.getString("sessionToken"))
                .getString("fullName");
        // An accepted request from Bob to me is what makes him one of my contacts.
        AppDriver.friendRequest(bob, me, "accepted");
        // Carol exists only in the phone book, so she can be invited but is not a member.
        AppDriver.phonebook("Carol Phone", "+12015550177");

        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        AppDriver.runUntil("the contact pinned", new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                // Exactly one local contact is awaited, Bob; the phone-book entry is not counted
                // in this query.
                return User.queryLocalContacts().find().size() == 1;
            }
        });
        // From the inbox, the new button opens the group form.
        home.findViewById(R.id.fab_new).performClick();
        AddGroupActivity add = AppDriver.follow(AddGroupActivity.class);
        View list = add.findViewById(R.id.recycler_view);
        AppDriver.shows(list, bobName, "Carol Phone");

        // The mistake the screen checks: no name.
        add.onMenuItemClick(((android.support.v7.widget.Toolbar) add.findViewById(R.id.toolbar))
                .getMenu().findItem(R.id.action_next));
        EditText name = (EditText) add.findViewById(R.id.group_name);
        assertEquals(add.getString(R.string.error_empty_field), String.valueOf(name.getError()));
        // With the name empty, the screen must mark the field and must not start the next
        // activity.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity());

        name.setText("Hikers");
        add.findViewById(R.id.profile).performClick();
        AppDriver.run(100);
        // The profile picture opens a dialog whose gallery button starts a pick for result.
        ShadowDialog.getLatestDialog().findViewById(R.id.gallery_button).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(add).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        // The pick is answered as if the gallery returned the temporary JPEG made by `picture()`.
        shadowOf(add).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(picture()));
        // Tapping a row selects that person; Bob goes in as a member and Carol as an invitee.
        AppDriver.row(AppDriver.textView(list, bobName)).performClick();
        AppDriver.row(AppDriver.textView(list, "Carol Phone")).performClick();
        add.onMenuItemClick(((android.support.v7.widget.Toolbar) add.findViewById(R.id.toolbar))
                .getMenu().findItem(R.id.action_next));

        final AddThreadActivity topic = AppDriver.follow(AddThreadActivity.class);
        ((EditText) topic.findViewById(R.id.topic)).setText("trail");
        topic.onMenuItemClick(((android.support.v7.widget.Toolbar) topic.findViewById(R.id.toolbar))
                .getMenu().findItem(R.id.action_next));
        topic.onMenuItemClick(((android.support.v7.widget.Toolbar) topic.findViewById(R.id.toolbar))
                .getMenu().findItem(R.id.action_next));
        // Creation finishes asynchronously, so the test waits for the topic screen to finish
        // rather than asserting right after the presses.
        AppDriver.runUntil("the group created", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return topic.isFinishing();
            }
        });
        assertEquals(Activity.RESULT_OK, shadowOf(topic).getResultCode());

        View inbox = home.findViewById(R.id.groups);
        // The inbox row shows the group name and its first topic with a leading '#'.
        AppDriver.shows(inbox, "Hikers", "#trail");
        // The groups stream's first emission is an array; the new group is expected at index 0.
        Group group = AppDriver.await(AppRepositories.getInstance().getPostRepository().getGroups()
                .first().toSingle())[0];
        // The picture must have been uploaded: the stored URL points at the images path of the
        // local server on port 1337.
        assertTrue(group.getLargeUrl(), group.getLargeUrl().startsWith("http://localhost:1337/images/"));
        List<String> members = AppDriver.await(AppRepositories.getInstance().getProfileRepository()
                .getChatMemberIds(group.getGroupId()).first().toSingle());
        assertTrue(members.contains(me) && members.contains(bobId));
        List<Participant> invited = AppDriver.await(AppRepositories.getInstance().getProfileRepository()
                .getPendingMembers(group.getGroupId()).first().toSingle());
        // Carol, picked from the phone book, appears as the first pending member.
        assertEquals("Carol Phone", invited.get(0).getName());
    }

    /** A picture in the gallery: a small JPEG file. */
    private static Uri picture() throws Exception {
        // The temporary file is removed when the JVM exits.
        File file = File.createTempFile("group", ".jpg");
        file.deleteOnExit();
        Bitmap bitmap = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
        // A 40 by 40 bitmap filled with one colour is written as a JPEG at quality 90 and returned
        // as a file URI.
        bitmap.eraseColor(0xff3366cc);
        FileOutputStream out = new FileOutputStream(file);
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        out.close();
        return Uri.fromFile(file);
    }
}
