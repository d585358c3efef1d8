/*
 * Shows a poll's results for one message, identified by the chat, thread and message ids in the
 * intent. loadPollResults fetches the message, then combines it with the voters' profiles and the
 * chat's member ids into PollResults for the adapter. Once results arrive, bindMenuVisibility
 * compares the poll creator with the current profile to show the owner-only menu items. The menu
 * then either opens the expiration dialog or removes the poll and closes the screen.
 */
package co.welnevo.nelson.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.transition.Explode;
import android.transition.TransitionManager;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;

import co.welnevo.nelson.R;
import co.welnevo.nelson.adapter.PollDetailsAdapter;
import co.welnevo.nelson.dialog.PollExpirationDialog;
import co.welnevo.nelson.model.AppRepositories;
import co.welnevo.nelson.model.Person;
import co.welnevo.nelson.model.data.PollResults;
import co.welnevo.nelson.model.data.Snap;
import co.welnevo.nelson.model.repositories.ProfileRepository;
import co.welnevo.nelson.model.repositories.StatusRepository;
import co.welnevo.nelson.model.repositories.TopicRepository;

import java.util.List;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.functions.Func1;
import rx.functions.Func3;

public class PollDetailsActivity extends BaseActivity implements Toolbar.OnMenuItemClickListener {

    private RecyclerView recyclerView;
    private Toolbar toolbar;
    private MenuItem expirationItem;
    private MenuItem deleteItem;

    private String chatId;
    private String threadId;
    private String messageId;

    private PollDetailsAdapter resultsAdapter;
    private StatusRepository pollRepository;
    private TopicRepository messageRepository;
    private ProfileRepository userRepository;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        chatId = intent.getStringExtra("chat_id");
        threadId = intent.getStringExtra("thread_id");
        messageId = intent.getStringExtra("message_id");

        resultsAdapter = new PollDetailsAdapter();

        setContentView(R.layout.activity_recyclerview);

        recyclerView = (RecyclerView) findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(resultsAdapter);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.poll_results);
        // The subtitle is the thread id prefixed with '#'.
        toolbar.setSubtitle("#" + threadId);
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back_white_24dp);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        toolbar.inflateMenu(R.menu.menu_poll_details);
        toolbar.setOnMenuItemClickListener(this);

        // Both items are kept so bindMenuVisibility can toggle them; until then their visibility
        // comes from the menu resource.
        expirationItem = toolbar.getMenu().findItem(R.id.action_expiration);
        deleteItem = toolbar.getMenu().findItem(R.id.action_delete);

        messageRepository = AppRepositories.getInstance().getTopicRepository();
        pollRepository = AppRepositories.getInstance().getStatusRepository();
        userRepository = AppRepositories.getInstance().getProfileRepository();

        loadPollResults(chatId, threadId, messageId);
    }

    // Only the poll's owner may change its expiration or delete it
    private void bindMenuVisibility(final String ownerId) {
        userRepository.getCurrentProfile().observeOn(AndroidSchedulers.mainThread()).subscribe(new Action1() {
            @Override
            public void call(Object person) {
                onOwnerLoaded((Person) person);
            }

            private void onOwnerLoaded(Person person) {

                // Both items follow one flag: the owner sees both, anyone else sees neither.
                boolean isOwner = ownerId.equals(person.getObjectId());
                expirationItem.setVisible(isOwner);
                deleteItem.setVisible(isOwner);
            }
        }, new Action1() {
            @Override
            public void call(Object error) {
                onLoadError((Throwable) error);
            }

            private void onLoadError(Throwable throwable) {
                handleError(throwable);
            }
        });
    }

    private void loadPollResults(final String chatId, String threadId, final String messageId) {

        messageRepository.getMessage(chatId, threadId, messageId)
        .flatMap(new Func1() {
            @Override
            public Object call(Object snap) {
                return toResults((Snap) snap);
            }

            // combines the message with the voters' profiles and the number of followers
            private Observable<PollResults> toResults(final Snap snap) {
                // combineLatest emits only after all three sources have emitted, then again
                // whenever any one of them emits, so a later change to voters or members rebuilds
                // PollResults. If any source never emits, nothing reaches the adapter.
                return Observable.combineLatest(
                        Observable.just(snap),
                        userRepository.getProfilesByIds(snap.getPoll().getVoterIds()),
                        userRepository.getChatMemberIds(chatId),
                        new Func3<Snap, List<Person>, List<String>, PollResults>() {
                    @Override
                    public PollResults call(Snap message, List<Person> profiles, List<String> followerIds) {

                        // Only the member count is kept: for example, 12 member ids give a
                        // follower count of 12.
                        return new PollResults(message, profiles, followerIds.size());
                    }
                });
            }
        }).observeOn(AndroidSchedulers.mainThread()).subscribe(new Action1() {
            @Override
            public void call(Object pollResults) {
                onResultsLoaded((PollResults) pollResults);
            }

            private void onResultsLoaded(PollResults pollResults) {
                resultsAdapter.setPoll(pollResults);

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    TransitionManager.beginDelayedTransition(recyclerView, new Explode());
                }

                // Runs on every result emission, so the ownership check repeats whenever the
                // combination emits again.
                bindMenuVisibility(pollResults.getMessage().getPoll().getCreatorId());
            }
        }, new Action1() {
            @Override
            public void call(Object error) {
                onLoadError((Throwable) error);
            }

            private void onLoadError(Throwable throwable) {
                Log.d("tst","error: "+throwable.toString());
                handleError(throwable);
            }
        });
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        // Returns false only for unrecognised items, so the toolbar can pass them on.
        boolean handled = true;
        switch (item.getItemId()) {
            case R.id.action_expiration:
                // The dialog receives the same three ids that identify the poll message.
                PollExpirationDialog.showExpiration(getSupportFragmentManager(), chatId, threadId, messageId);
                break;
            case R.id.action_delete:
                // Deleting goes through removePoll. The screen closes on success, and errors are
                // passed to handleError.
                pollRepository.removePoll(chatId, threadId, messageId).subscribe(new Action1() {
                    @Override
                    public void call(Object aVoid) {
                        onDeleted((Void) aVoid);
                    }

                    private void onDeleted(Void aVoid) {
                        finish();
                    }
                }, new Action1() {
                    @Override
                    public void call(Object error) {
                        onDeleteError((Throwable) error);
                    }

                    private void onDeleteError(Throwable throwable) {
                        handleError(throwable);
                    }
                });
                break;
            default:
                handled = false;
        }
        return handled;
    }

    /**
     * Bundles the ids under the keys that onCreate reads back.
     */
    public static Intent createIntent(Context c, String chatId, String threadId, String messageId,
                                      String answerId) {
        Intent intent = new Intent(c, PollDetailsActivity.class);
        intent.putExtra("chat_id", chatId);
        intent.putExtra("thread_id", threadId);
        intent.putExtra("message_id", messageId);
        intent.putExtra("answer_id", answerId);
        return intent;
    }

    public static void start(Context c, String chatId, String threadId, String messageId,
                             String answerId) {
        c.startActivity(createIntent(c, chatId, threadId, messageId, answerId));
    }
}
