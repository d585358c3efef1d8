/*
 * Lists the topics of one chat in three adapter sections (joined, hidden and unjoined) and turns
 * row actions into repository requests. onCreate reads the chat id from the launching intent,
 * builds the sectioned adapter with the activity as its action listener, and then subscribes to
 * three repository streams, one per section. Each row action (open, delete, hide, unhide, join,
 * unjoin, mute, unmute) calls threadRepository with the chat id and the row's conversation id,
 * except open, which only starts the message screen. Results arrive on the main thread and
 * failures go to handleError.
 */
package co.welnevo.nelson.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;

import co.welnevo.nelson.R;
import co.welnevo.nelson.adapter.ThreadListAdapter;
import co.welnevo.nelson.message.MessageActivity;
import co.welnevo.nelson.model.AppRepositories;
import co.welnevo.nelson.model.data.Conversation;
import co.welnevo.nelson.model.repositories.FeedRepository;
import co.welnevo.nelson.model.repositories.PostRepository;

import java.util.List;

import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;

public class ChatTopicsActivity extends BaseActivity implements ThreadListAdapter.ThreadActionListener {
    private ThreadListAdapter topicsAdapter;
    private RecyclerView recyclerView;
    private Toolbar toolbar;
    /**
     * Read once in onCreate from the "chat_id" extra and reused for every repository request and
     * for both screens this one opens; it is null if the activity was started without that extra.
     */
    private String chatId;
    private View createThreadButton;
    private PostRepository chatRepository;
    private FeedRepository threadRepository;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The extra key must match the one written by start().
        chatId = getIntent().getStringExtra("chat_id");
        setContentView(R.layout.activity_chat_threads);
        toolbar = setupToolbar();
        toolbar.setTitle(R.string.topics);

        recyclerView = findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));

        // Titles and help texts are passed as pairs in section order (joined, hidden, then
        // unjoined), matching the three setters called in loadTopics(). The last argument routes
        // row actions back to this activity's on... methods.
        topicsAdapter = new ThreadListAdapter(getString(R.string.my_topics),
                getString(R.string.my_topics_help),
                getString(R.string.hidden_topics),
                getString(R.string.hidden_topics_help),
                getString(R.string.unjoined_topics),
                getString(R.string.unjoined_topics_help),
                this);
        recyclerView.setAdapter(topicsAdapter);
        createThreadButton = findViewById(R.id.create_thread_button);
        createThreadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Hands the current chat id to the thread-creation screen; nothing on this screen
                // is reloaded here when that screen returns.
                AddThreadActivity.start(ChatTopicsActivity.this, chatId);
            }
        });

        // Both repositories must be assigned before loadTopics(), which uses
        // threadRepository straight away.
        chatRepository = AppRepositories.getInstance().getPostRepository();
        threadRepository = AppRepositories.getInstance().getFeedRepository();
        loadTopics();

        // Paired with analyticsTracker.track in onDestroy, so the key strings must stay identical.
        analyticsTracker.timeEvent("all_threads_viewed");
    }

    @Override
    public void onOpenThread(Conversation item) {
        // Opens the messages of the tapped conversation, identified by both the chat id and the
        // conversation's own id.
        MessageActivity.start(this, chatId, item.getId());
    }

    @Override
    public void onDeleteThread(Conversation item) {
        // Success is ignored here. The sections change only through the three streams subscribed
        // in loadTopics().
        addSubscription(threadRepository.deleteThread(chatId, item.getId())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<Void>() {
                    @Override
                    public void call(Void result) {
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable e) {
                        handleError(e);
                    }
                }));
    }

    /**
     * This and every row action below follow the same pattern as onDeleteThread: the request is
     * registered through addSubscription and switched to the main thread before any callback, and
     * only a failure has a visible effect.
     */
    @Override
    public void onHideThread(Conversation item) {
        addSubscription(threadRepository.hideThread(chatId, item.getId())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<Void>() {
                    @Override
                    public void call(Void result) {
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable e) {
                        handleError(e);
                    }
                }));
    }

    @Override
    public void onUnhideThread(Conversation item) {
        addSubscription(threadRepository.unhideThread(chatId, item.getId())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<Void>() {
                    @Override
                    public void call(Void result) {
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable e) {
                        handleError(e);
                    }
                }));
    }

    @Override
    public void onJoinThread(Conversation item) {
        addSubscription(threadRepository.joinThread(chatId, item.getId())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<Void>() {
                    @Override
                    public void call(Void result) {
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable e) {
                        handleError(e);
                    }
                }));
    }

    @Override
    public void onUnjoinThread(Conversation item) {
        addSubscription(threadRepository.unjoinThread(chatId, item.getId())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<Void>() {
                    @Override
                    public void call(Void result) {
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable e) {
                        handleError(e);
                    }
                }));
    }

    @Override
    public void onMuteThread(Conversation item) {
        addSubscription(threadRepository.muteThread(chatId, item.getId(), null)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<Void>() {
                    @Override
                    public void call(Void result) {
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable e) {
                        handleError(e);
                    }
                }));
    }

    @Override
    public void onUnmuteThread(Conversation item) {
        addSubscription(threadRepository.unmuteThread(chatId, item.getId())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<Void>() {
                    @Override
                    public void call(Void result) {
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable e) {
                        handleError(e);
                    }
                }));
    }

    /**
     * Starts three independent subscriptions, one per section, and each fills its section whenever
     * its stream emits. They may deliver in any order, and a section stays unset until its own
     * stream emits. Because they are separate, an error in one stream goes to handleError and ends
     * only that stream, so the other two sections keep updating.
     */
    private void loadTopics() {
        addSubscription(threadRepository.getJoinedThreads(chatId)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<List<Conversation>>() {
                    @Override
                    public void call(List<Conversation> result) {
                        // Replaces the joined section. The observeOn above keeps this adapter
                        // change on the main thread, where RecyclerView adapters must be updated.
                        topicsAdapter.setJoinedItems(result);
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable e) {
                        handleError(e);
                    }
                }));
        addSubscription(threadRepository.getHiddenThreads(chatId)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<List<Conversation>>() {
                    @Override
                    public void call(List<Conversation> result) {
                        topicsAdapter.setHiddenItems(result);
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable e) {
                        handleError(e);
                    }
                }));
        addSubscription(threadRepository.getUnjoinedThreads(chatId)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<List<Conversation>>() {
                    @Override
                    public void call(List<Conversation> result) {
                        topicsAdapter.setUnjoinedItems(result);
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable e) {
                        handleError(e);
                    }
                }));
    }

    @Override
    protected void onDestroy() {
        // Closes the timing started in onCreate, so the recorded duration covers the whole time
        // this screen existed.
        analyticsTracker.track("all_threads_viewed");
        super.onDestroy();
    }

    /**
     * Launch helper that stores the chat id under the key onCreate reads; a null chatId is stored
     * as is, and every request then gets null.
     */
    public static void start(Context context, String chatId) {
        Intent intent = new Intent(context, ChatTopicsActivity.class);
        intent.putExtra("chat_id", chatId);
        context.startActivity(intent);
    }
}
