/*
 * Hosts the app's main screen: a four-tab pager of inbox, groups, contacts and settings fragments
 * with a shared floating action button. onCreate resets the session counter, starts the contacts
 * manager and links the current user to the Parse installation. It then wires the pager to the tab
 * strip and the button, and plays a reveal when launched with the "anim" extra. Page changes
 * update the title and hide the button on the settings tab, and the tab index also decides what a
 * button tap opens. onResume and onPause bracket the session counter and clear notifications,
 * while logout tears down caches and the Parse and Firebase sessions, then returns to login in a
 * fresh task.
 */
package co.welnevo.nelson.activity;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewAnimationUtils;

import co.welnevo.nelson.R;
import co.welnevo.nelson.contacts.ContactsManager;
import co.welnevo.nelson.fragment.ContactsFragment;
import co.welnevo.nelson.fragment.GroupsFragment;
import co.welnevo.nelson.fragment.InboxFragment;
import co.welnevo.nelson.fragment.SettingsFragment;
import co.welnevo.nelson.model.AppRepositories;
import co.welnevo.nelson.model.User;
import co.welnevo.nelson.service.FileUploadService;
import co.welnevo.nelson.util2.FfmpegPrefs;
import co.welnevo.nelson.util2.SessionCounter;
import co.welnevo.nelson.util2.UnsentMessageStore;
import co.welnevo.nelson.widget.CustomViewPager;

import com.google.firebase.auth.FirebaseAuth;
import com.parse.ParseException;
import com.parse.ParseInstallation;
import com.parse.ParseUser;
import com.parse.SaveCallback;

/**
 * Implements the settings fragment's listener so that fragment can trigger logout through this
 * activity.
 */
public class MainActivity extends BaseActivity implements SettingsFragment.SettingsFragmentListener {
    private static final String TAG = MainActivity.class.getSimpleName();

    private CustomViewPager viewPager;

    private FloatingActionButton fab;

    private TabPagerAdapter pagerAdapter;
    private FfmpegPrefs ffmpegPrefs;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Reset here, before onResume calls SessionCounter.start, so counting begins again each
        // time this screen is created.
        SessionCounter.reset();
        setContentView(R.layout.activity_main);
        ffmpegPrefs=new FfmpegPrefs(this);
        // Paired with unsubscribe in onDestroy and with stop in logout.
        startContactsManager();
        registerInstallation();

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(R.drawable.ic_octo_24dp);

        pagerAdapter = new TabPagerAdapter(getSupportFragmentManager());

