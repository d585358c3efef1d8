/*
 * Checks the home screen after sign-in. It shows four tabs, and the current ParseInstallation's
 * user pointer matches the signed-in user. The floating button starts AddGroupActivity on the
 * first page and AddContactActivity on page 2, and is hidden on page 3.
 */
package co.welnevo.nelson.activity;

import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.view.View;

import co.welnevo.nelson.AppDriver;
import co.welnevo.nelson.R;
import co.welnevo.nelson.model.User;

import com.parse.ParseInstallation;
import com.parse.ParseUser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

/**
 * Home: four tabs, the new-group and new-contact button by tab, and the installation linked to
 * the signed-in user.
 */
@RunWith(RobolectricTestRunner.class)
public class HomeTest {

    @Test
    public void homeShowsTabsAndTheButtonOpensByTab() {
        User user = AppDriver.signIn(AppDriver.newFacebookId("home"));
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Running 300 ms lets the startup work, including the installation's user link, finish
        // before it is read.
        AppDriver.run(300);
        assertEquals(4, ((TabLayout) home.findViewById(R.id.tabs)).getTabCount());
        assertEquals(user.getObjectId(),
                ((ParseUser) ParseInstallation.getCurrentInstallation().get("user")).getObjectId());

        ViewPager pages = (ViewPager) home.findViewById(R.id.container);
        View fab = home.findViewById(R.id.fab_new);
        // The pager starts at page 0, so this first click must open the new-group screen.
        fab.performClick();
        AppDriver.follow(AddGroupActivity.class);
        pages.setCurrentItem(2);
        fab.performClick();
        AppDriver.follow(AddContactActivity.class);
        pages.setCurrentItem(3);
        // On page 3 the button is GONE, not just disabled.
        assertEquals(View.GONE, fab.getVisibility());
    }
}
