/*
 * Builds a group from another user's side, then checks it on three screens. Ann creates "Crew"
 * through a createGroup task, with me as a member and Dan's number as an invitee. Bob is my
 * accepted friend, and a fake phone book holds Dan and Eve. The members screen lists members on
 * page 0 and invitees on page 1. Picking Bob and Eve on the add screen must make Bob a member and
 * Eve an invitee invited by me, and the group's events screen must tell of the creation, the
 * addition and the invitation.
 */
package co.welnevo.nelson.activity;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;

import co.welnevo.nelson.AppDriver;
import co.welnevo.nelson.R;
import co.welnevo.nelson.model.User;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;
import java.util.concurrent.Callable;

/**
 * A group's members and its invitees (named from the phone book, with who
 * invited them); adding a contact and a phone-book pick makes one a member and the other an
 * invitee; the group's activity feed tells of both.
 */
@RunWith(RobolectricTestRunner.class)
public class MembersTest {

    @Test
    public void membersInviteesAddingAndActivity() throws Exception {
        final String me = AppDriver.signIn(AppDriver.newFacebookId("host")).getObjectId();
        String myName = User.currentUser().getFullName();
        JSONObject ann = AppDriver.createUser(AppDriver.newFacebookId("ann"));
        JSONObject bob = AppDriver.createUser(AppDriver.newFacebookId("bob"));
        // Names are read from the database, so the expected texts follow whatever names the
        // created users got.
        String annName = (String) AppDriver.value("v1/users/" + ann.getString("objectId") + "/fullName");
        String bobName = (String) AppDriver.value("v1/users/" + bob.getString("objectId") + "/fullName");
        // An accepted request makes Bob a contact of mine, which is how he can appear in the add
        // list.
        AppDriver.friendRequest(bob, me, "accepted");
        // Dan's number is the one passed to createGroup below, so he starts as an invitee; Eve's
        // is not, which leaves her to be picked.
        AppDriver.phonebook("Dan Phone", "+12015550101", "Eve Phone", "+12015550102");
        // The push key only reserves a chat id; the task is told to create the group under it.
        String chat = AppDriver.ref("v1/chats").push().getKey();
        AppDriver.task(ann.getString("objectId"), "createGroup", "chatID", chat, "groupName", "Crew",
                "threadNames", Collections.singletonMap("news", Collections.singletonMap("emoji", "A")),
                "members", Collections.singletonList(me), "numbers", Collections.singletonList("+12015550101"));

        // The home screen is opened only to pin contacts locally; the wait expects exactly one,
        // Bob, the only accepted friend.
        Robolectric.buildActivity(MainActivity.class).setup();
        AppDriver.runUntil("the contact pinned", new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                return User.queryLocalContacts().find().size() == 1;
            }
        });
        Intent start = new Intent(RuntimeEnvironment.getApplication(), ChatMembersActivity.class)
                .putExtra("chat_id", chat).putExtra("is_dlg", false);
        ChatMembersActivity members = Robolectric.buildActivity(ChatMembersActivity.class, start).setup().get();
        ViewPager pages = (ViewPager) members.findViewById(R.id.view_pager);
        AppDriver.shows(pages, myName, annName);
        pages.setCurrentItem(1);
        // Invitees are on page 1, each with the name of whoever invited them, here Ann.
        AppDriver.shows(pages, "Dan Phone", members.getString(R.string.invited_by_n, annName));

        members.onMenuItemClick(((Toolbar) members.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_add));
        final AddChatMembersActivity add = AppDriver.follow(AddChatMembersActivity.class);
        View contacts = add.findViewById(R.id.recycler_view);
        AppDriver.shows(contacts, bobName, "Eve Phone");
        // row climbs from the name to its whole list row, and the click goes to the row.
        AppDriver.row(AppDriver.textView(contacts, bobName)).performClick();
        AppDriver.row(AppDriver.textView(contacts, "Eve Phone")).performClick();
        add.onMenuItemClick(((Toolbar) add.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_save));
        // The add screen finishing is taken as the sign that the save has gone through.
        AppDriver.runUntil("the members added", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return add.isFinishing();
            }
        });
        // The members screen, still on page 1, must now also list Eve as invited by me.
        AppDriver.shows(pages, "Eve Phone", members.getString(R.string.invited_by_n, myName));
        pages.setCurrentItem(0);
        AppDriver.shows(pages, bobName);

        Intent activity = new Intent(RuntimeEnvironment.getApplication(), ChatEventsActivity.class)
                .putExtra("chat_id", chat);
        View events = Robolectric.buildActivity(ChatEventsActivity.class, activity).setup().get()
                .findViewById(R.id.recycler_view);
        // The invitation names Eve's number, since she is a phone-book entry and not a user.
        AppDriver.shows(events, annName + " created the group Crew", myName + " added " + bobName,
                myName + " invited +12015550102");
    }
}