        viewPager = (CustomViewPager) findViewById(R.id.container);
        viewPager.setPagingEnabled(false);
        viewPager.setAdapter(pagerAdapter);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                CharSequence title = pagerAdapter.getPageTitle(position);
                setTitle(title);
                updateFabVisibility(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        TabLayout tabLayout = (TabLayout) findViewById(R.id.tabs);
        // setupWithViewPager takes the tab labels from the adapter's getPageTitle, so tab labels
        // and the toolbar title set in onPageSelected come from one source.
        tabLayout.setupWithViewPager(viewPager);

        fab = (FloatingActionButton) findViewById(R.id.fab_new);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onFabClick();
            }
        });

        // startWithAnimation sets this extra; without it the default false skips the overlay
        // entirely.
        if (getIntent().getBooleanExtra("anim", false)) {
            showCircularReveal();
        }


        FileUploadService.startCacheCheck(this);
    }

    @SuppressLint("NewApi")
    private void showCircularReveal() {
        // Circular reveal animators need API 21, so on older devices neither the overlay nor the
        // transition override is touched.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Zero enter and exit animations, so the window transition does not play on top of the
            // reveal.
            overridePendingTransition(0, 0);
            final View overlay = findViewById(R.id.overlay);
            overlay.setVisibility(View.VISIBLE);
            // Deferred with post so the overlay is attached and laid out before the animator is
            // built; createCircularReveal throws on a detached view.
            overlay.post(new Runnable() {
                @Override
                public void run() {
                    // get the center for the clipping circle
                    DisplayMetrics displaymetrics = new DisplayMetrics();
                    MainActivity.this.getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);

                    // Centred on the bottom-right corner, the circle shrinks from half the screen
                    // height to zero. On a 1080x1920 display it starts at radius 960 around (1080,
                    // 1920), so the visible part of the overlay is a quarter disc at that corner
                    // that shrinks away.
                    Animator anim = ViewAnimationUtils.createCircularReveal(overlay,
                            displaymetrics.widthPixels,
                            displaymetrics.heightPixels,
                            displaymetrics.heightPixels/2,
                            0);

                    anim.setDuration(800);

                    // make the view invisible when the animation is done
                    anim.addListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            // GONE after the animation so the overlay no longer covers the pager
                            // and takes no layout space.
                            overlay.setVisibility(View.GONE);
                        }
                    });

                    anim.start();
                }
            });
        }
    }

    private void registerInstallation() {

        // With no logged-in user nothing is written, and the installation keeps no user link.
        if (User.currentUser() != null) {
            // Links this device's installation to the user under the "user" key, the same key
            // logout removes.
            ParseInstallation.getCurrentInstallation().put("user", User.currentUser());

            Log.d(TAG, "Add installation: " + User.currentUser());
            ParseInstallation.getCurrentInstallation().saveInBackground(new SaveCallback() {
                @Override
                public void done(ParseException e) {
                    // Both outcomes are logged: e is null on success, and a failed save is not
                    // retried.
                    Log.d(TAG, "Installation saved: " + e);
                }
            });
        }
    }

    private void startContactsManager() {
        ContactsManager.getInstance().start();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Only unsubscribes the contacts manager here; stopping it happens in logout.
        ContactsManager.getInstance().unsubscribe();
        // Flushes the analytics tracker inherited from BaseActivity as the screen is destroyed.
        analyticsTracker.flush();
    }

    private void onFabClick() {
        // Indexes follow TabPagerAdapter.getItem: 2 is contacts, while 0 and 1 (inbox and groups)
        // both open group creation. At 3 (settings) nothing happens, and updateFabVisibility hides
        // the button there.
        if (viewPager.getCurrentItem() == 2) {
            openAddContact();
        } else if (viewPager.getCurrentItem() == 1 || viewPager.getCurrentItem() == 0) {
            openAddGroup();
        }
    }

    private void openAddGroup() {
        AddGroupActivity.start(this);
    }

    private void openAddContact() {
        // Started for a result with request code 1.
        startActivityForResult(new Intent(this, AddContactActivity.class), 1);
    }

    private void updateFabVisibility(int position) {
        // Hidden only on index 3, the settings tab; every other tab shows the button.
        int visibility = position == 3 ? View.GONE : View.VISIBLE;
        fab.setVisibility(visibility);
    }

    @Override
    public void logout() {
        // Caches and the contacts manager are shut down first, then the installation's user link,
        // the Parse and Firebase sessions and the unsent message store are cleared, and only then
        // does login open.
        AppRepositories.getInstance().clearCaches();
        ContactsManager.getInstance().stop();

        // The user link is removed and saved without waiting for the result, so logOut proceeds
        // immediately.
        ParseInstallation.getCurrentInstallation().remove("user");
        ParseInstallation.getCurrentInstallation().saveInBackground();
        ParseUser.logOut();
        FirebaseAuth.getInstance().signOut();
        UnsentMessageStore.getInstance(this).clear();
        goToLogin();
    }

    private void goToLogin() {
        Intent intent = new Intent(this, LoginActivity.class);
        // NEW_TASK with CLEAR_TASK drops this activity and the rest of the task, so Back from
        // login cannot return here.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
    }


    @Override
    protected void onResume() {
        super.onResume();
        SessionCounter.start();
        // cancelAll removes this app's notifications each time the screen comes to the foreground,
        // and again on pause.
        clearNotifications();
    }

    private void clearNotifications() {
        NotificationManager nm = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        nm.cancelAll();
    }


    @Override
    protected void onPause() {
        super.onPause();
        SessionCounter.stop();
        clearNotifications();
    }

    /**
     * Maps fixed indexes 0 to 3 to inbox, groups, contacts and settings; onFabClick and
     * updateFabVisibility depend on this order. FragmentPagerAdapter keeps the fragments it
     * creates, so getItem is not called again for an index while its fragment is held.
     */
    public class TabPagerAdapter extends FragmentPagerAdapter {

        public TabPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            if (position == 0) {
                return new InboxFragment();
            } else if (position == 1) {
                return new GroupsFragment();
            } else if (position == 2) {
                return new ContactsFragment();
            } else if (position == 3) {
                return new SettingsFragment();
            } else {
                // getCount returns 4, so the pager asks only for indexes 0 to 3; this throw guards
                // against a count that grows without a matching branch.
                throw new RuntimeException("There is no fragment for position: " + position);
            }
        }

        @Override
        public int getCount() {
            return 4;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Any index outside 0 to 3 falls through the switch and yields null.
            String title = null;
            switch (position) {
                case 0:
                    title = getString(R.string.tab_inbox);
                    break;
                case 1:
                    title = getString(R.string.tab_groups);
                    break;
                case 2:
                    title = getString(R.string.tab_contacts);
                    break;
                case 3:
                    title = getString(R.string.tab_settings);
                    break;
            }
            return title;
        }
    }

    public static Intent createIntent(Context context) {
        Intent intent = new Intent(context, MainActivity.class);
        // Opens the main screen as the root of a new task, clearing whatever was below it.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        return intent;
    }

    public static void start(Context context) {
        Intent intent = createIntent(context);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);

        context.startActivity(intent);
    }

    public static void startWithAnimation(Activity activity) {
        Intent intent = createIntent(activity);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        // NO_ANIMATION suppresses the default window transition, and the "anim" extra makes
        // onCreate play the circular reveal in its place.
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        intent.putExtra("anim", true);
        activity.startActivity(intent);
    }
}
