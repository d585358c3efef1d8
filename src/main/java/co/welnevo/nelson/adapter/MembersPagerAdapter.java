/*
 * Two-page pager for one group: page 0 shows active members and page 1 shows pending members, each
 * a fragment created from groupId. Page titles are string resources read once in the constructor.
 * getItem and getPageTitle throw for any position other than 0 or 1, so getCount must return 2.
 */
package co.welnevo.nelson.adapter;

import android.support.v4.app.Fragment;

import co.welnevo.nelson.R;
import co.welnevo.nelson.fragment.BaseFragment;
import co.welnevo.nelson.fragment.MembersFragment;
import co.welnevo.nelson.fragment.PendingMembersFragment;

public class MembersPagerAdapter extends android.support.v4.app.FragmentPagerAdapter
{
  private final String groupId;
  private final String activeTitle;
  private final String pendingTitle;

  public MembersPagerAdapter(android.support.v7.app.AppCompatActivity activity, String groupId) {
    // FragmentPagerAdapter keeps created fragments in this manager and calls getItem only for a
    // position that has none yet.
    super(activity.getSupportFragmentManager());
    this.groupId = groupId;
    // Titles are resolved once from the activity, so getPageTitle needs no Context.
    activeTitle = activity.getString(R.string.active_members);
    pendingTitle = activity.getString(R.string.pending_members);
  }

  @Override
  public Fragment getItem(int position) {
    BaseFragment fragment;
    if (position == 0) {
      fragment = MembersFragment.newInstance(groupId);
    }
    else if (position == 1) {
      fragment = PendingMembersFragment.newInstance(groupId);
    }
    else {
      throw new UnsupportedOperationException("Position is not supported: "
          + position);
    }
    return fragment;
  }

  @Override
  public int getCount() {
    // Must match the positions handled in getItem and getPageTitle.
    return 2;
  }

  @Override
  public CharSequence getPageTitle(int position) {
    String title;
    if (position == 0) {
      title = activeTitle;
    }
    else if (position == 1) {
      title = pendingTitle;
    }
    else {
      throw new UnsupportedOperationException("Position is not supported: "
          + position);
    }
    return title;
  }
}
