package co.welnevo.nelson.adapter;

import android.support.v4.app.Fragment;

import co.welnevo.nelson.R;
import co.welnevo.nelson.fragment.BaseFragment;
import co.welnevo.nelson.fragment.MembersFragment;
import co.welnevo.nelson.fragment.PendingMembersFragment;

/**
 * Two fixed pages for one group: active members at position 0 and pending members at position 1.
 */
public class MembersPagerAdapter extends android.support.v4.app.u
{
  private final String groupId;
  private final String activeTitle;
  private final String pendingTitle;

  public MembersPagerAdapter(android.support.v7.app.c_2 activity, String groupId) {
    super(activity.e());
    this.groupId = groupId;
    // Titles are resolved once from the activity, so c(int) needs no Context.
    activeTitle = activity.getString(R.string.active_members);
    pendingTitle = activity.getString(R.string.pending_members);
  }

  @Override
  public Fragment a(int position) {
    BaseFragment fragment;
    // Any position other than 0 or 1 throws.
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
  public int b() {
    // Must match the positions handled in a(int) and c(int).
    return 2;
  }

  @Override
  public CharSequence c(int position) {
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
