package co.welnevo.nelson.fragment;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import co.welnevo.nelson.R;
import co.welnevo.nelson.adapter.ContactsAdapter;
import co.welnevo.nelson.contacts.ContactsManager;
import co.welnevo.nelson.dialog.LoadingDialog;
import co.welnevo.nelson.model.CloudFunctions;
import co.welnevo.nelson.model.FriendRequest;
import co.welnevo.nelson.model.User;
import co.welnevo.nelson.util2.ItemSpacingDecoration;
import co.welnevo.nelson.widget.EmptyRecyclerView;

import com.timehop.stickyheadersrecyclerview.StickyRecyclerHeadersDecoration;
import com.parse.DeleteCallback;
import com.parse.FindCallback;
import com.parse.FunctionCallback;
import com.parse.ParseException;
import com.parse.SaveCallback;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Shows the user's contacts and incoming friend requests in one adapter. Both lists are narrowed
 * by the same search text.
 */
public class ContactsFragment extends Fragment implements ContactsAdapter.ContactsListener {
    private static final String TAG = ContactsFragment.class.getSimpleName();

    private LoadingDialog progressDialog;

    private List<User> contacts = new ArrayList<>();
    private List<FriendRequest> requests = new ArrayList<>();

    private ContactsAdapter adapter;
    private EmptyRecyclerView recyclerView;
    private SearchView searchView;
    private SwipeRefreshLayout refreshLayout;

    /**
     * Holds the current search text, or null once the search item collapses. Every reload
     * passes it to updateLists, so new data arrives already filtered.
     */
    private String query;

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        inflater.inflate(R.menu.search_menu, menu);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

        MenuItem searchItem = menu.findItem(R.id.action_search);
        searchView = (SearchView) MenuItemCompat.getActionView(searchItem);
        searchView.setIconifiedByDefault(false);

