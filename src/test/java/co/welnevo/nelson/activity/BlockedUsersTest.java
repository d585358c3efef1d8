/*
 * Blocks two newly created users through the `blockUser` cloud function with my session token,
 * then opens the blocked list from the settings tab. It waits until both names appear, and checks
 * that my own name is absent and that the progress and empty views are gone.
 */
package co.welnevo.nelson.activity;

import android.support.design.widget.TabLayout;
import android.view.View;

import co.welnevo.nelson.AppDriver;
import co.welnevo.nelson.R;
import co.welnevo.nelson.model.User;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/**
 * The blocked users screen (from the settings link) lists the people I blocked.
 */
@RunWith(RobolectricTestRunner.class)
public class BlockedUsersTest {

    @Test
    public void blockedPeopleAreListed() throws Exception {
        // The signed-in user's session token is what the block calls are made with, so the blocks
        // belong to this account.
        User me = AppDriver.signIn(AppDriver.newFacebookId("bo"));
        JSONObject bea = AppDriver.createUser(AppDriver.newFacebookId("bea"));
        JSONObject dan = AppDriver.createUser(AppDriver.newFacebookId("dan"));
        for (JSONObject other : new JSONObject[]{bea, dan}) {
            // Each call sends only the other user's object id; the blocker comes from the token.
            AppDriver.parse("POST", "functions/blockUser",
                    new JSONObject().put("userID", other.getString("objectId")), me.getSessionToken());
        }

        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((TabLayout) home.findViewById(R.id.tabs)).getTabAt(3).select();
        // The blocked button sits on the page of the fourth tab, which was selected just before.
        home.findViewById(R.id.blocked_button).performClick();
        BlockedUsersActivity blocked = AppDriver.follow(BlockedUsersActivity.class);
        final View list = blocked.findViewById(R.id.recycler_view);
        final String beaName = AppDriver.fullName(bea);
        final String danName = AppDriver.fullName(dan);
        // Rows may arrive after the screen opens, so the test polls until both full names are
        // found as text in the list.
        AppDriver.runUntil("the blocked people", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return AppDriver.textView(list, beaName) != null && AppDriver.textView(list, danName) != null;
            }
        });
        assertNull(AppDriver.textView(list, me.getFullName()));
        // With rows showing, neither the loading view nor the empty-state text may stay visible.
        assertEquals(View.GONE, blocked.findViewById(R.id.progress_view).getVisibility());
        assertEquals(View.GONE, blocked.findViewById(R.id.empty_view_text).getVisibility());
    }
}
