/*
 * Shows a list of friend requests fetched with FriendRequest.queryIncomingRequests and lets the
 * user accept or decline each one. onCreate sets up the toolbar and views, then starts the
 * background query. Its callback either installs a BlockedUsersAdapter2, whose listener sends row
 * actions to acceptRequest and declineRequest, or shows the empty view. Each action runs a
 * background Parse save or delete and removes the row from the adapter only when that call
 * succeeds. The load and every action share one progress bar, which is shown before each
 * background call and hidden in its callback.
 */
package co.welnevo.nelson.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import co.welnevo.nelson.R;
import co.welnevo.nelson.adapter.BlockedUsersAdapter2;
import co.welnevo.nelson.model.FriendRequest;
import co.welnevo.nelson.util2.FfmpegPrefs;
import co.welnevo.nelson.util2.SessionCounter;

import com.parse.DeleteCallback;
import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.SaveCallback;

import java.util.List;

public class SentFriendRequestsActivity extends AppCompatActivity {

    private static final String TAG = SentFriendRequestsActivity.class.getSimpleName();

    private FfmpegPrefs ffmpegPrefs;
    private ProgressBar progressBar;
    private TextView emptyView;
    private RecyclerView requestList;
    private BlockedUsersAdapter2 adapter;

    /**
     * Starts the screen with no extras. The list comes from the query, not from the intent.
     */
    public static void launch(final Context context) {
        Intent intent = new Intent(context, SentFriendRequestsActivity.class);
        context.startActivity(intent);
    }

    /**
     * The toolbar's up arrow arrives as android.R.id.home and just finishes the activity. Any
     * other item falls through to the default handling.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        final int id = item.getItemId();
        boolean rc;
        switch (id) {
        case android.R.id.home:
            finish();
            rc = true;
            break;
        default:
            rc = super.onOptionsItemSelected(item);
            break;
        }
        return rc;
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sent_friend_requests);
        ffmpegPrefs = new FfmpegPrefs(this);
        final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
        }
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeAsUpIndicator(R.drawable.ab_back_material);
        }
        // initViews must run first, because loadRequests and its callback use the progress bar,
        // list and empty view it looks up.
        initViews();
        loadRequests();
    }

    private void initViews() {
        requestList = (RecyclerView) findViewById(R.id.items);
        requestList.setLayoutManager(new LinearLayoutManager(this));
        emptyView = (TextView) findViewById(R.id.no_items);
        // The empty view stays hidden until a load finishes with no results, so it does not flash
        // while the query is running.
        emptyView.setVisibility(View.GONE);
        progressBar = (ProgressBar) findViewById(R.id.progress);
    }

    private void loadRequests() {
        progressBar.setVisibility(View.VISIBLE);
        FriendRequest.queryIncomingRequests().findInBackground(new FindCallback<FriendRequest>() {
            @Override
            public void done(final List<FriendRequest> requests, final ParseException e) {
                progressBar.setVisibility(View.GONE);
                // There are three outcomes. An error shows a toast and leaves both the list and
                // the empty view hidden. A null or empty result shows the empty view. Otherwise an
                // adapter is built from the results.
                if (e == null) {
                    if (requests != null && requests.size() > 0) {
                        // The adapter field is assigned only here, and row actions can only come
                        // from this adapter's listener, so acceptRequest and declineRequest always
                        // find it set.
                        adapter =
                                new BlockedUsersAdapter2(SentFriendRequestsActivity.this, requests, new BlockedUsersAdapter2.BlockedUserListener() {
                                    @Override
                                    public void onAccept(final FriendRequest request) {
                                        acceptRequest(request);
                                    }

                                    @Override
                                    public void onDecline(final FriendRequest request) {
                                        declineRequest(request);
                                    }
                                });
                        requestList.setAdapter(adapter);
                    } else {
                        emptyView.setVisibility(View.VISIBLE);
                    }
                } else {
                    Toast.makeText(SentFriendRequestsActivity.this, R.string.error_load_sent_requests, Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    /**
     * Deletes the request on the server. The row is removed locally only after the delete
     * succeeds, so a failed call leaves it in the list to try again.
     */
    private void declineRequest(final FriendRequest request) {
        if (request != null) {
            progressBar.setVisibility(View.VISIBLE);
            request.deleteInBackground(new DeleteCallback() {
                @Override
                public void done(final ParseException e) {
                    progressBar.setVisibility(View.GONE);
                    if (e == null) {
                        Toast.makeText(SentFriendRequestsActivity.this, R.string.request_declined, Toast.LENGTH_LONG).show();
                        adapter.removeUser(request);
                    } else {
                        Toast.makeText(SentFriendRequestsActivity.this, R.string.error_failed_to_decline, Toast.LENGTH_LONG).show();
                    }
                }
            });
        }
    }

    /**
     * FriendRequest.accept marks the request accepted before the save, so the save carries the new
     * state. As with decline, the row is removed only on success.
     */
    private void acceptRequest(final FriendRequest request) {
        if (request != null) {
            request.accept();
            progressBar.setVisibility(View.VISIBLE);
            request.saveInBackground(new SaveCallback() {
                @Override
                public void done(final ParseException e) {
                    progressBar.setVisibility(View.GONE);
                    if (e == null) {
                        Toast.makeText(SentFriendRequestsActivity.this, R.string.request_accepted, Toast.LENGTH_LONG).show();
                        adapter.removeUser(request);
                    } else {
                        Toast.makeText(SentFriendRequestsActivity.this, R.string.error_failed_to_accept, Toast.LENGTH_LONG).show();
                    }
                }
            });
        }
    }

    /**
     * SessionCounter is started on every resume and stopped on every pause, so the two calls stay
     * paired across each visible period of the activity.
     */
    @Override
    protected void onResume() {
        super.onResume();
        SessionCounter.start();
    }

    @Override
    protected void onPause() {
        super.onPause();
        SessionCounter.stop();
    }
}