        MenuItemCompat.setOnActionExpandListener(searchItem, new MenuItemCompat.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {
                return true;
            }

            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {
                // Clear the current query
                final String oldQuery = query;
                query = null;
                // Update the lists if the old query was not null
                if (oldQuery != null) {
                    updateLists(null);
                }
                return true;
            }
        });

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // The text is stored before filtering so later loads and contact callbacks keep
                // this filter.
                query = newText;
                updateLists(newText);
                recyclerView.scrollToPosition(0);
                return true;
            }
        });
    }

    /**
     * A null or empty filter shows every contact and request. Each call rebuilds both adapter
     * lists from the full lists.
     */
    private void updateLists(String filter) {
        List<User> filtered = filterContacts(contacts, filter);
        // Only the filtered copies are sorted, so contacts and requests keep their arrival order.
        Collections.sort(filtered);
        adapter.setContacts(filtered);

        List<FriendRequest> requested = filterRequests(requests, filter);
        Collections.sort(requested);
        adapter.setFriendRequests(requested);
    }

    /**
     * Matches a case-insensitive substring of the full name: filter "an" keeps any name containing
     * "An" or "AN". Each contact's full name must be non-null. It always returns a new list, so
     * callers can sort it without touching the source.
     */
    private List<User> filterContacts(List<User> contacts, String filter) {
        List<User> filtered;
        if (TextUtils.isEmpty(filter)) {
            filtered = new ArrayList<>(contacts);
        } else {
            filter = filter.toLowerCase();
            filtered = new ArrayList<>();
            for (User contact : contacts) {
                if (contact.getFullName().toLowerCase().contains(filter)) {
                    filtered.add(contact);
                }
            }
        }
        return filtered;
    }

    /**
     * Same matching as filterContacts, applied to the sender's full name. Each request needs a
     * sender whose full name is non-null.
     */
    private List<FriendRequest> filterRequests(List<FriendRequest> requests, String filter) {
        List<FriendRequest> filtered;
        if (TextUtils.isEmpty(filter)) {
            filtered = new ArrayList<>(requests);
        } else {
            filter = filter.toLowerCase();
            filtered = new ArrayList<>();
            for (FriendRequest request : requests) {
                if (request.getFromUser().getFullName().toLowerCase().contains(filter)) {
                    filtered.add(request);
                }
            }
        }
        return filtered;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_contacts, container, false);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setHasOptionsMenu(true);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        recyclerView = (EmptyRecyclerView) view.findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.addItemDecoration(new ItemSpacingDecoration(getResources().getDimensionPixelOffset(R.dimen.inbox_bottom_padding)));

        // The empty view has to be added to the recyclerView
        TextView emptyView = (TextView) view.findViewById(R.id.empty_view_text);
        recyclerView.setEmptyView(emptyView);

        refreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipe_root);
        refreshLayout.setRefreshing(false);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Refreshes can arrive after the fragment is detached, when there is no context
                // for toasts.
                if (isAdded()) {
                    loadRequests();
                    // The spinner is cleared at once, not when the load finishes, and a pull
                    // reloads only requests.
                    refreshLayout.setRefreshing(false);
                }
            }
        });

        // The spinner stays on until contactListener.onResult clears it, whether or not data
        // arrived.
        refreshLayout.setRefreshing(true);

        // The adapter must exist before the listeners below are registered, because their handlers
        // call updateLists, which writes to it.
        setupAdapter();

        // Load the current friends
        ContactsManager.getInstance().addCallback(contactListener);
        ContactsManager.getInstance().addListener(contactChangeListener);

        // Load friend requests
        loadRequests();
    }

    private void setupAdapter() {
        adapter = new ContactsAdapter(getContext(), this);
        recyclerView.setAdapter(adapter);

        final StickyRecyclerHeadersDecoration decoration = new StickyRecyclerHeadersDecoration(adapter);
        recyclerView.addItemDecoration(decoration);
        adapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                decoration.invalidateHeaders();
            }
        });

        // The contact and request lists live on the fragment, so a recreated view is filled at
        // once with what is already held, under the current filter.
        updateLists(query);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // This pairs with the registration in onViewCreated. Without it, callbacks would keep
        // writing to views of a destroyed layout.
        ContactsManager.getInstance().removeCallback(contactListener);
        ContactsManager.getInstance().removeListener(contactChangeListener);
    }

    private void loadRequests() {
        FriendRequest.queryIncomingRequests().findInBackground(new FindCallback<FriendRequest>() {
            @Override
            public void done(List<FriendRequest> data, ParseException e) {
                if (e == null) {
                    // A successful query with no list is treated as no requests.
                    if (data != null) {
                        requests = data;
                    } else {
                        requests.clear();
                    }
                    updateLists(query);
                } else if (getContext() != null) {
                    // On failure the previously loaded requests stay on screen. Once the fragment
                    // has left its activity there is no context for the toast.
                    Toast.makeText(getContext(), R.string.error_load_sent_requests, Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    @Override
    public void onContactClicked(User user) {

    }

    @Override
    public boolean onContactAction(final User contact, int itemId) {
        boolean consumed = false;
        switch (itemId) {
            case R.id.action_block:
                showBlockDialog(contact);
                consumed = true;
                break;
        }
        // Only the block action is reported as consumed; any other item id returns false.
        return consumed;
    }

    @Override
    public boolean onFriendRequestAction(final FriendRequest request, boolean accept) {
        if (accept) {
            acceptRequest(request);
        } else {
            declineRequest(request);
        }
        // Both answers are always reported as handled, even when the request is null and nothing
        // is sent.
        return true;
    }

    private ContactsManager.ContactsCallback contactListener = new ContactsManager.ContactsCallback() {
        @Override
        public void onResult(List<User> data, Exception err) {
            if (data != null) {
                for (User contact : data) {
                    Log.d(TAG, "Contact loaded: " + contact.getObjectId() + ", " + contact.getFullName());
                }
                // Results arriving before setupAdapter are dropped, not stored.
                if (adapter != null) {
                    // The list is copied so later add and remove calls don't change the list
                    // passed in.
                    contacts = new ArrayList<>(data);
                    updateLists(query);
                }
            }
            // The spinner is cleared on every result, including errors and null data.
            refreshLayout.setRefreshing(false);
        }
    };

    private ContactsManager.ContactsListener contactChangeListener = new ContactsManager.ContactsListener() {
        @Override
        public void onAdded(User object) {
            Log.d(TAG, "Contact added: " + object.getObjectId() + ", " + object.getFullName());
            contacts.add(object);
            updateLists(query);
        }

        @Override
        public void onRemoved(User object) {
            Log.d(TAG, "Contact removed: " + object.getObjectId() + ", " + object.getFullName());
            // Removal relies on equals, while onChanged matches by hasSameId.
            contacts.remove(object);
            updateLists(query);
        }

        @Override
        public void onChanged(User object) {
            timber.log.Timber.i("Contact updated: " + object.getObjectId() + ", " + object.getFullName());
            // Only the first contact with the same id is replaced. Changes for contacts not in the
            // list are ignored and don't refresh the adapter.
            final int count = contacts.size();
            for (int i = 0; i < count; ++i) {
                timber.log.Timber.i("   ...success!");
                final User contact = contacts.get(i);
                if (contact.hasSameId(object)) {
                    contacts.set(i, object);
                    updateLists(query);
                    break;
                }
            }
        }
    };

    private void declineRequest(final FriendRequest request) {
        // A null request is ignored and no spinner is shown.
        if (request != null) {
            refreshLayout.setRefreshing(true);
            request.deleteInBackground(new DeleteCallback() {
                @Override
                public void done(ParseException e) {
                    refreshLayout.setRefreshing(false);
                    // Once the fragment has left its activity there is no context for the toasts.
                    if (getContext() == null) {
                        return;
                    }
                    if (e == null) {
                        Toast.makeText(getContext(), R.string.request_declined, Toast.LENGTH_LONG).show();
                        // The local list changes only after the server confirms the delete, so a
                        // failed decline leaves the request visible.
                        requests.remove(request);
                        updateLists(query);
                    } else {
                        Toast.makeText(getContext(), R.string.error_failed_to_decline, Toast.LENGTH_LONG).show();
                    }
                }
            });
        }
    }

    private void acceptRequest(final FriendRequest request) {
        if (request != null) {
            // accept() is applied before the save. If saving fails, the request stays in the list.
            request.accept();
            refreshLayout.setRefreshing(true);
            request.saveInBackground(new SaveCallback() {
                @Override
                public void done(ParseException e) {
                    refreshLayout.setRefreshing(false);
                    // Once the fragment has left its activity there is no context for the toasts.
                    if (getContext() == null) {
                        return;
                    }
                    if (e == null) {
                        Toast.makeText(getContext(), R.string.request_accepted, Toast.LENGTH_LONG).show();
                        requests.remove(request);
                        updateLists(query);
                    } else {
                        Toast.makeText(getContext(), R.string.error_failed_to_accept, Toast.LENGTH_LONG).show();
                    }
                }
            });
        }
    }

    private void showBlockDialog(final User user) {
        new AlertDialog.Builder(getContext())
                .setTitle(R.string.title_block_user)
                .setMessage(getString(R.string.msg_block_user, user.getFullName()))
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(R.string.block, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        blockContact(user);
                    }
                })
                .show();
    }

    private void blockContact(final User contact) {
        // Show the progress dialog
        if (progressDialog == null || !progressDialog.isShowing()) {
            progressDialog = LoadingDialog.showLoading(getContext());
        }
        CloudFunctions.blockUser(contact.getObjectId(), new FunctionCallback<String>() {
            @Override
            public void done(String result, ParseException e) {
                onBlocked(result, e);
            }

            public void onBlocked(String result, ParseException e) {
                // dismiss the progress dialog
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
                // Cleared so the next block call creates a fresh dialog. Success only closes the
                // dialog; the contact list isn't changed here.
                progressDialog = null;

                // Show error message if exists, while there is still a context for it
                if (e != null && getContext() != null) {
                    Toast.makeText(getContext(), getString(R.string.failed_block_user, e.getMessage()), Toast.LENGTH_LONG).show();
                }
            }
        });
    }
}
