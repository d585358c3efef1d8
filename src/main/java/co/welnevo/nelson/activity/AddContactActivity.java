/*
 * Searches app profiles by the text typed into the search field and sends a friend request to a
 * result that is tapped. Each change of the search text resets the offset and calls search. search
 * cancels any request still running and asks for a page of 10 profiles starting at offset.
 * Scrolling near the end of the list calls search again for the next page. onNext either replaces
 * or extends the contacts list, moves the offset forward and allows more paging only when a full
 * page came back. onDestroy cancels a search that is still pending.
 */
package co.welnevo.nelson.activity;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import co.welnevo.nelson.R;
import co.welnevo.nelson.adapter.ContactAdapter;
import co.welnevo.nelson.adapter.EndlessScrollListener;
import co.welnevo.nelson.contacts.ContactsManager;
import co.welnevo.nelson.model.AppRepositories;
import co.welnevo.nelson.model.Person;
import co.welnevo.nelson.model.User;
import co.welnevo.nelson.model.repositories.ProfileRepository;
import co.welnevo.nelson.util.RxSearch;

import com.parse.ParseException;
import com.parse.SaveCallback;

import java.util.ArrayList;
import java.util.List;

import rx.Subscriber;
import rx.Subscription;

public class AddContactActivity extends BaseActivity {
    private static final String tag = ContactAdapter.class.getSimpleName();
    private ContactAdapter contactAdapter;
    private EndlessScrollListener endlessScrollListener;
    /**
     * Number of results already loaded for the current query, which is also the start index of the
     * next page; reset to 0 on each new query.
     */
    private int offset;
    private String query;
    private ProgressBar sendProgressBar;
    private Subscription searchSubscription;
    private TextView noItemsView;
    private ProfileRepository userRepository;
    private ProgressBar progressBar;
    /**
     * Null until the first page arrives, then holds every page loaded so far for the current
     * query.
     */
    private List<Person> contacts;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_contact);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
        }
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeAsUpIndicator(R.drawable.ab_back_material);
        }
        this.userRepository = AppRepositories.getInstance().getProfileRepository();
        setupViews();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case 16908332:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    private void setupViews() {
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        // When the list scrolls near its end, search runs again with the current query and offset
        // to fetch the next page.
        this.endlessScrollListener = new EndlessScrollListener(layoutManager) {
            @Override
            public boolean onLoadMore() {
                AddContactActivity.this.search();
                return true;
            }
        };
        RecyclerView list = (RecyclerView) findViewById(R.id.result);
        this.noItemsView = (TextView) findViewById(R.id.no_items);
        list.setLayoutManager(layoutManager);
        // Starts with an empty list; tapping a row sends an invite to that person.
        this.contactAdapter = new ContactAdapter(this, new ArrayList<>(), new ContactAdapter.OnContactClickListener() {
            @Override
            public void onContactClick(Person value) {
                AddContactActivity.this.sendInvite(value);
            }
        });
        list.setAdapter(this.contactAdapter);
        list.addOnScrollListener(this.endlessScrollListener);
        this.noItemsView.setVisibility(View.GONE);
        this.progressBar = (ProgressBar) findViewById(R.id.progress);
        this.sendProgressBar = (ProgressBar) findViewById(R.id.progressSend);
        // A new query resets offset to 0 so that the next onNext replaces the list instead of
        // appending to it.
        addSubscription(RxSearch.textChanges((EditText) findViewById(R.id.search)).subscribe(new rx.functions.Action1<String>() {
            @Override
            public void call(String query) {
                AddContactActivity.this.query = query;
                AddContactActivity.this.offset = 0;
                AddContactActivity.this.search();
            }
        }));
    }

    private void sendInvite(Person user) {
        this.sendProgressBar.setVisibility(View.VISIBLE);
        // The cast requires every tapped item to be a User; the progress bar stays visible until
        // the callback runs.
        ContactsManager.sendFriendRequest((User) user, new SaveCallback() {
            @Override
            public void done(ParseException e) {
                AddContactActivity.this.sendProgressBar.setVisibility(View.GONE);
                // A null ParseException means the request was saved, so the success toast is
                // shown; otherwise the failure toast is shown.
                if (e == null) {
                    Toast.makeText(AddContactActivity.this, R.string.success_invite_sent, Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(AddContactActivity.this, R.string.error_failed_to_sent_request, Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    private void search() {
        // Cancels a request still running so that a page for an older query or offset cannot
        // arrive after this one; its spinner is hidden here because that request's onCompleted
        // will no longer run.
        if (!(this.searchSubscription == null || this.searchSubscription.isUnsubscribed())) {
            this.searchSubscription.unsubscribe();
            this.progressBar.setVisibility(View.GONE);
        }
        // A null or empty query starts no request and leaves the current results on screen.
        if (!TextUtils.isEmpty(this.query)) {
            this.progressBar.setVisibility(View.VISIBLE);
            // Asks for 10 profiles starting at offset; onNext compares the page size against the
            // same 10.
            this.searchSubscription = this.userRepository.searchProfiles(this.query, 10, this.offset).observeOn(rx.android.schedulers.AndroidSchedulers.mainThread()).subscribe(new Subscriber<List<Person>>() {
                @Override
                public void onNext(List<Person> result) {
                    // The first page replaces the list and later pages are appended to it.
                    if (AddContactActivity.this.offset == 0) {
                        AddContactActivity.this.contacts = new ArrayList<>(result);
                    } else {
                        AddContactActivity.this.contacts.addAll(result);
                    }
                    // For example, a first page of 10 moves offset from 0 to 10 and keeps paging
                    // on; a second page of 4 moves it to 14 and turns paging off.
                    AddContactActivity.this.offset = AddContactActivity.this.offset + result.size();
                    AddContactActivity.this.endlessScrollListener.reset();
                    // A page shorter than 10 is taken as the last page, so further scrolling stops
                    // triggering loads.
                    AddContactActivity.this.endlessScrollListener.setEnabled(result.size() == 10);
                    AddContactActivity.this.contactAdapter.setContacts(AddContactActivity.this.contacts);
                }

                @Override
                public void onCompleted() {
                    AddContactActivity.this.progressBar.setVisibility(View.GONE);
                }

                @Override
                public void onError(Throwable e) {
                    AddContactActivity.this.handleError(e);
                }
            });
        }
    }

    @Override
    protected void onDestroy() {
        // Cancels a search still in flight before the activity is torn down, so its callbacks no
        // longer touch views after destruction.
        if (!(this.searchSubscription == null || this.searchSubscription.isUnsubscribed())) {
            this.searchSubscription.unsubscribe();
        }
        super.onDestroy();
    }
}
