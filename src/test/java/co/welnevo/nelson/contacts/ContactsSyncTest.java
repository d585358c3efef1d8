/*
 * Follows ContactsManager's contact list through server changes, a home screen restart and a
 * logout. It checks both the contacts tab and the local pin that User.queryLocalContacts reads.
 * Changes are made behind the app's back through AppDriver's REST calls, under each user's own
 * session token. Every check polls, since the sync applies those changes asynchronously. Callbacks
 * come from into, which keeps the last list delivered, so the test can see whether one came. Order
 * matters: start is called after home is destroyed, and the logout callback is added before the
 * next user signs in.
 */
package co.welnevo.nelson.contacts;

import android.support.design.widget.TabLayout;
import android.view.View;

import co.welnevo.nelson.AppDriver;
import co.welnevo.nelson.R;
import co.welnevo.nelson.activity.LoginActivity;
import co.welnevo.nelson.activity.MainActivity;
import co.welnevo.nelson.model.User;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/**
 * The contacts sync that the home screen starts keeps my contacts current and pinned as
 * "localContacts": contacts made on the server arrive, a contact's new name shows, an ended contact
 * leaves, home opened again reads them again; logging out stops
 * it and empties the pin; a callback added then waits for the next user's first load, which
 * brings none of the last user's contacts.
 */
@RunWith(RobolectricTestRunner.class)
public class ContactsSyncTest {

    @Test
    public void contactsFollowTheServerAndLogout() throws Exception {
        String me = AppDriver.signIn(AppDriver.newFacebookId("sid")).getObjectId();
        JSONObject bea = AppDriver.createUser(AppDriver.newFacebookId("bea"));
        JSONObject dan = AppDriver.createUser(AppDriver.newFacebookId("dan"));
        AppDriver.friendRequest(bea, me, "accepted");
        // The id of dan's request is kept so deleting it later ends that contact.
        String danRequest = AppDriver.friendRequest(dan, me, "accepted");

        // The controller is kept so this home screen can be destroyed later.
        ActivityController<MainActivity> first = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity home = first.get();
        ((TabLayout) home.findViewById(R.id.tabs)).getTabAt(2).select();
        View list = home.findViewById(R.id.swipe_root);
        AppDriver.shows(list, AppDriver.fullName(bea));
        AppDriver.shows(list, AppDriver.fullName(dan));
        pinned(bea.getString("objectId"), dan.getString("objectId"));

        // Bea renames herself on her phone: my tab and the pinned copy follow while the app runs.
        AppDriver.parse("PUT", "users/" + bea.getString("objectId"), new JSONObject().put("fullName", "Beatrix"),
                bea.getString("sessionToken"));
        AppDriver.shows(list, "Beatrix");
        // Waits until exactly one pinned contact carries the new name.
        AppDriver.runUntil("Beatrix pinned", new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                return User.queryLocalContacts().whereEqualTo("fullName", "Beatrix").count() == 1;
            }
        });

        // Deleting the accepted request, as dan, ends the contact.
        AppDriver.parse("DELETE", "classes/FriendRequest/" + danRequest, null, dan.getString("sessionToken"));
        AppDriver.gone(list, AppDriver.fullName(dan));
        // Only bea remains pinned.
        pinned(bea.getString("objectId"));

        // Home closed and opened again (its onDestroy, then onCreate's start): a callback added
        // before the pinned contacts are read again waits for them.
        first.destroy();
        // start is called before the callback is added, so the callback waits for this fresh read.
        ContactsManager.getInstance().start();
        final AtomicReference<List<User>> reopened = new AtomicReference<>();
        ContactsManager.getInstance().addCallback(into(reopened));
        home = Robolectric.buildActivity(MainActivity.class).setup().get();
        AppDriver.runUntil("the contacts read again", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return reopened.get() != null;
            }
        });
        // Only bea is left after dan's contact ended.
        assertEquals(1, reopened.get().size());

        ((TabLayout) home.findViewById(R.id.tabs)).getTabAt(3).select();
        // Logout from the fourth tab must lead to the login screen and clear the current user.
        home.findViewById(R.id.logout_button).performClick();
        AppDriver.follow(LoginActivity.class);
        assertNull(User.currentUser());
        // Logout must empty the pin.
        pinned();
        final AtomicReference<List<User>> later = new AtomicReference<>();
        ContactsManager.getInstance().addCallback(into(later));
        // A callback added after logout gets nothing until contacts are loaded again.
        assertNull(later.get());

        JSONObject eve = AppDriver.createUser(AppDriver.newFacebookId("eve"));
        // A new user, sue, signs in with eve as her one accepted contact.
        AppDriver.friendRequest(eve, AppDriver.signIn(AppDriver.newFacebookId("sue")).getObjectId(), "accepted");
        MainActivity next = Robolectric.buildActivity(MainActivity.class).setup().get();
        AppDriver.runUntil("the next user's first load", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return later.get() != null;
            }
        });
        // The first load for the new user delivers an empty list, so none of the last user's
        // contacts reach the callback.
        assertEquals(0, later.get().size());
        ((TabLayout) next.findViewById(R.id.tabs)).getTabAt(2).select();
        AppDriver.shows(next.findViewById(R.id.swipe_root), AppDriver.fullName(eve));
        // bea, the last user's contact, must not appear on the new user's tab.
        assertNull(AppDriver.textView(next.findViewById(R.id.swipe_root), AppDriver.fullName(bea)));
        pinned(eve.getString("objectId"));
    }



    /** A callback that keeps the contacts it gets in result. */
    private static ContactsManager.ContactsCallback into(final AtomicReference<List<User>> result) {
        return new ContactsManager.ContactsCallback() {
            @Override
            public void onResult(List<User> contacts, Exception exception) {
                // Keeps only the latest list and ignores the exception.
                result.set(contacts);
            }
        };
    }

    /** Waits until the "localContacts" pin holds exactly the users ids. */
    private static void pinned(final String... ids) {
        AppDriver.runUntil(ids.length + " pinned", new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                List<String> found = new ArrayList<>();
                for (User user : User.queryLocalContacts().find()) {
                    found.add(user.getObjectId());
                }
                // The ids are distinct, so equal size plus containsAll means the pin holds exactly
                // these users; with no ids, the pin must be empty.
                return found.size() == ids.length && found.containsAll(java.util.Arrays.asList(ids));
            }
        });
    }
}
