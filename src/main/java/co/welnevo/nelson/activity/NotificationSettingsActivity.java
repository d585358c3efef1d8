/*
 * Lets the user choose how notifications arrive: all messages with previews, highlights without
 * preview, or mute. With a "chat_id" extra, the setting is read and written per chat through the
 * post repository; without it, the current profile's setting is used through the profile
 * repository. onCreate binds the three clickable rows and their radio buttons, then loadSettings
 * checks the stored mode. A click checks one radio, disables the rows, maps the radio to a
 * PreviewMode and saves it, re-enabling the rows on success or on error. Every subscription is
 * registered through addSubscription from the base class.
 */
package co.welnevo.nelson.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.RadioButton;

import co.welnevo.nelson.R;
import co.welnevo.nelson.model.AppRepositories;
import co.welnevo.nelson.model.Person;
import co.welnevo.nelson.model.PreviewMode;
import co.welnevo.nelson.model.repositories.PostRepository;
import co.welnevo.nelson.model.repositories.ProfileRepository;

import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;

public class NotificationSettingsActivity extends DialogActivity {

    private Toolbar toolbar;
    private View allMessagesButton;
    private View highlightsButton;
    private View muteButton;
    private RadioButton radioAllMessages;
    private RadioButton radioHighlights;
    private RadioButton radioMute;

    /**
     * Null when the screen is opened through start(), which switches both loading and saving to
     * the user's profile.
     */
    private String chatId;
    private PostRepository chatRepository;
    private ProfileRepository userRepository;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notification_settings);

        Intent intent = getIntent();
        // A missing extra gives null here, which selects the profile path in loadSettings and
        // selectLevel.
        chatId = intent.getStringExtra("chat_id");

        allMessagesButton = findViewById(R.id.button_all_messages);
        highlightsButton = findViewById(R.id.button_highlights);
        muteButton = findViewById(R.id.button_mute);
        radioAllMessages = (RadioButton) findViewById(R.id.radio_all_messages);
        radioHighlights = (RadioButton) findViewById(R.id.radio_highlights);
        radioMute = (RadioButton) findViewById(R.id.radio_mute);

        // setupToolbar comes from DialogActivity and returns the toolbar whose title is set next.
        toolbar = setupToolbar();
        toolbar.setTitle(R.string.group_notifications);

        chatRepository = AppRepositories.getInstance().getPostRepository();
        userRepository = AppRepositories.getInstance().getProfileRepository();

        setupClickListeners();
        loadSettings();
    }

    // Without a chat id the user's global setting is shown, otherwise the chat's
    private void loadSettings() {
        if (chatId == null) {
            // Observed on the main thread because the callback checks radio buttons.
            addSubscription(userRepository.getCurrentProfile().observeOn(AndroidSchedulers.mainThread()).subscribe(new Action1() {
                @Override
                public void call(Object person) {
                    onPersonLoaded((Person) person);
                }

                private void onPersonLoaded(Person person) {

                    // Showing the loaded value only checks its radio; nothing is logged or saved.
                    selectPreviewMode(person.getPreviewMode());
                }
            }, new Action1() {
                @Override
                public void call(Object error) {
                    onLoadError((Throwable) error);
                }

                private void onLoadError(Throwable throwable) {
                    handleError(throwable);
                }
            }));

        } else {
            addSubscription(chatRepository.getPreviewMode(chatId).observeOn(AndroidSchedulers.mainThread()).subscribe(new Action1() {
                @Override
                public void call(Object previewMode) {
                    onPreviewLoaded((PreviewMode) previewMode);
                }

                private void onPreviewLoaded(PreviewMode previewMode) {

                    selectPreviewMode(previewMode);
                }
            }, new Action1() {
                @Override
                public void call(Object error) {
                    onLoadError((Throwable) error);
                }

                private void onLoadError(Throwable throwable) {
                    handleError(throwable);
                }
            }));
        }
    }

    private void selectPreviewMode(PreviewMode previewMode) {
        // UNKNOWN matches no case and leaves all three radios as they were.
        switch (previewMode) {
            case MUTE:
                checkOnly(radioMute);
                break;
            case NO_PREVIEW:
                checkOnly(radioHighlights);
                break;
            case PREVIEW:
                checkOnly(radioAllMessages);
                break;
        }
    }

    private void setupClickListeners() {
        // Each row hands its own radio to selectLevel, so the radio's view id later decides the
        // saved mode.
        allMessagesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectLevel(radioAllMessages);
            }
        });
        highlightsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectLevel(radioHighlights);
            }
        });
        muteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectLevel(radioMute);
            }
        });
    }

    /**
     * Unchecks all three before checking one, so exactly one stays checked.
     */
    private void checkOnly(RadioButton radioButton) {
        radioAllMessages.setChecked(false);
        radioHighlights.setChecked(false);
        radioMute.setChecked(false);

        radioButton.setChecked(true);
    }

    /**
     * Checks only the one radio. All three buttons stay disabled until the save finishes or fails,
     * so two updates never overlap.
     */
    private void selectLevel(RadioButton radioButton) {
        // Tracked before the save starts, so the event is recorded even when the save fails.
        analyticsTracker.track("notifications_changed");
        // The radio is checked before saving; on a failed save it stays on the new choice, because
        // the error path only re-enables the rows.
        checkOnly(radioButton);

        disableButtons();

        PreviewMode previewMode;
        // Maps by view id, the reverse of selectPreviewMode: radio_all_messages gives PREVIEW,
        // radio_highlights gives NO_PREVIEW and radio_mute gives MUTE. The three listeners pass
        // only these radios, so the UNKNOWN default is never reached from them.
        switch (radioButton.getId()) {
            case R.id.radio_all_messages:
                previewMode = PreviewMode.PREVIEW;
                break;
            case R.id.radio_highlights:
                previewMode = PreviewMode.NO_PREVIEW;
                break;
            case R.id.radio_mute:
                previewMode = PreviewMode.MUTE;
                break;
            default:
                previewMode = PreviewMode.UNKNOWN;
        }

        // Uses the same chat_id test as loadSettings: a per-chat mode when the id is present, a
        // profile update otherwise.
        addSubscription((chatId != null ?
                chatRepository.setPreviewMode(chatId, previewMode)
                : userRepository.updateProfile(previewMode))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1() {

                    @Override
                    public void call(Object aVoid) {
                        onSaved((Void) aVoid);
                    }

                    private void onSaved(Void o) {
                        // Rows are re-enabled on the first emitted item; this is the only place
                        // the success path releases them.
                        enableButtons();
                    }
                }, new Action1() {
                    @Override
                    public void call(Object throwable) {
                        onSaveError((Throwable) throwable);
                    }

                    private void onSaveError(Throwable throwable) {
                        enableButtons();
                        handleError(throwable);
                    }
                }));
    }

    private void disableButtons() {
        allMessagesButton.setEnabled(false);
        highlightsButton.setEnabled(false);
        muteButton.setEnabled(false);
    }

    private void enableButtons() {
        allMessagesButton.setEnabled(true);
        highlightsButton.setEnabled(true);
        muteButton.setEnabled(true);
    }

    /**
     * startForChat opens the per-chat setting, and start opens the account-wide one.
     */
    public static void startForChat(Context context, String chatId) {
        Intent intent = new Intent(context, NotificationSettingsActivity.class);
        intent.putExtra("chat_id", chatId);
        context.startActivity(intent);
    }

    public static void start(Context context) {
        context.startActivity(new Intent(context, NotificationSettingsActivity.class));
    }
}
