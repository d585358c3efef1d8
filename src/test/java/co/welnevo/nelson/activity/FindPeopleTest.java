/*
 * Creates twelve users under a per-run tag, searches for that tag from the contacts tab and waits
 * for all twelve rows. Scrolling to the end must not change the count. Tapping the twelfth person
 * must show the invite-sent toast, and the server must then hold exactly one requested
 * `FriendRequest` from me to them.
 */
package co.welnevo.nelson.activity;

import android.support.design.widget.TabLayout;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;

import co.welnevo.nelson.AppDriver;
import co.welnevo.nelson.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.net.URLEncoder;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

/**
 * Finding people from the contacts tab's button: the search pages through the cloud
 * userSearch (page two is appended to page one), and tapping a person sends them a friend request
 * that they then have.
 */
@RunWith(RobolectricTestRunner.class)
public class FindPeopleTest {

    @Test
    public void searchPagesAndTapSendsRequest() throws Exception {
        String me = AppDriver.signIn(AppDriver.newFacebookId("finn")).getObjectId();
        // A base-36 timestamp after "zq" makes the tag unique per run, so only this run's users
        // match the search.
        String tag = "zq" + Long.toString(System.nanoTime(), 36);
        JSONObject[] people = new JSONObject[12];
        for (int i = 0; i < people.length; i++) {
            // Users are created with ids `tag-01` to `tag-12`, so one search term matches all of
            // them.
            people[i] = AppDriver.createUser(String.format("%s-%02d", tag, i + 1));
        }
        // Names are expected on screen as the tag with its first letter upper-cased, a space and
        // the two-digit number, for example "Zqabc 01".
        String prefix = Character.toUpperCase(tag.charAt(0)) + tag.substring(1) + " ";

        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((TabLayout) home.findViewById(R.id.tabs)).getTabAt(2).select();
        // On the contacts tab, selected just before, the new button opens the people search.
        home.findViewById(R.id.fab_new).performClick();
        AddContactActivity search = AppDriver.follow(AddContactActivity.class);
        ((EditText) search.findViewById(R.id.search)).setText(tag);
        final RecyclerView list = (RecyclerView) search.findViewById(R.id.result);
        AppDriver.runUntil("twelve people", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return list.getAdapter().getItemCount() == 12;
            }
        });
        assertNotNull(AppDriver.textView(list, prefix + "01"));
        // Scrolling to the last position reaches the end of the results; the count must still be
        // twelve afterwards, with no rows added or repeated.
        list.scrollToPosition(11);
        AppDriver.run(200);
        assertEquals(12, list.getAdapter().getItemCount());

        // The tap goes to the row containing the twelfth name, which is `people[11]`.
        list.findContainingItemView(AppDriver.textView(list, prefix + "12")).performClick();
        AppDriver.runUntil("the request sent", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The toast is the app's signal that the request went out, so the test waits for
                // it before querying.
                return search.getString(R.string.success_invite_sent).equals(ShadowToast.getTextOfLatestToast());
            }
        });
        JSONObject ann = people[11];
        String where = new JSONObject().put("toUserID", ann.getString("objectId"))
                .put("status", "requested").toString();
        // The query runs with the recipient's session token and filters on recipient and status
        // "requested".
        JSONArray incoming = AppDriver.parse("GET", "classes/FriendRequest?where="
                + URLEncoder.encode(where, "UTF-8"), null, ann.getString("sessionToken")).getJSONArray("results");
        assertEquals(1, incoming.length());
        // Exactly one such request exists, and it comes from the signed-in user.
        assertEquals(me, incoming.getJSONObject(0).getString("fromUserID"));
    }
}
