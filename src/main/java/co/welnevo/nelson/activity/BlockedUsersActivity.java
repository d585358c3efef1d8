/*
 * Shows the users the current account has blocked, in a single-column list that has an empty-state
 * view. onCreate sets up the toolbar, takes ProfileRepository and builds the list. It then starts
 * one load whose result is written into the adapter on the main thread, with the loading indicator
 * shown until either callback runs. The activity passes itself to BlockedUsersAdapter as its
 * listener.
 */
package co.welnevo.nelson.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.Toolbar;
import android.view.View;

import co.welnevo.nelson.R;
import co.welnevo.nelson.adapter.BlockedUsersAdapter;
import co.welnevo.nelson.model.AppRepositories;
import co.welnevo.nelson.model.FriendRequest;
import co.welnevo.nelson.model.Person;
import co.welnevo.nelson.model.repositories.ProfileRepository;
import co.welnevo.nelson.widget.EmptyRecyclerView;

import java.util.List;

import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;

public class BlockedUsersActivity extends BaseActivity
        implements BlockedUsersAdapter.OnBlockedUserListener {
    private EmptyRecyclerView recyclerView;
    private BlockedUsersAdapter adapter;
    private ProfileRepository profileRepository;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_blocked_users);

        Toolbar toolbar = setupToolbar();
        toolbar.setTitle(R.string.blocked_users);

        profileRepository = AppRepositories.getInstance().getProfileRepository();

        setupRecyclerView();

        loadBlockedUsers();
    }

    private void setupRecyclerView() {
        recyclerView = (EmptyRecyclerView) findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        View emptyView = findViewById(R.id.empty_view_text);
        recyclerView.setEmptyView(emptyView);

        // setupRecyclerView must run before loadBlockedUsers, because the load callback writes
        // into this adapter.
        adapter = new BlockedUsersAdapter(this);
        recyclerView.setAdapter(adapter);
    }

    private void loadBlockedUsers() {
        // The loading state is switched on before the request, and either callback switches it off
        // again.
        setLoading(true);

        profileRepository.getBlockedRequests().observeOn(AndroidSchedulers.mainThread())
        .subscribe(new Action1<List<FriendRequest>>() {
            @Override
            public void call(List<FriendRequest> requests) {
                setLoading(false);
                // Each row shows the person I blocked: the request's recipient.
                Person[] users = new Person[requests.size()];
                // The array is sized from the list, so the indices stay aligned: three requests
                // give three persons in the same order, and an empty list gives an empty array.
                for (int i = 0; i < users.length; i++) {
                    users[i] = requests.get(i).getToUser();
                }
                adapter.replaceAll(users);
            }
        }, new Action1<Throwable>() {
            @Override
            public void call(Throwable throwable) {
                setLoading(false);
                handleError(throwable);
            }
        });
    }

    /**
     * Takes no extras, and the list is loaded again on each launch.
     */
    public static void start(Context context) {
        context.startActivity(new Intent(context, BlockedUsersActivity.class));
    }
}
