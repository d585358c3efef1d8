/*
 * Screen for one chat thread, or for a direct conversation when the intent carries another user's
 * id. onCreate reads the ids from the intent, takes its repositories from AppRepositories, builds
 * a message list fragment, a message box fragment and an options drawer, and then subscribes to
 * four streams. Those streams carry the group, the thread, the typing users and the live-location
 * access, and update the toolbar and the live-location button on the main thread. As
 * MessageHostListener it serves the fragments' requests to send text or location, to record video
 * and to open or close a poll screen. A poll screen replaces one container and masks the other
 * fragment, and Back closes it before leaving. Video capture goes through an external camera app,
 * and the output file survives activity recreation through the saved state.
 */
package co.welnevo.nelson.message;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import co.welnevo.nelson.R;
import co.welnevo.nelson.activity.BaseActivity;
import co.welnevo.nelson.activity.LiveLocationActivity;
import co.welnevo.nelson.fragment.MessagingOptionsFragment;
import co.welnevo.nelson.model.AppRepositories;
import co.welnevo.nelson.model.Person;
import co.welnevo.nelson.model.attachment.Attachment;
import co.welnevo.nelson.model.attachment.LocationAttachment;
import co.welnevo.nelson.model.location.LocationSource;
import co.welnevo.nelson.model.data.Conversation;
import co.welnevo.nelson.model.data.Group;
import co.welnevo.nelson.model.data.Poll;
import co.welnevo.nelson.model.data.Snap;
import co.welnevo.nelson.model.data.TimedAccess;
import co.welnevo.nelson.model.repositories.FeedRepository;
import co.welnevo.nelson.model.repositories.GroupRepository;
import co.welnevo.nelson.model.repositories.PostRepository;
import co.welnevo.nelson.model.repositories.TopicRepository;
import co.welnevo.nelson.model.repositories.UserRepository;
import co.welnevo.nelson.service.FileUploadService;
import co.welnevo.nelson.util2.MediaUtils;

import java.io.File;
import java.util.List;

import rx.Single;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.functions.Func1;

