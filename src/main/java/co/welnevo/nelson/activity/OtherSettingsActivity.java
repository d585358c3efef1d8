/*
 * Shows a group's name for renaming and offers to delete the group; both operations use the
 * "chat_id" extra through the post repository. The name field stays disabled until loadGroup
 * delivers the group, which also records originalName. The text watcher compares each edit against
 * originalName to show or hide the save button. Saving refuses an empty name, shows loading and
 * closes the screen once the rename emits, while deleting closes it once deleteGroup emits, and
 * errors from any call go to handleError.
 */
package co.welnevo.nelson.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;

import co.welnevo.nelson.R;
import co.welnevo.nelson.model.AppRepositories;
import co.welnevo.nelson.model.data.Group;
import co.welnevo.nelson.model.repositories.PostRepository;

import rx.android.schedulers.AndroidSchedulers;
import rx.Subscriber;

public class OtherSettingsActivity extends BaseActivity {

    private String chatId;
    private PostRepository groupRepository;

    private EditText groupNameField;
    private View saveButton;
    private View deleteButton;
    /**
     * Set in onGroupLoaded before setText, so the watcher sees the loaded text as equal and hides
     * the save button.
     */
    private String originalName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        this.chatId = intent.getStringExtra("chat_id");

        setContentView(R.layout.activity_other_settings);

        Toolbar toolbar = setupToolbar();
        toolbar.setTitle(R.string.other_options);

        groupNameField = (EditText) findViewById(R.id.group_name);
        saveButton = findViewById(R.id.button_save);
        deleteButton = findViewById(R.id.button_delete);

        // Kept disabled so nothing can be typed before the loaded name replaces the field's text.
        groupNameField.setEnabled(false);

        groupRepository = AppRepositories.getInstance().getPostRepository();

        loadGroup();

        // Though added after loadGroup starts, the watcher is in place before the result arrives,
        // because observeOn on the main thread delivers it only after onCreate returns.
        groupNameField.addTextChangedListener(nameWatcher);

        deleteButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The screen closes on the first emitted item; onCompleted does nothing, so a
                // delete that completes without emitting leaves the screen open.
                groupRepository.deleteGroup(chatId).observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {
                        handleError(e);
                    }

                    @Override
                    public void onNext(Object aVoid) {
                        onDeleted((Void) aVoid);
                    }

                    private void onDeleted(Void aVoid) {
                        OtherSettingsActivity.this.finish();
                    }
                });
            }
        });

        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveGroupName();
            }
        });
    }

    // The save button is only shown while the name differs from the loaded one
    private final TextWatcher nameWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // The comparison is exact, so a change in case or whitespace alone counts as different
            // and shows the save button.
            if (s.toString().equals(originalName)) {
                saveButton.setVisibility(View.GONE);
            } else {
                saveButton.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };

    private void loadGroup() {

        groupRepository.getGroup(chatId).observeOn(AndroidSchedulers.mainThread()).subscribe(new Subscriber() {
            @Override
            public void onCompleted() {

            }

            @Override
            public void onError(Throwable e) {
                handleError(e);
            }

            @Override
            public void onNext(Object group) {
                onGroupLoaded((Group) group);
            }

            private void onGroupLoaded(Group group) {
                originalName = group.getName();
                groupNameField.setEnabled(true);
                groupNameField.setText(group.getName());
            }
        });
    }

    private void saveGroupName() {
        final String groupName = groupNameField.getText().toString();
        // Empty text gets a field error and no request is sent; a name made only of spaces passes
        // this check.
        if (TextUtils.isEmpty(groupName)) {
            groupNameField.setError(getString(R.string.error_empty_field));
            return;
        }
        // Loading is cleared only in onError; on success the screen finishes instead.
        setLoading(true);

        // The new name is sent through renameGroup.
        groupRepository.renameGroup(chatId, groupName).observeOn(AndroidSchedulers.mainThread())
            .subscribe(new Subscriber() {

                @Override
                public void onCompleted() {

                }

                @Override
                public void onError(Throwable e) {
                    setLoading(false);
                    handleError(e);
                }

                @Override
                public void onNext(Object aVoid) {
                    onSaved((Void) aVoid);
                }

                private void onSaved(Void aVoid) {
                    OtherSettingsActivity.this.finish();
                }
            });
    }

    public static void start(Context context, String chatId) {
        Intent intent = new Intent(context, OtherSettingsActivity.class);
        intent.putExtra("chat_id", chatId);
        context.startActivity(intent);
    }
}
