/*
 * Runs a three-page swipeable tutorial and then hands off to the login screen. onCreate wires the
 * skip and continue buttons, attaches TutorialPagerAdapter to the ViewPager and links the circle
 * indicator to that pager. Page changes go through pageChangeListener to updateSkipVisibility,
 * which hides skip on the last page. Both skip and continue on the last page end in openLogin,
 * which clears the task before starting login.
 */
package co.welnevo.nelson.tutorial;

import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;

import co.welnevo.nelson.R;
import co.welnevo.nelson.activity.LoginActivity;

import com.viewpagerindicator.CirclePageIndicator;

public class TutorialActivity extends AppCompatActivity {

    private ViewPager pager;
    private Button skipButton;
    private Button continueButton;
    private TutorialPagerAdapter adapter;
    private CirclePageIndicator indicator;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tutorial);

        skipButton = (Button) findViewById(R.id.button_skip);
        skipButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                skip();
            }
        });
        // Underline button text
        skipButton.setPaintFlags(skipButton.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);

        continueButton = (Button) findViewById(R.id.button_continue);
        continueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showNext();
            }
        });

        // The pager gets its adapter before the indicator is attached, so the indicator reads the
        // pages from an already populated pager.
        adapter = new TutorialPagerAdapter(getSupportFragmentManager());
        pager = (ViewPager) findViewById(R.id.pager);
        pager.setAdapter(adapter);
        pager.addOnPageChangeListener(pageChangeListener);
        indicator = (CirclePageIndicator) findViewById(R.id.indicator);
        indicator.setViewPager(pager);

        // ViewPager calls onPageSelected only when the page changes, not for the first page it
        // shows, so page 0 is set up here by hand.
        updateSkipVisibility(0);
    }

    private void showNext() {
        // adapter.getCount() returns 3, so the last index is 2. Pressing continue on page 2 opens login
        // instead of paging further.
        if (pager.getCurrentItem() < adapter.getCount() - 1) {
            pager.setCurrentItem(pager.getCurrentItem() + 1, true);
        } else {
            openLogin();
        }
    }

    private void openLogin() {
        Intent intent = new Intent(this, LoginActivity.class);
        // NEW_TASK with CLEAR_TASK removes every activity in the current task, so pressing back
        // from login cannot return here. finish() then ends this activity as well.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }

    private void skip() {
        openLogin();
    }

    /**
     * Skip stays visible on every page except the last one, where continue already leads to login.
     * With 3 pages, positions 0 and 1 show it and position 2 hides it. INVISIBLE keeps the
     * button's space in the layout.
     */
    private void updateSkipVisibility(int position) {
        if (position < adapter.getCount() - 1) {
            skipButton.setVisibility(View.VISIBLE);
        } else {
            skipButton.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * This field initializer runs when the activity is constructed, before onCreate, so the
     * listener already exists when it is registered with the pager.
     */
    private ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        @Override
        public void onPageSelected(int position) {
            updateSkipVisibility(position);
        }

        @Override
        public void onPageScrollStateChanged(int state) {

        }
    };

    /**
     * FragmentPagerAdapter keeps each fragment it has created in the FragmentManager and calls
     * getItem only for a position that has no fragment yet.
     */
    private class TutorialPagerAdapter extends FragmentPagerAdapter {

        public TutorialPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // Any position outside 0–2 returns null, so the branches here must stay in line with
            // the count in getCount().
            if (position == 0) {
                return WelcomeFragment.newInstance(R.drawable.img_tutorial_1, R.string.tutorial_title_1, R.string.tutorial_text_1);
            } else if (position == 1) {
                return WelcomeFragment.newInstance(R.drawable.img_tutorial_2, R.string.tutorial_title_2, R.string.tutorial_text_2);
            } else if (position == 2) {
                return WelcomeFragment.newInstance(R.drawable.img_tutorial_3, R.string.tutorial_title_3, R.string.tutorial_text_3);
            }
            return null;
        }

        @Override
        public int getCount() {
            // Page count. It must equal the number of positions handled in getItem().
            return 3;
        }

    }

    /**
     * Opens the tutorial from any Context. NEW_TASK allows a non-activity context to start it, and
     * CLEAR_TASK removes whatever the task held before.
     */
    public static void start(Context context) {
        Intent starter = new Intent(context, TutorialActivity.class);
        starter.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        starter.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        context.startActivity(starter);
    }

}
