/*
 * Calls onLoadMore after a scroll when loading is true, hasMore is false and the first visible
 * position is at or below visibleThreshold (5). The result is stored in both flags, and reset and
 * setLoading(true) restore the state that allows the next call.
 */
package co.welnevo.nelson.adapter;

import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

public abstract class EndlessScrollListener extends RecyclerView.OnScrollListener
{
  private int visibleThreshold = 5;
  private boolean hasMore = true;
  private boolean loading = false;

  private LinearLayoutManager layoutManager;

  public EndlessScrollListener(LinearLayoutManager layoutManager) {
    this.layoutManager = layoutManager;
  }

  @Override
  public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
    int firstVisible = layoutManager.findFirstVisibleItemPosition();
    if (loading && !hasMore && firstVisible <= visibleThreshold) {
      // Either result stops further calls: true sets hasMore, and false clears loading.
      loading = hasMore = onLoadMore();
    }
  }

  public void setLoading(boolean hasMore) {
    this.loading = hasMore;
    this.hasMore = false;
  }

  public abstract boolean onLoadMore();

  public void reset() {
    loading = true;
    hasMore = false;
  }

  public void setEnabled(boolean enabled) {
    this.loading = enabled;
  }
}
