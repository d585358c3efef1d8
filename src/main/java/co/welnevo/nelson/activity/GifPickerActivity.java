/*
 * Shows trending GIFs and a searchable GIF grid, and sends the GIF the user taps into a chat
 * thread. onCreate reads the chat and thread ids, sets up two staggered two-column grids with
 * separate adapters, and swaps between a trending panel and a search panel as the toolbar search
 * view opens and closes. loadGifs fills the trending grid and then runs a search for each query
 * from the search view, showing the results in the second grid. A tap in either grid wraps the
 * GIF's URL and size in a MediaAttachment, sends it to the thread, and closes the picker once the
 * send succeeds.
 */
package co.welnevo.nelson.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import co.welnevo.nelson.R;
import co.welnevo.nelson.adapter.GalleryAdapter;
import co.welnevo.nelson.model.AppRepositories;
import co.welnevo.nelson.model.Gif;
import co.welnevo.nelson.model.data.Snap;
import co.welnevo.nelson.model.attachment.MediaAttachment;
import co.welnevo.nelson.model.repositories.NearbyRepository;
import co.welnevo.nelson.model.repositories.TopicRepository;
import co.welnevo.nelson.util.RxSearch;
import co.welnevo.nelson.widget.EmptyRecyclerView;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.functions.Func1;

public class GifPickerActivity extends BaseActivity implements GalleryAdapter.GalleryListener {
    /**
     * Supplies both the trending list and the search results.
     */
    private NearbyRepository gifRepository;
    /**
     * Used here only to send the picked GIF into the thread.
     */
    private TopicRepository gifSearchRepository;

    private GalleryAdapter gifAdapter;
    private GalleryAdapter searchAdapter;
    private EmptyRecyclerView gifList;
    private View gifPanel;
    private EmptyRecyclerView searchList;
    private View searchPanel;
    private String chatId;
    private SearchView searchView;
    private String threadId;
    private TextView emptyText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        gifRepository = AppRepositories.getInstance().getGiphyRepository();
        gifSearchRepository = AppRepositories.getInstance().getTopicRepository();
        Intent intent = getIntent();
        chatId = intent.getStringExtra("chat_id");
        threadId = intent.getStringExtra("thread_id");
        // Two adapters, so a search never replaces the trending items; both report taps to this
        // activity.
        gifAdapter = new GalleryAdapter(this);
        searchAdapter = new GalleryAdapter(this);

        setContentView(R.layout.activity_gif_picker);
        gifList = findViewById(R.id.recycler_view);
        View emptyView = findViewById(R.id.empty_view_text);
        gifList.setEmptyView(emptyView);

        // Its text follows the state: a prompt when the search panel opens, then a not-found
        // message naming the query once a search starts.
        emptyText = findViewById(R.id.search_empty_view_text);
        searchList = findViewById(R.id.search_view);
        searchList.setEmptyView(emptyText);

        // Each grid needs its own layout manager, because a LayoutManager can be attached to only
        // one RecyclerView at a time. Moving items between spans lets the grid rebalance its
        // columns when GIF heights differ and leave gaps.
        StaggeredGridLayoutManager layoutManager = new StaggeredGridLayoutManager(2,
                StaggeredGridLayoutManager.VERTICAL);
        StaggeredGridLayoutManager searchLayoutManager = new StaggeredGridLayoutManager(2,
                StaggeredGridLayoutManager.VERTICAL);
        layoutManager.setGapStrategy(StaggeredGridLayoutManager.GAP_HANDLING_MOVE_ITEMS_BETWEEN_SPANS);
        searchLayoutManager.setGapStrategy(StaggeredGridLayoutManager.GAP_HANDLING_MOVE_ITEMS_BETWEEN_SPANS);

        gifList.setLayoutManager(layoutManager);
        searchList.setLayoutManager(searchLayoutManager);
        gifList.setAdapter(gifAdapter);
        searchList.setAdapter(searchAdapter);

