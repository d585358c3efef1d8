/*
 * Lets the user pick more members for an existing chat, identified by the "chat_id" extra, from a
 * list with an app-contacts section and a phonebook section. onCreate sets up the adapter, the
 * toolbar save menu and three repositories, then calls loadContacts. loadContacts either
 * subscribes to profiles combined with phonebook contacts or asks for the contacts permission, and
 * the permission callback retries the load or reports an error. Tapping save runs saveMembers,
 * which splits the adapter's selection into profiles and phonebook entries, sends both to the chat
 * repository and closes the screen once that succeeds.
 */
package co.welnevo.nelson.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.MenuItem;

import co.welnevo.nelson.R;
import co.welnevo.nelson.adapter.ContactsAdapter2;
import co.welnevo.nelson.model.AppRepositories;
import co.welnevo.nelson.model.Person;
import co.welnevo.nelson.model.data.Entity;
import co.welnevo.nelson.model.exceptions.PermissionMissingException;
import co.welnevo.nelson.model.repositories.EventRepository;
import co.welnevo.nelson.model.repositories.PostRepository;
import co.welnevo.nelson.model.repositories.ProfileRepository;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import rx.functions.Func2;
import rx.Observable;

public class AddChatMembersActivity extends DialogActivity implements Toolbar.OnMenuItemClickListener, ContactsAdapter2.ContactsListener {
    /**
     * Read once in onCreate from the "chat_id" extra that start writes; it is null if the activity
     * was launched without that extra.
     */
    private String chatId;
    private ContactsAdapter2 contactAdapter;
    private RecyclerView recyclerView;
    /**
     * These three repositories come from the AppRepositories singleton in onCreate and must be set
     * before loadContacts or saveMembers use them.
     */
    private PostRepository chatRepository;
    private ProfileRepository userRepository;
    private EventRepository phonebookRepository;
    private Toolbar toolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_member);
        // Uses the same key that start puts into the intent.
        this.chatId = getIntent().getStringExtra("chat_id");
        this.contactAdapter = new ContactsAdapter2();
        this.contactAdapter.setListener(this);
        this.contactAdapter.setNelsonSectionTitle(getString(R.string.your_welnevo_contacts_show_up_here));
        this.contactAdapter.setPhoneSectionTitle(getString(R.string.your_phonebook_contacts_show_up_here));
        this.recyclerView = (RecyclerView) findViewById(R.id.recycler_view);
        this.recyclerView.setLayoutManager(new LinearLayoutManager(this));
        this.recyclerView.setAdapter(this.contactAdapter);
        this.toolbar = setupToolbar();
        this.toolbar.setTitle(R.string.add_more_people);
        this.toolbar.inflateMenu(R.menu.menu_save);
        this.toolbar.setOnMenuItemClickListener(this);
        this.userRepository = AppRepositories.getInstance().getProfileRepository();
        this.phonebookRepository = AppRepositories.getInstance().getEventRepository();
        this.chatRepository = AppRepositories.getInstance().getPostRepository();
        // Must run after the repositories are assigned above, because loadContacts reads
        // userRepository and phonebookRepository at once.
        loadContacts();
    }

    private void loadContacts() {
        // Contacts are read only when the permission check returns 0; any other result falls
        // through to the permission request below.
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, "android.permission.READ_CONTACTS") == 0) {
            // combineLatest emits nothing until both sources have emitted once, then emits a new
            // pair whenever either source emits again, so the adapter is refilled on every later
            // update.
            addSubscription(Observable.combineLatest(this.userRepository.getProfiles(), this.phonebookRepository.getContacts(),
                    new Func2<List<? extends Person>, List<Entity>, android.support.v4.util.Pair<List<? extends Person>, List<Entity>>>() {
                @Override
                public android.support.v4.util.Pair<List<? extends Person>, List<Entity>> call(List<? extends Person> appContacts, List<Entity> phoneContacts) {
                    return new android.support.v4.util.Pair<>(appContacts, phoneContacts);
                }
            }).observeOn(rx.android.schedulers.AndroidSchedulers.mainThread()).subscribe(new rx.functions.Action1<android.support.v4.util.Pair<List<? extends Person>, List<Entity>>>() {
                @Override
                public void call(android.support.v4.util.Pair<List<? extends Person>, List<Entity>> result) {
                    AddChatMembersActivity.this.showContacts(result.first, result.second);
                }
            }, new rx.functions.Action1<Throwable>() {
                @Override
                public void call(Throwable throwable) {
                    AddChatMembersActivity.this.handleError(throwable);
                }
            }));
            // Returning here keeps the permission request below from running when access is
            // already granted.
            return;
        }
        // Request code 1 must match the case handled in onRequestPermissionsResult.
        android.support.v4.app.ActivityCompat.requestPermissions(this, new String[]{"android.permission.READ_CONTACTS"}, 1);
    }

    /**
     * Replaces both sections of the adapter with the latest lists.
     */
    private void showContacts(List<? extends Person> appContacts, List<Entity> phoneContacts) {
        this.contactAdapter.setNelsonContacts(appContacts);
        this.contactAdapter.setPhoneContacts(phoneContacts);
    }

    private void saveMembers() {
        // The loop below removes items from this collection through its iterator, so users keeps
        // only the profiles that are not Entity instances.
        Collection<Person> users = this.contactAdapter.getUsers();
        Collection<Entity> entities = new ArrayList<>();
        // Phonebook entries are moved out of the user list and passed separately
        Iterator<Person> iterator = users.iterator();
        // For example, a selection of three people where one is an Entity ends with two items in
        // users and one in entities.
        while (iterator.hasNext()) {
            Person user = iterator.next();
            if (user instanceof Entity) {
                entities.add((Entity) user);
                // Removing through the iterator is what lets items leave the collection while it
                // is being walked.
                iterator.remove();
            }
        }
        // The screen closes only on success; on failure handleError runs and the screen stays
        // open, so the user can tap save again.
        this.chatRepository.addMembers(this.chatId, users, entities).observeOn(rx.android.schedulers.AndroidSchedulers.mainThread()).subscribe(new rx.functions.Action1<Void>() {
            @Override
            public void call(Void res) {
                AddChatMembersActivity.this.finish();
            }
        }, new rx.functions.Action1<Throwable>() {
            @Override
            public void call(Throwable e) {
                AddChatMembersActivity.this.handleError(e);
            }
        });
    }

    @Override
    public void onContactsChanged(Collection<Person> users) {
        TextUtils.join(", ", users);
    }

    @Override
    public boolean onMenuItemClick(MenuItem menuItem) {
        // Only the save item is handled; returning false for any other item leaves it unhandled.
        if (menuItem.getItemId() != R.id.action_save) {
            return false;
        }
        saveMembers();
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case 1:
                // grantResults can be empty when the request is cancelled, so the length is
                // checked before reading its first entry.
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    loadContacts();
                    return;
                } else {
                    // Without the permission, no contacts are loaded and the user sees the error
                    // instead.
                    handleError(new PermissionMissingException(getString(R.string.contacts_permission_required)));
                    return;
                }
            default:
                return;
        }
    }

    /**
     * Builds the launch intent with "is_dlg" set to true and the chat id under the key that
     * onCreate reads.
     */
    public static void start(Context context, String chatId) {
        Intent intent = new Intent(context, AddChatMembersActivity.class);
        intent.putExtra("is_dlg", true);
        intent.putExtra("chat_id", chatId);
        context.startActivity(intent);
    }
}
