/*
 * Drives the friend-request flow end to end. Two new users send requests to the signed-in user
 * through AppDriver, and the home screen's tab 3 button opens the requests list. The test then
 * accepts one request and declines the other with their row buttons. Each action is checked three
 * ways: the row leaves the list, a toast confirms it, and the outcome shows outside the screen.
 * The declined sender's FriendRequest records are gone on the server, and the accepted sender
 * appears on tab 2 of home.
 */
package co.welnevo.nelson.activity;

import android.support.design.widget.TabLayout;
import android.view.View;

import co.welnevo.nelson.AppDriver;
import co.welnevo.nelson.R;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.net.URLEncoder;

import static org.junit.Assert.assertEquals;

/**
 * The friend requests screen (from the settings link) lists the requests sent to me;
 * accepting one makes its sender my contact, declining one deletes it.
 */
@RunWith(RobolectricTestRunner.class)
public class FriendRequestsTest {

    @Test
    public void requestsAreListedAcceptedAndDeclined() throws Exception {
        String me = AppDriver.signIn(AppDriver.newFacebookId("fay")).getObjectId();
        JSONObject bea = AppDriver.createUser(AppDriver.newFacebookId("bea"));
        JSONObject dan = AppDriver.createUser(AppDriver.newFacebookId("dan"));
        // Both requests exist before MainActivity is built, so the list has them when it first
        // loads.
        AppDriver.friendRequest(bea, me, "requested");
        AppDriver.friendRequest(dan, me, "requested");

        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((TabLayout) home.findViewById(R.id.tabs)).getTabAt(3).select();
        // The requests button is clicked only after tab 3 is selected, on the same home activity
        // that is later switched to tab 2.
        home.findViewById(R.id.sent_requests_button).performClick();
        final SentFriendRequestsActivity requests = AppDriver.follow(SentFriendRequestsActivity.class);
        View list = requests.findViewById(R.id.items);
        String beaName = AppDriver.fullName(bea);
        String danName = AppDriver.fullName(dan);
        AppDriver.shows(list, beaName);
        AppDriver.shows(list, danName);

        // The toast is read right after each click, because the decline's toast replaces the
        // accept's toast as the latest one.
        AppDriver.row(list, beaName).findViewById(R.id.add_button).performClick();
        AppDriver.gone(list, beaName);
        assertEquals(requests.getString(R.string.request_accepted), ShadowToast.getTextOfLatestToast());
        AppDriver.row(list, danName).findViewById(R.id.decline_button).performClick();
        AppDriver.gone(list, danName);
        assertEquals(requests.getString(R.string.request_declined), ShadowToast.getTextOfLatestToast());
        // The where clause is JSON such as {"fromUserID":"<dan's objectId>"}, URL-encoded so that
        // its braces and quotes survive in the query string.
        String where = URLEncoder.encode(new JSONObject().put("fromUserID", dan.getString("objectId")).toString(), "UTF-8");
        // The query runs with dan's own session token, so zero results means his request is gone,
        // not just hidden from me.
        assertEquals(0, AppDriver.parse("GET", "classes/FriendRequest?where=" + where, null,
                dan.getString("sessionToken")).getJSONArray("results").length());

        ((TabLayout) home.findViewById(R.id.tabs)).getTabAt(2).select();
        // bea's name must show on the tab 2 page, which holds only if accepting made her one of my
        // contacts.
        AppDriver.shows(home.findViewById(R.id.swipe_root), beaName);
    }
}
