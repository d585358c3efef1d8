/*
 * Lists the media, polls or mentions of one chat or thread, as chosen by intent extras. onCreate
 * reads chat_id, thread_id, type and mentions_mode, and from the type it picks a layout manager, a
 * title and a list model. It then subscribes to one TopicRepository stream, and each emission from
 * that stream replaces the ChatAdapter's items on the main thread. The activity is also the
 * adapter's ChatEventListener, so taps come back here: images open a viewer, locations open a maps
 * app, and poll votes and deletions go to StatusRepository with the stored chat and thread ids.
 * The static start methods build the launching intents.
 */
package co.welnevo.nelson.activity;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Toast;

import co.welnevo.nelson.R;
import co.welnevo.nelson.adapter.chat.ChatAdapter;
import co.welnevo.nelson.adapter.chat.GalleryViewFactory;
import co.welnevo.nelson.list.ArrayListModel;
import co.welnevo.nelson.list.GroupedModel;
import co.welnevo.nelson.list.ListModel;
import co.welnevo.nelson.list.HeadFooterListModel;
import co.welnevo.nelson.dialog.SnapDialogFragment;
import co.welnevo.nelson.model.AppRepositories;
import co.welnevo.nelson.model.data.Identifier;
import co.welnevo.nelson.model.data.Poll;
import co.welnevo.nelson.model.data.PollOption;
import co.welnevo.nelson.model.data.Snap;
import co.welnevo.nelson.model.attachment.MediaAttachment;
import co.welnevo.nelson.model.repositories.StatusRepository;
import co.welnevo.nelson.model.repositories.TopicRepository;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;

public class AttachmentsListActivity extends BaseActivity implements ChatAdapter.ChatEventListener {

    /**
     * Normalized type code from the intent. It drives both the layout choice and the repository
     * query, and 99 selects the grouped polls list.
     */
    private int type;
    private String chatId;
    /**
     * Null when the activity is started through start(context, chatId, type), which puts no
     * thread_id, so onCreate asks for chat-wide media instead of thread media.
     */
    private String threadId;
    private RecyclerView recyclerView;
    private Toolbar toolbar;
    private TopicRepository topicRepository;
    private StatusRepository statusRepository;
    private ChatAdapter adapter;
    /**
     * When true, the list shows mentions instead of media, and the type-based title is replaced by
     * the mentions title.
     */
    private boolean mentionsMode;

    @Override
    public void accept(Snap item) {
        openAttachment((Snap) item);
    }

