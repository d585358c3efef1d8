/*
 * Displays the activity entries of a single chat in a single-column list. The list is fed by one
 * PostRepository subscription whose emissions reach an EventAdapter on the main thread. The chat
 * id comes from the chat_id extra written by start. onCreate calls timeEvent and onDestroy calls
 * track with the same event name, so the pair brackets the lifetime of the screen.
 */
package co.welnevo.nelson.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

import co.welnevo.nelson.R;
import co.welnevo.nelson.adapter.EventAdapter;
import co.welnevo.nelson.model.AppRepositories;
import co.welnevo.nelson.model.data.Comment;
import co.welnevo.nelson.model.repositories.PostRepository;

import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;

/**
 * Shows the activity feed of one chat, loaded from getChatActivity for the chat id.
 */
public class ChatEventsActivity extends BaseActivity {

    private RecyclerView recyclerView;
    private String chatId;
    private PostRepository postRepository;
    private EventAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Read before loadEvents runs, since the query uses it.
        chatId = getIntent().getStringExtra("chat_id");

        setContentView(R.layout.activity_recyclerview);

        setupToolbar().setTitle(R.string.activity);

        recyclerView = (RecyclerView) findViewById(R.id.recycler_view);

        adapter = new EventAdapter();

        recyclerView.setLayoutManager(new LinearLayoutManager(this));

        recyclerView.setAdapter(adapter);

        // The repository must be set before loadEvents, which is called right after.
        postRepository = AppRepositories.getInstance().getPostRepository();

        loadEvents();

        // The trace name must match the track call in onDestroy.
        analyticsTracker.timeEvent("activity_viewed");
    }

    private void loadEvents() {
        addSubscription(postRepository.getChatActivity(chatId)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(new Action1<Comment[]>() {
                @Override
                public void call(Comment[] comments) {
                    // Each emission is the whole activity list, so it replaces the adapter's items.
                    adapter.replaceAll(comments);
                }
            }, new Action1<Throwable>() {
                @Override
                public void call(Throwable throwable) {
                    handleError(throwable);
                }
            }));
    }

    @Override
    protected void onDestroy() {
        analyticsTracker.track("activity_viewed");
        super.onDestroy();
    }

    public static void start(Context context, String chatId) {
        Intent intent = new Intent(context, ChatEventsActivity.class);
        intent.putExtra("chat_id", chatId);
        context.startActivity(intent);
    }
}
