/*
 * Runs the message composer for one chat thread. It restores and saves the draft, sends text
 * through the hosting activity, and starts the attachment, camera, GIF and live-location flows.
 * The fragment is the SearchTextWatcher's listener, so text events come back as a typing signal, a
 * member search for the mention popup, or the emoji picker. A member chosen in that popup returns
 * through accept and is inserted into the field. An image returned by the picker goes through
 * onImageSelected, which acts on the pendingUploadType that the camera and gallery paths set
 * beforehand.
 */
package co.welnevo.nelson.message;

import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import co.welnevo.nelson.R;
import co.welnevo.nelson.activity.GifPickerActivity;
import co.welnevo.nelson.activity.LiveLocationActivity;
import co.welnevo.nelson.activity.SnapActivity;
import co.welnevo.nelson.adapter.callback.ValueListener;
import co.welnevo.nelson.dialog.ImagePickerDialog;
import co.welnevo.nelson.fragment.MaskedFragment;
import co.welnevo.nelson.model.AppRepositories;
import co.welnevo.nelson.model.Person;
import co.welnevo.nelson.model.repositories.GroupRepository;
import co.welnevo.nelson.model.repositories.ProfileRepository;
import co.welnevo.nelson.model.repositories.TopicRepository;
import co.welnevo.nelson.service.FileUploadService;
import co.welnevo.nelson.util.MentionUtils;
import co.welnevo.nelson.util2.MediaUtils;
import co.welnevo.nelson.util2.UnsentMessageStore;
import co.welnevo.nelson.widget.AttachmentsMenu;
import co.welnevo.nelson.widget.SearchTextWatcher;
import co.welnevo.nelson.widget.popup.EmojiPicker;
import co.welnevo.nelson.widget.popup.MentionAdapter;

import java.util.ArrayList;
import java.util.List;

import rx.android.schedulers.AndroidSchedulers;
import rx.Observable;
import rx.functions.Action1;

