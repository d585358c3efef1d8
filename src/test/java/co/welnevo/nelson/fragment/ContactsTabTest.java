/*
 * Checks the contacts tab as requests arrive and are answered, refreshed and searched. The test
 * creates Bea and Dan with pending requests to me, opens the contacts tab and finds
 * ContactsFragment to reach its list and adapter. It accepts Bea, declines Dan, adds Eve's request
 * and pulls by calling the SwipeRefreshLayout listener directly, then searches by Eve's surname.
 * Finally it pulls again after logging out and destroying the activity. The adapter's first header
 * id is 1 while a request is listed and 'B' when only Bea, a contact, is left.
 */
package co.welnevo.nelson.fragment;

import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.View;

import co.welnevo.nelson.AppDriver;
import co.welnevo.nelson.R;
import co.welnevo.nelson.activity.MainActivity;
import co.welnevo.nelson.adapter.ContactsAdapter;
import co.welnevo.nelson.model.User;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/**
 * The contacts tab lists incoming requests first, then contacts under their initial; accepting
 * makes the sender a contact, declining drops the request, a pull reloads requests, and the search
 * narrows both lists; a pull that fails after I left the screen says nothing.
 */
@RunWith(RobolectricTestRunner.class)
public class ContactsTabTest {

    @Test
    public void requestsThenContactsWithAnswersRefreshAndSearch() throws Exception {
        String me = AppDriver.signIn(AppDriver.newFacebookId("cora")).getObjectId();
        JSONObject bea = AppDriver.createUser(AppDriver.newFacebookId("bea"));
        JSONObject dan = AppDriver.createUser(AppDriver.newFacebookId("dan"));
        AppDriver.friendRequest(bea, me, "requested");
        AppDriver.friendRequest(dan, me, "requested");

        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        final MainActivity home = controller.get();
        ((TabLayout) home.findViewById(R.id.tabs)).getTabAt(2).select();
        ContactsFragment tab = null;
        for (Fragment fragment : home.getSupportFragmentManager().getFragments()) {
            // The last ContactsFragment found is kept; tab stays null if there is none, and the
            // next line then fails.
            tab = fragment instanceof ContactsFragment ? (ContactsFragment) fragment : tab;
        }
        final RecyclerView list = (RecyclerView) tab.getView().findViewById(R.id.recycler_view);
        ContactsAdapter adapter = (ContactsAdapter) list.getAdapter();
        String beaName = AppDriver.fullName(bea);
        String danName = AppDriver.fullName(dan);
        AppDriver.shows(list, beaName);
        AppDriver.shows(list, danName);
        // With requests listed, the first header id is 1.
        assertEquals(1, adapter.getHeaderId(0));

        AppDriver.row(list, beaName).findViewById(R.id.add_button).performClick();
        AppDriver.runUntil("Bea as a contact", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Accepted means the row swapped its add button for the actions menu and the
                // request_accepted toast appeared.
                return AppDriver.row(list, beaName).findViewById(R.id.actions_menu).getVisibility() == View.VISIBLE
                        && home.getString(R.string.request_accepted).equals(ShadowToast.getTextOfLatestToast());
            }
        });
        AppDriver.row(list, danName).findViewById(R.id.decline_button).performClick();
        AppDriver.gone(list, danName);
        // One item is left: Bea as a contact. The char 'B' widens to its code to compare with the
        // long header id.
        assertEquals(1, adapter.getItemCount());
        assertEquals('B', adapter.getHeaderId(0));

        JSONObject eve = AppDriver.createUser(AppDriver.newFacebookId("eve"));
        AppDriver.friendRequest(eve, me, "requested");
        // SwipeRefreshLayout keeps its listener in the private field mListener; reading it by
        // reflection and calling onRefresh runs a pull without a swipe gesture.
        Field pull = SwipeRefreshLayout.class.getDeclaredField("mListener");
        pull.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) pull.get(tab.getView().findViewById(R.id.swipe_root))).onRefresh();
        String eveName = AppDriver.fullName(eve);
        AppDriver.shows(list, eveName);
        // Eve's row still has its add button, so she came in as a request.
        assertEquals(View.VISIBLE, AppDriver.row(list, eveName).findViewById(R.id.add_button).getVisibility());
        assertEquals(1, adapter.getHeaderId(0));

        SearchView search = (SearchView) ((Toolbar) home.findViewById(R.id.toolbar)).getMenu()
                .findItem(R.id.action_search).getActionView();
        // The query is the name from its first space on, upper-cased, leading space included, so
        // matching must ignore case and find text inside the name.
        search.setQuery(eveName.substring(eveName.indexOf(' ')).toUpperCase(), false);
        AppDriver.gone(list, beaName);
        // Only Eve's row remains, so Bea does not match the query.
        assertEquals(1, adapter.getItemCount());
        search.setQuery("", false);
        AppDriver.shows(list, beaName);
        // Dan stays absent after the query is cleared, because the decline removed him, not the
        // filter.
        assertNull(AppDriver.textView(list, danName));

        // A pull whose requests fail (my session ended) after I left the screen says nothing.
        AppDriver.parse("POST", "logout", new JSONObject(), User.currentUser().getSessionToken());
        // Toasts are cleared so only a toast from the failing pull would be seen.
        ShadowToast.reset();
        ((SwipeRefreshLayout.OnRefreshListener) pull.get(tab.getView().findViewById(R.id.swipe_root))).onRefresh();
        // The pull is still in flight when the activity is destroyed; the 1000 ms run lets its
        // failure land.
        controller.pause().stop().destroy();
        AppDriver.run(1000);
        assertNull(ShadowToast.getTextOfLatestToast());
    }
}