public class MessageActivity extends BaseActivity
        implements Toolbar.OnMenuItemClickListener, MessageHostListener {
    private MessageListFragment contentFragment;
    private MessageBoxFragment bottomFragment;
    private String chatId;
    private String threadName;
    private TopicRepository messageRepository;
    private PostRepository chatRepository;
    private FeedRepository threadRepository;
    private Toolbar toolbar;
    private DrawerLayout drawerLayout;
    private GroupRepository typingRepository;
    private LocationSource locationProvider;
    private UserRepository liveLocationRepository;
    private View liveLocationButton;

    /**
     * Tab indexes name the container a poll screen occupies: 0 is bottom_toolbar_container and 1
     * is content_container. They go to PollCreationFragment and come back through
     * onAttachmentAdded and closePollCreation.
     */
    private final int BOTTOM_TAB = 0;
    private final int CONTENT_TAB = 1;
    /**
     * When true, sends go to otherUserId as direct messages; when false, they go to chatId and
     * threadName.
     */
    private boolean isDirect = false;
    private String otherUserId;
    /**
     * The camera app writes its recording here. It is set before the capture intent launches and
     * read in onActivityResult.
     */
    private File videoFile;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_message);
        chatRepository = AppRepositories.getInstance().getPostRepository();
        messageRepository = AppRepositories.getInstance().getTopicRepository();
        threadRepository = AppRepositories.getInstance().getFeedRepository();
        typingRepository = AppRepositories.getInstance().getGroupRepository();
        liveLocationRepository = AppRepositories.getInstance().getUserRepository();
        locationProvider = AppRepositories.getInstance().getLocationSource();

        // The capture app may outlive this activity; the file it records to comes back here.
        if (savedInstanceState != null) {
            // The key must match the one written in onSaveInstanceState; the stored value is null
            // when no recording had been started.
            videoFile = (File) savedInstanceState.getSerializable("video.file");
        }
        otherUserId = getIntent().getStringExtra("extra.other.user.id");
        chatId = getIntent().getStringExtra("extra.chat.id");
        threadName = getIntent().getStringExtra("extra.thread.name");
        isDirect = otherUserId != null;
        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        // Runs before subscribeToStreams, because every stream callback writes to the toolbar
        // field that this call sets.
        setupToolbarMenu();

        findViewById(R.id.content_container);
        // Locked closed, the drawer cannot be swiped open; onMenuItemClick opens it in code, which
        // the lock mode still allows.
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        liveLocationButton = findViewById(R.id.live_location_button);
        liveLocationButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LiveLocationActivity.start(MessageActivity.this, chatId, threadName);
            }
        });
        // Both fragment references are kept so that closing a poll screen can replace them back
        // into their containers.
        contentFragment = MessageListFragment.newInstance(
                getSupportFragmentManager(),
                R.id.content_container,
                chatId, threadName);
        bottomFragment = MessageBoxFragment.newInstance(
                getSupportFragmentManager(), R.id.bottom_toolbar_container,
                chatId, threadName);
        MessagingOptionsFragment.attachTo(getSupportFragmentManager(), R.id.right_drawer,
                chatId, threadName);

        // Subscribed last, once the toolbar and the live-location button exist for the callbacks
        // to update.
        subscribeToStreams();
    }

    private void subscribeToStreams() {
        // Puts the group name in the subtitle. The typing stream writes the same subtitle, so
        // whichever emits last is shown.
        addSubscription(chatRepository.getGroup(chatId)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<Group>() {
                    @Override
                    public void call(Group group) {
                        onGroupLoaded(group);
                    }

                    public void onGroupLoaded(Group group) {
                        toolbar.setSubtitle(group.getName());
                    }
                },
                        new Action1<Throwable>() {
                            @Override
                            public void call(Throwable throwable) {
                                onError(throwable);
                            }

                            public void onError(Throwable throwable) {
                                handleError(throwable);
                            }
                        }));


        // Each emission checks expiry again, so a thread that expires while the screen is open
        // shows the expiry dialog.
        addSubscription(threadRepository.getThread(chatId, threadName)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<Conversation>() {
                       @Override
                       public void call(Conversation conversation) {
                           onConversationLoaded(conversation);
                       }

                       public void onConversationLoaded(Conversation conversation) {
                           if (!conversation.isExpired()) {
                               toolbar.setTitle(conversation.getHashtag());
                           } else {
                               showThreadExpiredDialog();
                           }
                       }
                   },
                        new Action1<Throwable>() {
                            @Override
                            public void call(Throwable throwable) {
                                onError(throwable);
                            }

                            public void onError(Throwable throwable) {
                                handleError(throwable);
                            }
                        }));

        // Each emitted list replaces the subtitle through showTypingUsers.
        addSubscription(
                typingRepository.getTypingUsers(chatId, threadName)
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new Action1<List<Person>>() {
                            @Override
                            public void call(List<Person> typingUsers) {
                                onTypingUsers(typingUsers);
                            }

                            public void onTypingUsers(List<Person> typingUsers) {
                                showTypingUsers(typingUsers);
                            }
                        },
                                new Action1<Throwable>() {
                                    @Override
                                    public void call(Throwable throwable) {
                                        onError(throwable);
                                    }

                                    public void onError(Throwable throwable) {
                                        handleError(throwable);
                                    }
                                }));

        // The button shows only while access reports temporary enablement; for any other emitted
        // state it is removed from layout with GONE.
        addSubscription(
                liveLocationRepository.getLiveLocationAccess(chatId, threadName)
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new Action1<TimedAccess>() {
                            @Override
                            public void call(TimedAccess access) {
                                onAccessChanged(access);
                            }

                            public void onAccessChanged(TimedAccess access) {
                                if (access.isTemporarilyEnabled()) {
                                    liveLocationButton.setVisibility(View.VISIBLE);
                                } else {
                                    liveLocationButton.setVisibility(View.GONE);
                                }
                            }
                        },
                                new Action1<Throwable>() {
                                    @Override
                                    public void call(Throwable throwable) {
                                        onError(throwable);
                                    }

                                    public void onError(Throwable throwable) {
                                        handleError(throwable);
                                    }
                                }));
    }

    /**
     * For example, [A] gives n_is_typing with A, and [A, B, C] gives n_and_m_more_are_typing with
     * A and 2. An empty list restores "#" plus the thread name.
     */
    private void showTypingUsers(List<Person> typingUsers) {
        if (typingUsers.size() == 1) {
            toolbar.setSubtitle(getString(R.string.n_is_typing,
                    typingUsers.get(0)));
        } else if (typingUsers.size() > 1) {
            toolbar.setSubtitle(getString
                    (R.string.n_and_m_more_are_typing,
                            typingUsers.get(0),
                            typingUsers.size() - 1));
        } else {
            toolbar.setSubtitle("#" + threadName);
        }
    }

    private void showThreadExpiredDialog() {
        // The Close handler can stay empty: pressing a dialog button dismisses the dialog, and
        // onDismiss then finishes the activity. Dismissing it any other way finishes it too.
        new AlertDialog.Builder(this)
                .setTitle(R.string.thread_has_expired)
                .setMessage(R.string.thread_expired_details)
                .setPositiveButton(R.string.close, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                })
                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        MessageActivity.this.finish();
                    }
                })
                .create()
                .show();
    }

    private void setupToolbarMenu() {
        toolbar = setupToolbar();
        // setupToolbar may return null; the menu and click listener are attached only when it does
        // not.
        if (toolbar != null) {
            toolbar.inflateMenu(R.menu.menu_messaging_expiration);
            toolbar.setOnMenuItemClickListener(this);
        }
    }

    @Override
    public void sendLocation() {
        // Without permission nothing is sent yet. A grant arrives in onRequestPermissionsResult
        // under request code 0, which calls sendLocation again.
        if (checkLocationPermission()) {
            // Only the first location is used. If the source completes without one, toSingle
            // signals an error that reaches handleError.
            locationProvider.getLocation()
                    .first()
                    .toSingle()
                    .flatMap(new Func1<Object, Single<Snap>>() {
                        @Override
                        public Single<Snap> call(Object o) {
                            Location location = (Location) o;
                            LocationAttachment locationAttachment =
                                    new LocationAttachment(
                                            location.getLatitude(),
                                            location.getLongitude()
                                    );
                            return sendAttachment(locationAttachment);
                        }
                    })
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Action1<Snap>() {
                                   @Override
                                   public void call(Snap snap) {
                                       onSnapSent(snap);
                                   }

                                   public void onSnapSent(Snap snap) {
                                       //nothing to do here
                                   }
                               },
                            new Action1<Throwable>() {
                                @Override
                                public void call(Throwable throwable) {
                                    onError(throwable);
                                }

                                public void onError(Throwable throwable) {
                                    handleError(throwable);
                                }
                            });
        }

    }

    private Single<Snap> sendAttachment(Attachment attachment) {
        // For example, with an other-user id the attachment goes through
        // sendAttachment(otherUserId, ...); without one it goes through
        // sendAttachmentToThread(chatId, threadName, ...).
        return isDirect ?
                messageRepository.sendAttachment(otherUserId,
                        attachment) :
                messageRepository.sendAttachmentToThread(chatId,
                        threadName, attachment);
    }

    @Override
    public void recordVideo() {
        // If permission is missing, a request or a rationale is shown and recording does not
        // start. A grant does not restart it, because onRequestPermissionsResult acts only on
        // request code 0.
        if (checkStoragePermission()) {
            Intent intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
            // With no app able to handle video capture, the method returns without a message.
            if (intent.resolveActivity(getPackageManager()) != null) {
                File videoFile = MediaUtils.createTempImageFile(".mp4");
                if (videoFile == null) {
                    Toast.makeText(this,
                            R.string.error_failed_create_file,
                            Toast.LENGTH_LONG).show();
                } else {
                    // Stored before the capture app launches, so that onActivityResult, and any
                    // saved state in between, can find the output file.
                    this.videoFile = videoFile;
                    intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(videoFile));
                    // In MediaStore, quality 1 asks for high quality, and the duration limit is
                    // given in seconds, 25 here.
                    intent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 1);
                    intent.putExtra(MediaStore.EXTRA_DURATION_LIMIT, 25L);
                    intent.putExtra(MediaStore.EXTRA_FINISH_ON_COMPLETION, true);
                    // Request code 4 is the one that onActivityResult checks before uploading.
                    startActivityForResult(intent, 4);
                }
            }
        }
    }

    @Override
    public void onAttachmentAdded(int tabIndex, Poll poll) {
        // Puts that tab's own fragment back into the container the poll screen used and unmasks
        // the fragment in the other container; other indexes are ignored.
        switch (tabIndex) {
            case BOTTOM_TAB:
                getSupportFragmentManager().beginTransaction().replace(R.id.bottom_toolbar_container,
                        bottomFragment).commit();
                contentFragment.hideMask();
                break;
            case CONTENT_TAB:
                getSupportFragmentManager().beginTransaction().replace(R.id.content_container,
                        contentFragment).commit();
                bottomFragment.hideMask();
                break;
        }
    }

    @Override
    public void closePollCreation(int tabIndex) {
        // Back press calls this too, with the tab worked out from whichever container currently
        // holds a PollCreationFragment.
        switch (tabIndex) {
            case BOTTOM_TAB:
                getSupportFragmentManager().beginTransaction().replace(R.id.bottom_toolbar_container,
                        bottomFragment).commit();
                contentFragment.hideMask();
                break;
            case CONTENT_TAB:
                getSupportFragmentManager().beginTransaction().replace(R.id.content_container,
                        contentFragment).commit();
                bottomFragment.hideMask();
                break;
        }
    }

    /**
     * Opens the poll screen in the content container, tagged CONTENT_TAB, and hides the message
     * box. Back then restores it through closePollCreation(CONTENT_TAB).
     */
    @Override
    public void openPollEditor(Snap snap) {
        PollCreationFragment.newInstance(getSupportFragmentManager(),
                R.id.content_container,
                CONTENT_TAB, chatId, threadName,
                snap.getText(), snap.getUserName(),
                snap.getUserProfileUrl(),
                snap.getKey());
        // The mask stays on until closePollCreation(CONTENT_TAB) or onAttachmentAdded(CONTENT_TAB)
        // calls hideMask.
        bottomFragment.showMask();
    }

    /**
     * This is the bottom-container counterpart of openPollEditor. Only the question is passed; the
     * remaining arguments are null.
     */
    @Override
    public void openPollComposer(String question) {
        PollCreationFragment.newInstance(getSupportFragmentManager(),
                R.id.bottom_toolbar_container,
                BOTTOM_TAB,
                chatId, threadName, question,
                null, null, null);
        // Counterpart of the mask in openPollEditor, lifted by closePollCreation(BOTTOM_TAB).
        contentFragment.showMask();
    }

    @Override
    public void onBackPressed() {
        // The content container is checked first; Back leaves the activity only when neither
        // container holds a poll screen.
        if (getSupportFragmentManager().findFragmentById(R.id.content_container)
                instanceof PollCreationFragment) {
            closePollCreation(CONTENT_TAB);
        } else if (getSupportFragmentManager().findFragmentById(R.id.bottom_toolbar_container)
                instanceof PollCreationFragment) {
            closePollCreation(BOTTOM_TAB);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public boolean sendText(String text) {
        MediaUtils.hideKeyboard(this);

        // A text-only snap; its other five constructor arguments are null.
        Snap snap = new Snap(text, null,
                null, null, null, null);
        // Sending is asynchronous and its result callback does nothing, so the method returns true
        // at once, whatever the outcome.
        addSubscription((isDirect ?
                messageRepository.sendMessage(otherUserId, snap) :
                messageRepository.sendMessageToThread(chatId, threadName, snap))
                .subscribe(new Action1<Snap>() {
                               @Override
                               public void call(Snap snap) {
                                   onSnapSent(snap);
                               }

                               public void onSnapSent(Snap snap) {
                                   //nothing to do here
                               }

                           },
                        new Action1<Throwable>() {
                            @Override
                            public void call(Throwable throwable) {
                                onError(throwable);
                            }

                            public void onError(Throwable throwable) {
                                handleError(throwable);
                            }

                        }
                )
        );
        return true;
    }


    private boolean checkLocationPermission() {
        boolean isGranted = true;
        int permissionCheck = android.support.v4.content.ContextCompat.checkSelfPermission(this,
                Manifest.permission.ACCESS_FINE_LOCATION);
        // Returns false on any call without the grant, after starting either the rationale or the
        // system request, so callers must wait for the permission callback.
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            isGranted = false;
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.ACCESS_FINE_LOCATION)) {
                showLocationPermissionRationale();
            } else {
                requestLocationPermission();
            }
        }
        return isGranted;
    }

    private void showLocationPermissionRationale() {
        AlertDialog.Builder builder =
                new AlertDialog.Builder(this);
        builder.setTitle(R.string.title_describe_permissions);
        builder.setMessage(R.string.msg_location_describe_permissions);
        // Only the OK button goes on to the system request; closing the dialog any other way asks
        // for nothing.
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                requestLocationPermission();
            }
        });
        builder.show();
    }

    private void requestLocationPermission() {
        // Request code 0 is the case that onRequestPermissionsResult handles by retrying
        // sendLocation.
        ActivityCompat.requestPermissions(this,
                new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                0);
    }

    private boolean checkStoragePermission() {
        boolean isGranted = true;
        int permissionCheck = android.support.v4.content.ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            isGranted = false;
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showStoragePermissionRationale();
            } else {
                requestStoragePermission();
            }
        }
        return isGranted;
    }

    private void showStoragePermissionRationale() {
        AlertDialog.Builder builder =
                new AlertDialog.Builder(this);
        builder.setTitle(R.string.title_describe_permissions);
        builder.setMessage(R.string.msg_write_describe_permissions);
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                requestStoragePermission();
            }
        });
        builder.show();
    }

    private void requestStoragePermission() {
        // Request code 1 identifies the storage request.
        ActivityCompat.requestPermissions(this,
                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                1);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled or failed capture uploads nothing.
        if (requestCode == 4 &&
                resultCode == RESULT_OK) {
            uploadVideo(videoFile);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved even when null; onCreate reads it back under the same key.
        outState.putSerializable("video.file", videoFile);
    }

    private void uploadVideo(File videoFile) {
        // The upload goes to FileUploadService with the file's Uri and the current chat and
        // thread.
        FileUploadService.startUploadWithTitle(this,
                Uri.fromFile(videoFile), chatId, threadName);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults) {
        switch (requestCode) {
            case 0: {
                // An empty result array, as when the request is interrupted, counts as a denial
                // and shows the toast.
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    sendLocation();
                } else {
                    Toast.makeText(MessageActivity.this,
                            R.string.error_cant_send_location_without_permission,
                            Toast.LENGTH_SHORT)
                            .show();
                }
            }
            break;
        }
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_menu:
                // Toggles the right-hand drawer, the only way to open it while it is locked
                // closed.
                if (drawerLayout.isDrawerOpen(Gravity.END)) {
                    drawerLayout.closeDrawer(Gravity.END);
                } else {
                    drawerLayout.openDrawer(Gravity.END);
                }
                break;
            case R.id.action_expiration:
                Toast.makeText(this, "TBD", Toast.LENGTH_SHORT).show();
                break;
        }
        // Returns false for every item, including the two it handles.
        return false;
    }

    public static void start(Context context, String chatId,
                             String threadName) {
        // Opens the screen in thread mode: createIntent sets no other-user id, so isDirect stays
        // false.
        context.startActivity(createIntent(context, null,
                chatId, threadName));
    }

    public static Intent createIntent(Context context,
                                      String chatName,
                                      String chatId,
                                      String threadName) {
        // The chat name goes into the intent as well, under "extra.chat.name"; start passes null
        // for it.
        Intent intent = new Intent(context,
                MessageActivity.class);
        intent.putExtra("extra.chat.id", chatId);
        intent.putExtra("extra.thread.name", threadName);
        intent.putExtra("extra.chat.name", chatName);
        return intent;
    }

}