public class MessageBoxFragment extends MaskedFragment implements ValueListener<Person>,
        ImagePickerDialog.ImageSelectionListener, SearchTextWatcher.SearchListener {
    private MessageHostListener hostListener;
    private Observable<List<Person>> membersObservable;
    private GroupRepository typingRepository;
    private ProfileRepository memberRepository;
    private UnsentMessageStore draftStore;
    private TopicRepository messageRepository;
    /**
     * Holds the camera-type dialog, the one dialog kept in a field, so onDetach can dismiss it if
     * it is still showing.
     */
    private AlertDialog dialog;
    private MentionAdapter mentionAdapter;
    private EmojiPicker emojiPicker;
    private SearchTextWatcher textWatcher;
    /**
     * 0 means no upload is pending. 1 is set by the normal camera and gallery paths, and makes the
     * next picked image go to FileUploadService.startUploadToSnap.
     */
    private int pendingUploadType;
    private String chatId;
    private String threadName;

    private AttachmentsMenu attachmentsMenu;
    private Button sendButton;
    private EditText composeField;

    public static MessageBoxFragment newInstance(FragmentManager fm, int viewId, String chatId,
                                                 String threadName) {
        // The argument keys must match the ones onCreate reads back. commit only schedules the
        // transaction, so the returned fragment is not attached yet when this method returns.
        MessageBoxFragment f = new MessageBoxFragment();

        Bundle args = new Bundle();
        args.putString("extra.chat.id", chatId);
        args.putString("extra.thread.name", threadName);
        f.setArguments(args);

        fm.beginTransaction().replace(viewId, f).commit();
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Assumes the fragment was made by newInstance; without arguments getArguments returns
        // null and the next line throws.
        Bundle extras = getArguments();
        chatId = extras.getString("extra.chat.id");
        threadName = extras.getString("extra.thread.name");
        messageRepository = AppRepositories.getInstance().getTopicRepository();
        memberRepository = AppRepositories.getInstance().getProfileRepository();
        typingRepository = AppRepositories.getInstance().getGroupRepository();
        // cacheWithInitialCapacity replays the first fetched member list to each later subscriber,
        // so every mention query filters that same list instead of fetching again. observeOn moves
        // results to the main thread because the filtering code updates views.
        membersObservable = memberRepository.getChatMembers(chatId).cacheWithInitialCapacity(1).observeOn(AndroidSchedulers.mainThread());
        textWatcher = new SearchTextWatcher(true, this);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Set here because setupComposer, which runs later from onViewCreated, reads the saved
        // draft from this store.
        draftStore = UnsentMessageStore.getInstance(context);

        // Only an activity that implements MessageHostListener becomes the host. Otherwise
        // hostListener stays null, and send, poll, location and video actions are skipped.
        if (context instanceof MessageHostListener) {
            hostListener = (MessageHostListener) context;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_message_box, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        attachmentsMenu = view.findViewById(R.id.attachments_menu);
        sendButton = view.findViewById(R.id.send_button);
        composeField = view.findViewById(R.id.compose_field);
        // The picker and mention adapter must exist before setupComposer runs, because it
        // registers the picker's send listener.
        emojiPicker = new EmojiPicker(getContext());
        mentionAdapter = new MentionAdapter(getContext(), this);
        setupComposer();

        attachmentsMenu.setListener(new AttachmentsMenu.AttachmentListener() {
            @Override
            public void onAttachmentSelected(AttachmentsMenu.AttachmentType type) {
                // This early return also blocks the GIF and live-location options, even though
                // they don't call the host.
                if (hostListener == null) {
                    return;
                }

                switch (type) {
                    case VIDEO:
                        hostListener.recordVideo();
                        break;
                    case CAMERA:
                        showCameraTypeDialog();
                        break;
                    case GALLERY:
                        pickFromGallery();
                        break;
                    case LOCATION:
                        hostListener.sendLocation();
                        break;
                    case POLL:
                        hostListener.openPollComposer(null);
                        break;
                    case LIVE_LOCATION:
                        // Live location asks for confirmation first. Only the positive button
                        // starts LiveLocationActivity; cancel just closes the dialog.
                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                        builder.setTitle(R.string.live_location_title);
                        builder.setMessage(R.string.live_location_subtitle);
                        builder.setPositiveButton(R.string.turn_on, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                LiveLocationActivity.start(getContext(), chatId, threadName);
                            }
                        });
                        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                            }
                        });
                        builder.show();
                        break;
                    case GIF:
                        GifPickerActivity.start(getContext(), chatId, threadName);
                        break;
                }
            }
        });

        placeholder();
    }

    @Override
    public void onDetach() {
        // Dismisses the camera-type dialog so it doesn't outlive the activity it was shown in,
        // then hides the keyboard before the fragment leaves.
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        MediaUtils.hideKeyboard(getActivity());
        super.onDetach();
    }

    private void placeholder() {

    }

    private void showCameraTypeDialog() {
        // The positive button opens the image picker camera-first and marks the result for upload.
        // The negative button skips the picker and opens SnapActivity directly, so
        // pendingUploadType stays as it was.
        this.dialog = new AlertDialog.Builder(getContext())
                .setTitle(R.string.camera_type)
                .setMessage(R.string.select_a_camera_type)
                .setPositiveButton(R.string.normal, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ImagePickerDialog.showCameraFirst(MessageBoxFragment.this);
                        // onImageSelected reads this value later, when the picked image comes back
                        // through the ImageSelectionListener callback.
                        pendingUploadType = 1;
                    }
                })
                .setNegativeButton(R.string.snap, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        openSnapCamera();
                    }
                })
                .create();

        dialog.show();
    }

    private void pickFromGallery() {
        // Marks the upload the same way as the normal camera path, but the picker opens on the
        // gallery.
        ImagePickerDialog.showGalleryFirst(this);
        pendingUploadType = 1;
    }

    private void openSnapCamera() { SnapActivity.launch(getContext(), chatId, threadName); }

    private void setupComposer() {
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (hostListener != null) {
                    // Whitespace-only text such as "   " trims to length 0 and is not sent. The
                    // field is still cleared in every case, even when there is no host.
                    if (composeField.getText().toString().trim().length() > 0) {
                        // MentionUtils.toPlainText turns the field's Editable into the string that
                        // is handed to the host.
                        hostListener.sendText(MentionUtils.toPlainText(composeField.getText()));
                    }
                }
                composeField.setText(null);
            }
        });

        // Restores the draft that onPause stored for this chat and thread; null means no draft was
        // stored.
        String lastMessage = draftStore.getMessage(chatId, threadName);
        if (lastMessage != null) {
            composeField.setText(lastMessage);
            if (lastMessage.length() > 0) {
                // For a draft "hello" (length 5), this puts the cursor at index 5, after the text.
                composeField.setSelection(lastMessage.length(), lastMessage.length());
            }
        }

        // The watcher is added after the draft is put back, so restoring it doesn't fire typing,
        // mention or query callbacks.
        composeField.addTextChangedListener(textWatcher);

        // The emoji picker's send action passes the current text to the host's poll composer as
        // its argument, then closes the picker.
        emojiPicker.setOnSendListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (hostListener != null) {
                    hostListener.openPollComposer(MentionUtils.toPlainText(composeField.getText()));
                }
                emojiPicker.hide();
            }
        });
    }

    /**
     * Writes the chosen person into the field's Editable, then closes the suggestion list.
     */
    private void insertMention(Person user) {
        MentionUtils.insertMention(composeField.getText(), user);
        mentionAdapter.hide();
    }

    /**
     * A query shows the emoji picker for the compose field, and onQueryCleared hides it again. The
     * search text itself is not used.
     */
    @Override
    public void onQuery(String search) {
        emojiPicker.show(composeField);
    }

    @Override
    public void onQueryCleared() {
        emojiPicker.hide();
    }

    @Override
    public void onMention(final String query) {
        // The first character of the query is the trigger, not part of the name.
        final String term = query.substring(1);
        // Each call adds a subscription; because the member list is cached, later calls filter the
        // stored list straight away. Matching is a case-insensitive substring test on the full
        // name. For the query "@ann", the term is "ann", which matches "Joanne Smith" because
        // "joanne smith" contains "ann".
        addSubscription(membersObservable.subscribe(new Action1<List<Person>>() {
            @Override
            public void call(List<Person> persons) {
                filterMentions(persons);
            }

            private void filterMentions(List<Person> persons) {
                List<Person> usersToShow = new ArrayList<>();
                for (Person user : persons) {
                    if (user.getFullName().toLowerCase().contains(term.toLowerCase())) {
                        usersToShow.add(user);
                    }
                }
                // The adapter is attached to the field before its items are set. An empty match
                // list is still passed on.
                mentionAdapter.attach(composeField);
                mentionAdapter.setItems(usersToShow);
            }
        }, new Action1<Throwable>() {
            @Override
            public void call(Throwable throwable) {
                onError(throwable);
            }

            private void onError(Throwable e) {
                showError(e);
            }
        }));
    }

    @Override
    public void onMentionCleared() {
        mentionAdapter.hide();
    }

    @Override
    public void onTextUpdated() {
        // Every text update sends a start-typing signal for this chat and thread. Success is
        // ignored and only errors are shown; the matching stop signal is sent in onDestroy.
        addSubscription(typingRepository.startTyping(chatId, threadName)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<Void>() {
                    @Override
                    public void call(Void aVoid) {
                        onComplete(aVoid);
                    }

                    private void onComplete(Void aVoid) {}
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        onError(throwable);
                    }

                    private void onError(Throwable e) {
                        showError(e);
                    }
                }));
    }

    @Override
    public void accept(Person user) {
        // The MentionAdapter was built with this fragment as its ValueListener, so any person it
        // passes back is inserted as a mention.
        insertMention(user);
    }

    @Override
    public void onPickerDismissed() {

    }

    @Override
    public void onImageSelected(Uri imageUri) {
        // Only type 1 starts an upload, to FileUploadService.startUploadToSnap with this chat and
        // thread; 0 or any other value ignores the image. Resetting to 0 afterwards stops a later
        // pick from reusing the old type.
        switch (pendingUploadType) {
            case 1:
                FileUploadService.startUploadToSnap(getContext(), imageUri, chatId, threadName);
                break;
        }

        pendingUploadType = 0;
    }

    @Override
    public void onPause() {
        // Leaving the composer keeps its text as the draft that setupComposer restores; an empty
        // field removes the draft. Mentions are kept as their tags, as sendText gets them.
        draftStore.setMessage(chatId, threadName, MentionUtils.toPlainText(composeField.getText()));
        super.onPause();
    }

    @Override
    public void onDestroy() {
        // Sends stop-typing for this chat and thread as the fragment is destroyed, pairing with
        // the start signals from onTextUpdated. Success is ignored and errors go to showError.
        typingRepository.stopTyping(chatId, threadName).subscribe(new Action1<Void>() {
            @Override
            public void call(Void aVoid) {
                onComplete(aVoid);
            }

            private void onComplete(Void aVoid) {}
        }, new Action1<Throwable>() {
            @Override
            public void call(Throwable throwable) {
                onError(throwable);
            }

            private void onError(Throwable e) {
                showError(e);
            }
        });
        super.onDestroy();
    }
}
