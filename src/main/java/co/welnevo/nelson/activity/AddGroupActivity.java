/*
 * Runs the first step of creating a group chat: the user types a name, may pick a picture, and
 * selects members from app contacts and phonebook contacts. Contacts load only after the contacts
 * permission is granted. The permission is requested with code 2, and a denial leaves the list
 * empty. The next menu item checks the name and hands the name, image Uri and selection to
 * AddThreadActivity with request code 5. When that activity returns request code 5 with result
 * code -1, this screen finishes as well. A picked image is kept as a Uri and shown in the profile
 * view.
 */
package co.welnevo.nelson.activity;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;

import co.welnevo.nelson.R;
import co.welnevo.nelson.adapter.ContactsAdapter2;
import co.welnevo.nelson.dialog.ImagePickerDialog;
import co.welnevo.nelson.model.AppRepositories;
import co.welnevo.nelson.model.Person;
import co.welnevo.nelson.model.data.Entity;
import co.welnevo.nelson.model.repositories.EventRepository;
import co.welnevo.nelson.model.repositories.PostRepository;
import co.welnevo.nelson.model.repositories.ProfileRepository;

import com.bumptech.glide.Glide;

import java.util.Collection;
import java.util.List;

import rx.functions.Func2;
import rx.Observable;

public class AddGroupActivity extends BaseActivity implements Toolbar.OnMenuItemClickListener, ImagePickerDialog.ImageSelectionListener {
    private ProgressBar progressBar;
    private RecyclerView recyclerView;
    private ImageView profileImage;
    private EditText groupNameInput;
    /**
     * Null until the user picks an image; onImageSelected sets it and createGroup passes it on
     * unchanged.
     */
    private Uri imageUri;
    private ContactsAdapter2 contactAdapter;
    private PostRepository chatRepository;
    private EventRepository phonebookRepository;
    private ProfileRepository userRepository;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_group);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.new_group);
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back_white_24dp);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AddGroupActivity.this.onBackPressed();
            }
        });
        toolbar.inflateMenu(R.menu.menu_next);
        toolbar.setOnMenuItemClickListener(this);
        this.progressBar = (ProgressBar) findViewById(R.id.progress);
        this.recyclerView = (RecyclerView) findViewById(R.id.recycler_view);
        this.profileImage = (ImageView) findViewById(R.id.profile);
        this.groupNameInput = (EditText) findViewById(R.id.group_name);
        this.contactAdapter = new ContactsAdapter2();
        this.contactAdapter.setNelsonSectionTitle(getString(R.string.your_welnevo_contacts_show_up_here));
        this.contactAdapter.setPhoneSectionTitle(getString(R.string.your_phonebook_contacts_show_up_here));
        this.chatRepository = AppRepositories.getInstance().getPostRepository();
        this.phonebookRepository = AppRepositories.getInstance().getEventRepository();
        this.userRepository = AppRepositories.getInstance().getProfileRepository();
        this.recyclerView.setLayoutManager(new LinearLayoutManager(this));
        this.recyclerView.setAdapter(this.contactAdapter);
        // Passing true allows the permission request; the permission callback passes false, so a
        // second load cannot ask again.
        loadContacts(true);
        setupProfileImage();
    }

    private void setupProfileImage() {
        // Tapping the profile image opens the picker, which reports back through onImageSelected
        // or onPickerDismissed.
        this.profileImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AddGroupActivity.this.openImagePicker();
            }
        });
    }

    private void openImagePicker() {
        ImagePickerDialog.showForActivity(this, false);
    }

    private void loadContacts(boolean askIfNoPermissions) {
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, "android.permission.READ_CONTACTS") == 0) {
            // combineLatest waits for both sources to emit once, then pushes a new pair to the
            // adapter each time either source emits again.
            Observable.combineLatest(this.userRepository.getProfiles(), this.phonebookRepository.getContacts(),
                    new Func2<List<? extends Person>, List<Entity>, android.support.v4.util.Pair<List<? extends Person>, List<Entity>>>() {
                @Override
                public android.support.v4.util.Pair<List<? extends Person>, List<Entity>> call(List<? extends Person> appContacts, List<Entity> phoneContacts) {
                    return new android.support.v4.util.Pair<>(appContacts, phoneContacts);
                }
            }).observeOn(rx.android.schedulers.AndroidSchedulers.mainThread()).subscribe(new rx.functions.Action1<android.support.v4.util.Pair<List<? extends Person>, List<Entity>>>() {
                @Override
                public void call(android.support.v4.util.Pair<List<? extends Person>, List<Entity>> result) {
                    AddGroupActivity.this.contactAdapter.setNelsonContacts(result.first);
                    AddGroupActivity.this.contactAdapter.setPhoneContacts(result.second);
                }
            }, new rx.functions.Action1<Throwable>() {
                @Override
                public void call(Throwable throwable) {
                    AddGroupActivity.this.handleError(throwable);
                }
            });
        } else if (askIfNoPermissions) {
            // Request code 2 must match the case in onRequestPermissionsResult.
            android.support.v4.app.ActivityCompat.requestPermissions(this, new String[]{"android.permission.READ_CONTACTS"}, 2);
        }
    }

    private void createGroup() {
        String name = this.groupNameInput.getText().toString();
        // An empty name marks the field with an error and stops before anything is launched.
        if (TextUtils.isEmpty(name)) {
            this.groupNameInput.setError(getString(R.string.error_empty_field));
            return;
        }
        // Unlike adding chat members, the whole selection is passed on without splitting profiles
        // from phonebook entries.
        Collection<Person> users = this.contactAdapter.getUsers();
        // Request code 5 is the code onActivityResult checks to decide whether this screen should
        // close.
        AddThreadActivity.startWithMembers(this, 5, name, this.imageUri, users);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case 2:
                // If the permission is denied or the results are empty, nothing happens and the
                // contact list stays empty.
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    loadContacts(false);
                    return;
                }
                return;
            default:
                return;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Finishes only for request code 5 with result code -1; any other result leaves this
        // screen open so the group can be edited again.
        if (requestCode == 5 && resultCode == -1) {
            finish();
        }
    }

    @Override
    public void onImageSelected(Uri imageUri) {
        this.imageUri = imageUri;
        // Loads the chosen image as a bitmap into the profile view, so the user sees the picture
        // that will be sent.
        Glide.with(this).load(imageUri).asBitmap().into(this.profileImage);
    }

    /**
     * Dismissing the picker leaves imageUri and the shown image as they were.
     */
    @Override
    public void onPickerDismissed() {
    }

    @Override
    public boolean onMenuItemClick(MenuItem menuItem) {
        if (menuItem.getItemId() == R.id.action_next) {
            createGroup();
        }
        return false;
    }

    public static void start(Context context) {
        context.startActivity(new Intent(context, AddGroupActivity.class));
    }
}