    /**
     * Only type 2 and type 4 do anything. Type 2 opens the image viewer with the attachment URL,
     * type 4 opens a map at the attachment's coordinates, and every other type is ignored.
     */
    public void openAttachment(Snap attachment) {
        switch(attachment.getType()) {
            case 2:
                ViewImageActivity.launch(this, null, attachment.getAttachmentUrl());
                break;
            case 4:
                double latitude = attachment.getLatitude();
                // openMap takes longitude first, matching the parameter order of geoUri.
                openMap(attachment.getLongitude(), latitude);
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent launchIntent = getIntent();
        chatId = launchIntent.getStringExtra("chat_id");
        threadId = launchIntent.getStringExtra("thread_id");
        // A missing extra reads as 0, the same value normalizeType gives unknown codes. So
        // startMentions, which puts no type, ends up with type 0.
        type = normalizeType(launchIntent.getIntExtra("type", 0));
        mentionsMode = launchIntent.getBooleanExtra("mentions_mode", false);

        setContentView(R.layout.activity_recyclerview);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        recyclerView = (RecyclerView) findViewById(R.id.recycler_view);

        topicRepository = AppRepositories.getInstance().getTopicRepository();
        statusRepository = AppRepositories.getInstance().getStatusRepository();

        toolbar.setNavigationIcon(R.drawable.ic_arrow_back_white_24dp);

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        RecyclerView.LayoutManager layoutManager;

        GalleryViewFactory viewFactory = new GalleryViewFactory();

        ListModel listModel;

        int title;

        // Example: type 4 gives a three-column grid titled shared locations, type 3 shares the
        // two-column staggered gallery of type 2, and 0 or 1 fall to the default single-column
        // list.
        switch(type) {
            case 2:
            case 3:
                int largeGrid = 2;
                int orientation = StaggeredGridLayoutManager.VERTICAL;
                layoutManager = new StaggeredGridLayoutManager(largeGrid, orientation);
                title = R.string.gallery;
                listModel = new ArrayListModel();
                break;
            case 4:
                int smallGrid = 3;
                layoutManager = new GridLayoutManager(this, smallGrid);
                title = R.string.shared_locations;
                listModel = new ArrayListModel();
                break;
            case 99:
                layoutManager = new LinearLayoutManager(this);
                title = R.string.thread_polls;
                Identifier activePolls = new Identifier(R.string.active_polls);
                Identifier expiredPolls = new Identifier(R.string.expired);
                // Polls are split into two groups by expiry, with the active heading passed as
                // head and the expired heading as footer; see createPollsModel.
                listModel = createPollsModel(activePolls, expiredPolls);
                break;
            default:
                layoutManager = new LinearLayoutManager(this);
                title = R.string.attachments;
                listModel = new ArrayListModel();
                break;
        }

        // The activity passes itself as the event listener, so every ChatAdapter callback below
        // lands on this instance.
        adapter = new ChatAdapter(this, listModel, viewFactory, this);

        Observable<Snap[]> observable;

        // There are three sources: thread media when a thread id is present, chat media otherwise,
        // and mentions in mentions mode whatever the type. In mentions mode the layout and list
        // model chosen above still come from the type.
        if (!mentionsMode) {
            if (threadId != null) {
                observable = topicRepository.getThreadMedia(chatId, threadId, type);
            } else {
                observable = topicRepository.getMedia(chatId, type);
            }
        } else {
            observable = topicRepository.getMentions(chatId, threadId);
            title = R.string.recent_mentions;
        }

        toolbar.setTitle(title);
        recyclerView.setAdapter(adapter);
        recyclerView.setLayoutManager(layoutManager);

        // Each emission is treated as a full snapshot: the adapter is cleared and refilled item by
        // item on the main thread. An empty array leaves the list empty.
        addSubscription(observable.observeOn(AndroidSchedulers.mainThread()).subscribe(new Action1<Snap[]>() {
            @Override
            public void call(Snap[] snaps) {
                adapter.clearItems();
                for (Snap snap : snaps) {
                    adapter.insertItem(snap);
                }
            }
        }, new Action1<Throwable>() {
            @Override
            public void call(Throwable throwable) {
                handleError(throwable);
            }
        }));
    }

    /**
     * Group key: head for a snap whose poll is not expired, footer for one whose poll is expired,
     * and null for any item that is not a snap or carries no poll.
     */
    private HeadFooterListModel createPollsModel(final Identifier head, final Identifier footer) {
        return new HeadFooterListModel(head, footer, new GroupedModel.GroupKeyProvider() {
            @Override
            public Object getGroupKey(Object item) {
                if (item instanceof Snap) {
                    Poll poll = ((Snap)item).getPoll();
                    if(poll != null) {
                        if (poll.isExpired()) {
                            return footer;
                        } else {
                            return head;
                        }
                    }
                }
                return null;
            }
        });
    }

    // Unknown type codes fall back to 0
    private int normalizeType(int launchIntent) {
        switch(launchIntent) {
            case 1:
                return 1;
            case 2:
                return 2;
            case 3:
                return 3;
            case 4:
                return 4;
            case 99:
                return 99;
        }

        return 0;
    }

    @Override
    public void onItemSelected(Snap item) {

    }

    @Override
    public void onItemChecked(boolean checked, Snap snap) {

    }

    @Override
    public void onDeletePoll(Snap snap) {
        // The poll is addressed by chat id, thread id and the snap's key. Success needs no action
        // here, and errors go to handleError.
        statusRepository.removePoll(chatId, threadId, snap.getKey()).subscribe(new Action1<Void>() {
            @Override
            public void call(Void aVoid) {

            }
        }, new Action1<Throwable>() {
            @Override
            public void call(Throwable throwable) {
                handleError(throwable);
            }
        });
    }

    @Override
    public void onVote(final PollOption option) {
        // The vote sends the option's message id and key. The confirmation toast runs on the main
        // thread via observeOn.
        statusRepository.vote(chatId, threadId, option.getMessageId(), option.getKey())
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe(new Action1<Void>() {
            @Override
            public void call(Void aVoid) {
                Toast.makeText(AttachmentsListActivity.this, "Voted!", Toast.LENGTH_SHORT).show();
            }
        }, new Action1<Throwable>() {
            @Override
            public void call(Throwable throwable) {
                handleError(throwable);
            }
        });
    }

    @Override
    public void onItemUpdated(Snap snap) {

    }

    @Override
    public void onAddPollOption(PollOption option) {

    }

    @Override
    public void onOpenPollDetails(String pollId, String answer) {
        // The stored chat and thread ids are passed along so the details screen refers to the same
        // conversation.
        PollDetailsActivity.start(this, chatId, threadId, pollId, answer);
    }

    @Override
    public void onAttachmentSelected(MediaAttachment attachment) {
        // Any media attachment selected in the adapter opens in the video viewer with its URL.
        ViewVideoActivity.start(this, null, attachment.getUrl());
    }

    @Override
    public void onItemHighlighted(Snap item) {

    }

    @Override
    public void onItemPreview(Snap item) {
        // Shows the snap in a dialog fragment on this activity's fragment manager, together with
        // the chat and thread ids.
        SnapDialogFragment.showSnap(getSupportFragmentManager(), chatId, threadId, item);
    }

    @Override
    public void onUnlike(Snap item) {

    }

    @Override
    public void onLike(Snap item) {

    }

    private Uri geoUri(final double lng, final double lat) {
        // The query takes latitude first, for example geoUri(2.35, 48.85) yields
        // geo:0,0?q=48.85,2.35.
        String spec = "geo:0,0?q=";
        String detail = lat + "," + lng;
        return Uri.parse(spec + detail);
    }

    private void openMap(double lng, double lat) {
        final Uri uri = geoUri(lng, lat);
        final Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        // The intent is limited to the one package named here, so no other map app is offered.
        // When that package is absent, resolveActivity returns null and the tap does nothing.
        intent.setPackage("com.google.android.apps.maps");

        // Attempt to start an activity that can handle the Intent
        if (intent.resolveActivity(getPackageManager()) != null) {
            startActivity(intent);
        }
    }

    /**
     * Includes thread_id so onCreate loads thread media. mentions_mode is left unset, so it reads
     * false.
     */
    public static void start(Context context, String chatId, String threadId, int type) {
        Intent intent = new Intent(context, AttachmentsListActivity.class);
        intent.putExtra("chat_id", chatId);
        intent.putExtra("thread_id", threadId);
        intent.putExtra("type", type);
        context.startActivity(intent);
    }

    /**
     * Omits thread_id, so threadId is null and onCreate requests chat-wide media for the type.
     */
    public static void start(Context context, String chatId, int type) {
        Intent intent = new Intent(context, AttachmentsListActivity.class);
        intent.putExtra("chat_id", chatId);
        intent.putExtra("type", type);
        context.startActivity(intent);
    }

    /**
     * Opens the list in mentions mode, which uses getMentions with the chat and thread ids.
     */
    public static void startMentions(Context context, String chatId, String threadId) {
        Intent intent = new Intent(context, AttachmentsListActivity.class);
        intent.putExtra("chat_id", chatId);
        intent.putExtra("thread_id", threadId);
        // No type extra is put, so the type normalizes to 0 and the layout is the default
        // single-column list.
        intent.putExtra("mentions_mode", true);
        context.startActivity(intent);
    }
}
