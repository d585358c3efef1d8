/*
 * Shows the members of one chat in tabs backed by a ViewPager, with a toolbar menu action that
 * opens the screen for adding members. The pager adapter gets the chat id from the chat_id extra,
 * and TabLayout takes its tabs from that adapter. A timed analytics event started in onCreate is
 * tracked under the same name in onDestroy.
 */
package co.welnevo.nelson.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import co.welnevo.nelson.R;
import co.welnevo.nelson.adapter.MembersPagerAdapter;

public class ChatMembersActivity extends DialogActivity implements Toolbar.OnMenuItemClickListener {

    private String chatId;
    private Toolbar toolbar;
    private MembersPagerAdapter pagerAdapter;
    private TabLayout tabLayout;
    private ViewPager viewPager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        chatId = getIntent().getStringExtra("chat_id");

        setContentView(R.layout.activity_chat_members);

        toolbar = setupToolbar();
        toolbar.setTitle(R.string.members);

        toolbar.inflateMenu(R.menu.menu_members);
        toolbar.setOnMenuItemClickListener(this);

        tabLayout = (TabLayout) findViewById(R.id.tabs);
        viewPager = (ViewPager) findViewById(R.id.view_pager);

        pagerAdapter = new MembersPagerAdapter(this, chatId);
        viewPager.setAdapter(pagerAdapter);
        tabLayout.setupWithViewPager(viewPager);

        analyticsTracker.timeEvent("group_members_viewed");
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_add:
                AddChatMembersActivity.start(this, chatId);
                return true;
        }
        // Menu items other than the add action are left unhandled by returning false.
        return false;
    }

    @Override
    protected void onDestroy() {
        analyticsTracker.track("group_members_viewed");
        super.onDestroy();
    }

    public static void start(Context context, String chatId) {
        Intent intent = new Intent(context, ChatMembersActivity.class);
        intent.putExtra("chat_id", chatId);
        // Passes is_dlg as false, while ChatOptionsActivity.start passes true.
        intent.putExtra("is_dlg", false);
        context.startActivity(intent);
    }
}
