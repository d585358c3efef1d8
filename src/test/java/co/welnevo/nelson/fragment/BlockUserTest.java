/*
 * Blocks contacts from the contacts tab and checks the result on the server. The test signs in,
 * makes Bea and Cal accepted friends, opens the home screen on its contacts tab and blocks Bea
 * through her row's popup and the confirmation. It then checks her row is gone, no toast appeared
 * and exactly one blocked FriendRequest from me to Bea is stored. The second part logs my session
 * out before confirming Cal's block, runs the looper until the LoadingDialog shows, destroys the
 * activity and checks the failure shows nothing. block is the shared step that reaches the
 * confirmation button.
 */
package co.welnevo.nelson.fragment;

import android.content.DialogInterface;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.PopupMenu;

import co.welnevo.nelson.AppDriver;
import co.welnevo.nelson.R;
import co.welnevo.nelson.activity.MainActivity;
import co.welnevo.nelson.dialog.LoadingDialog;
import co.welnevo.nelson.model.User;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.net.URLEncoder;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * Blocking a contact from its row menu in the contacts tab, after the confirmation, through
 * the cloud blockUser: the contact leaves the list and the block is stored for me; a block that
 * fails after I left the screen says nothing.
 */
@RunWith(RobolectricTestRunner.class)
public class BlockUserTest {

    @Test
    public void contactIsBlockedFromItsMenu() throws Exception {
        User me = AppDriver.signIn(AppDriver.newFacebookId("ben"));
        JSONObject bea = AppDriver.createUser(AppDriver.newFacebookId("bea"));
        AppDriver.friendRequest(bea, me.getObjectId(), "accepted");
        // Bea's full name is read back from the server with her own session token, since that name
        // is the text her contact row shows.
        final String beaName = AppDriver.parse("GET", "users/" + bea.getString("objectId"), null,
                bea.getString("sessionToken")).getString("fullName");
        JSONObject cal = AppDriver.createUser(AppDriver.newFacebookId("cal"));
        AppDriver.friendRequest(cal, me.getObjectId(), "accepted");

        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity home = controller.get();
        ((TabLayout) home.findViewById(R.id.tabs)).getTabAt(2).select();
        final View list = home.findViewById(R.id.swipe_root);
        AppDriver.runUntil("Bea as a contact", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return AppDriver.textView(list, beaName) != null;
            }
        });
        block(list, beaName).performClick();
        AppDriver.runUntil("Bea off the list, the progress closed", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Two things must both hold: Bea's row is gone, and the latest dialog, the
                // progress shown during the block, is closed.
                return AppDriver.textView(list, beaName) == null && !ShadowDialog.getLatestDialog().isShowing();
            }
        });
        // No toast at all is expected after a successful block.
        assertNull(ShadowToast.getTextOfLatestToast());

        // The where clause is a JSON object of field equality constraints, URL-encoded into the
        // query string.
        String where = URLEncoder.encode(new JSONObject().put("fromUserID", me.getObjectId())
                .put("status", "blocked").toString(), "UTF-8");
        JSONArray blocks = AppDriver.parse("GET", "classes/FriendRequest?where=" + where, null,
                me.getSessionToken()).getJSONArray("results");
        // Exactly one blocked request is stored, because Cal is not blocked yet at this point.
        assertEquals(1, blocks.length());
        assertEquals(bea.getString("objectId"), blocks.getJSONObject(0).getString("toUserID"));

        // A block that fails once I have left the screen (my session ended meanwhile) says nothing.
        AppDriver.shows(list, AppDriver.fullName(cal));
        View confirm = block(list, AppDriver.fullName(cal));
        // Logging out on the server ends my session token, so the block confirmed next fails.
        AppDriver.parse("POST", "logout", new JSONObject(), me.getSessionToken());
        confirm.performClick();
        // Looper tasks run one at a time until the LoadingDialog is the latest dialog, so the
        // request is in flight before the activity goes away.
        while (!(ShadowDialog.getLatestDialog() instanceof LoadingDialog)) {
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
        // The activity is torn down while the request is pending, so the failure arrives with no
        // screen.
        controller.pause().stop().destroy();
        AppDriver.runUntil("the failed block", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !ShadowDialog.getLatestDialog().isShowing();
            }
        });
        // The extra run gives any late toast time to be posted before the check.
        AppDriver.run(300);
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    /** Picks Block in the contact's row menu; returns the confirmation's Block button. */
    private static View block(View list, String name) {
        // findContainingItemView goes up from the name's text view to its item view in the
        // recycler.
        View row = ((android.support.v7.widget.RecyclerView) list.findViewById(R.id.recycler_view))
                .findContainingItemView(AppDriver.textView(list, name));
        row.findViewById(R.id.actions_menu).performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        // The popup's click listener is called directly with the block item, instead of tapping
        // the menu.
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(R.id.action_block));
        // The confirmation's positive button is returned unclicked so the caller can act before
        // confirming.
        return ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE);
    }
}
