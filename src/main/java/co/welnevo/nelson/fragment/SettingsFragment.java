/*
 * Shows the signed-in user's profile settings: it loads the current profile, fills the avatar,
 * name fields and notification label, and lets the user edit the names or pick a new avatar and
 * save them. Lifecycle order matters: onCreate gets the account and profile services and asks for
 * an options menu, onViewCreated finds the views, wires the listeners and starts the load, and
 * onPrepareOptionsMenu supplies the save item that edits reveal. Load and save both return on the
 * main thread into showSettings, so a saved profile refreshes the form the same way the initial
 * load does. The other rows open separate screens, and logout is handed to the hosting activity.
 */
package co.welnevo.nelson.fragment;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import co.welnevo.nelson.R;
import co.welnevo.nelson.activity.BlockedUsersActivity;
import co.welnevo.nelson.activity.NotificationSettingsActivity;
import co.welnevo.nelson.activity.SentFriendRequestsActivity;
import co.welnevo.nelson.activity.WebViewActivity;
import co.welnevo.nelson.dialog.ImagePickerDialog;
import co.welnevo.nelson.model.AccountService;
import co.welnevo.nelson.model.AppRepositories;
import co.welnevo.nelson.model.Person;
import co.welnevo.nelson.model.User;
import co.welnevo.nelson.model.repositories.ProfileRepository;

import com.bumptech.glide.Glide;

import rx.android.schedulers.AndroidSchedulers;
import rx.Subscriber;

public class SettingsFragment extends BaseFragment implements ImagePickerDialog.ImageSelectionListener {

    private TextView fullNameView;
    private ImageView avatarView;
    private EditText firstNameInput;
    private EditText lastNameInput;
    private TextView notificationValue;
    /**
     * Stays null until the menu is prepared, so showSettings and the text watcher check for null
     * before touching it.
     */
    private MenuItem saveItem;
    private View sentRequestsButton;
    private View privacyButton;
    private View termsButton;
    private View logoutButton;
    private View blockedUsersButton;
    /**
     * The host activity, set in onAttach and cleared in onDetach; logout goes through it.
     */
    private SettingsFragmentListener listener;
    /**
     * Set only by onImageSelected and null until the user picks an image; saveProfile passes it to
     * updateProfile either way.
     */
    private Uri avatarUri;

    private AccountService userService;
    private ProfileRepository settingsRepository;

    public SettingsFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Both services come from the shared AppRepositories instance and must be set here,
        // because onViewCreated starts the load that uses settingsRepository.
        userService = AppRepositories.getInstance().getAccountService();
        settingsRepository = AppRepositories.getInstance().getProfileRepository();

        // Without this the menu callbacks below are not called, so the save item would never
        // exist.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_settings, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        fullNameView = (TextView) view.findViewById(R.id.full_name);
        avatarView = (ImageView) view.findViewById(R.id.avatar);
        firstNameInput = (EditText) view.findViewById(R.id.first_name);
        lastNameInput = (EditText) view.findViewById(R.id.second_name);
        notificationValue = (TextView) view.findViewById(R.id.notification_button);
        sentRequestsButton = view.findViewById(R.id.sent_requests_button);
        blockedUsersButton = view.findViewById(R.id.blocked_button);
        privacyButton = view.findViewById(R.id.privacy_button);
        termsButton = view.findViewById(R.id.terms_button);
        logoutButton = view.findViewById(R.id.logout_button);