        gifPanel = findViewById(R.id.gif_panel);
        searchPanel = findViewById(R.id.gif_search_panel);
        Toolbar toolbar = setupToolbar();
        toolbar.inflateMenu(R.menu.search_menu);
        MenuItem searchItem = toolbar.getMenu().findItem(R.id.action_search);
        searchView = (SearchView) searchItem.getActionView();
        // Both the search click and the menu expand listener show the search panel; collapsing the
        // action view is the only path back to the trending panel.
        searchView.setOnSearchClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showSearchPanel(true);
            }
        });
        MenuItemCompat.setOnActionExpandListener(searchItem, new MenuItemCompat.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {
                showSearchPanel(false);
                return true;
            }

            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {
                showSearchPanel(true);
                return true;
            }
        });

        // Must run after searchView is assigned, because loadGifs hands it to RxSearch.
        loadGifs();
    }

    private void loadGifs() {
        setLoading(true);
        // Asks for 20 trending GIFs once; the loading indicator is cleared when they arrive, and
        // they fill the trending grid.
        addSubscription(gifRepository.getTrending(20)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<Gif[]>() {
                    @Override
                    public void call(Gif[] gifs) {
                        setLoading(false);
                        gifAdapter.setItems(gifs);
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable e) {
                        handleError(e);
                    }
                }));
        // Each query from the search view starts its own request. flatMap merges the results of
        // all started requests into one stream, and each emitted array replaces the search grid's
        // items.
        addSubscription(RxSearch.searchQueries(searchView)
                .flatMap(new Func1<String, Observable<Gif[]>>() {
                    @Override
                    public Observable<Gif[]> call(String query) {
                        setLoading(true);
                        // Set before the request starts, so the not-found text always names the
                        // latest query.
                        emptyText.setText(getString(R.string.no_gifs_found_for_s, query));
                        // A failed search is reported and ends only itself, so later queries
                        // still run.
                        return gifRepository.search(query, 20, 0).toObservable()
                                .observeOn(AndroidSchedulers.mainThread())
                                .onErrorResumeNext(new Func1<Throwable, Observable<Gif[]>>() {
                                    @Override
                                    public Observable<Gif[]> call(Throwable e) {
                                        setLoading(false);
                                        handleError(e);
                                        return Observable.empty();
                                    }
                                });
                    }
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<Gif[]>() {
                    @Override
                    public void call(Gif[] gifs) {
                        setLoading(false);
                        showSearchResults(gifs);
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable e) {
                        handleError(e);
                    }
                }));
    }

    private void showSearchPanel(boolean visible) {
        if (visible) {
            gifPanel.setVisibility(View.GONE);
            searchPanel.setVisibility(View.VISIBLE);
            emptyText.setText(R.string.enter_query);
        } else {
            searchPanel.setVisibility(View.GONE);
            gifPanel.setVisibility(View.VISIBLE);
        }
    }

    private void showSearchResults(Gif[] gifs) {
        searchAdapter.setItems(gifs);
    }

    @Override
    public void onItemClick(Gif gif) {
        MediaAttachment gifMedia = new MediaAttachment(gif.getUrl(), gif.getWidth(), gif.getHeight());
        gifSearchRepository.sendAttachmentToThread(chatId, threadId, gifMedia)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<Snap>() {
                    @Override
                    public void call(Snap result) {
                        // The picker closes only after the send succeeds; on failure it stays open
                        // and the error is passed to handleError.
                        finish();
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable e) {
                        handleError(e);
                    }
                });
    }

    /**
     * Stores both ids under the keys onCreate reads.
     */
    public static void start(Context context, String chatId, String threadId) {
        Intent intent = new Intent(context, GifPickerActivity.class);
        intent.putExtra("chat_id", chatId);
        intent.putExtra("thread_id", threadId);
        context.startActivity(intent);
    }
}