        // Both steps use the view fields found above, so they must come after the lookups.
        bindListeners();
        loadSettings();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.menu_save, menu);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

        // Runs each time the menu is prepared, so every preparation hides the save item again and
        // attaches a fresh click handler.
        saveItem = menu.findItem(R.id.action_save);
        saveItem.setVisible(false);
        saveItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                saveProfile();
                return true;
            }
        });
    }

    private void bindListeners() {
        avatarView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The picked image comes back through onImageSelected on this fragment.
                ImagePickerDialog.showForFragment(SettingsFragment.this, false);
            }
        });

        // The same watcher instance serves both inputs; it is a field initializer, so it already
        // exists when this runs even though it is declared further down.
        firstNameInput.addTextChangedListener(textWatcher);
        lastNameInput.addTextChangedListener(textWatcher);

        notificationValue.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                NotificationSettingsActivity.start(getContext());
            }
        });

        sentRequestsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SentFriendRequestsActivity.launch(getContext());
            }
        });

        privacyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                WebViewActivity.start(getActivity(), getString(R.string.title_privacy_policy), "http://privacy.app.example");
            }
        });

        termsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                WebViewActivity.start(getActivity(), getString(R.string.title_terms_of_use), "http://terms.app.example");
            }
        });

        blockedUsersButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BlockedUsersActivity.start(getContext());
            }
        });

        logoutButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // listener is set in onAttach and cleared in onDetach, so this relies on the
                // fragment still being attached when the button is clicked.
                listener.logout();
            }
        });
    }

    private void loadSettings() {
        // observeOn moves results to the main thread because showSettings writes to views; the
        // subscription is handed to BaseFragment through addSubscription.
        addSubscription(settingsRepository.getCurrentProfile()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<Person>() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {
                        showError(e);
                    }

                    @Override
                    public void onNext(Person person) {
                        showSettings(person);
                    }
                }));
    }

    /**
     * Takes a Person, and saveProfile also passes its User result here, so User must be usable as
     * a Person.
     */
    private void showSettings(Person user) {
        if (saveItem != null) {
            saveItem.setVisible(false);
        }

        Glide.with(this)
                .load(user.getProfileThumbnailUrl())
                .into(avatarView);

        // Any preview mode other than the three listed shows the unknown string; the chosen label
        // is then formatted into notifications_s.
        String previewMode;
        switch (user.getPreviewMode()) {
            case PREVIEW:
                previewMode = getString(R.string.show_preview);
                break;
            case MUTE:
                previewMode = getString(R.string.mute);
                break;
            case NO_PREVIEW:
                previewMode = getString(R.string.no_preview);
                break;
            default:
                previewMode = getString(R.string.unknown);
                break;
        }
        notificationValue.setText(getString(R.string.notifications_s, previewMode));
        firstNameInput.setText(user.getFirstName());
        lastNameInput.setText(user.getLastName());
        fullNameView.setText(user.getFullName());
    }

    /**
     * Checks the first name before the last name and marks only the first empty field, so if both
     * are empty only the first-name input shows an error. TextUtils.isEmpty treats only zero
     * length as empty, so a name made of spaces passes.
     */
    private boolean validateInputs() {
        String firstName = firstNameInput.getText().toString();
        String lastName = lastNameInput.getText().toString();

        if (TextUtils.isEmpty(firstName)) {
            firstNameInput.setError(getString(R.string.error_empty_field));
        } else if (TextUtils.isEmpty(lastName)) {
            lastNameInput.setError(getString(R.string.error_empty_field));
        } else {
            return true;
        }

        return false;
    }

    /**
     * Nothing is sent unless both names are non-empty. On success the form is refilled from the
     * returned user; a failure goes to showError and the edits stay in the form.
     */
    private void saveProfile() {
        if (!validateInputs()) {
            return;
        }

        // Read again after validation; these are the same strings validateInputs just checked.
        String firstName = firstNameInput.getText().toString();
        String lastName = lastNameInput.getText().toString();

        // avatarUri goes along even when it is null, which is the case when no image has been
        // picked.
        addSubscription(userService.updateProfile(firstName, lastName, avatarUri)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<User>() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {
                        showError(e);
                    }

                    @Override
                    public void onNext(User user) {
                        showSettings(user);
                    }
                }));
    }

    /**
     * Any keystroke in either name field reveals the save item once the menu exists.
     */
    private final TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
            if (saveItem != null) {
                saveItem.setVisible(true);
            }
        }

        @Override
        public void afterTextChanged(Editable editable) {

        }
    };

    @Override
    public void onImageSelected(Uri uri) {
        // Kept for the next save and shown at once in avatarView; nothing is sent until
        // saveProfile runs.
        avatarUri = uri;
        Glide.with(this)
                .load(avatarUri)
                .into(avatarView);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must implement SettingsFragmentListener; any other context fails with a
        // RuntimeException at attach time rather than later, when logout is pressed.
        if (context instanceof SettingsFragmentListener) {
            listener = (SettingsFragmentListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnSettingsFragmentInteractionListener");
        }
    }

    @Override
    public void onPickerDismissed() {

    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Dropped so the fragment keeps no reference to the activity after detach.
        listener = null;
    }

    /**
     * Implemented by the hosting activity to perform logout; onAttach enforces it.
     */
    public interface SettingsFragmentListener {
        void logout();
    }
}
