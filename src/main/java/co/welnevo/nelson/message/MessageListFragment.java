/*
 * Shows the messages of one chat thread in a list that stacks from the bottom edge. Loading first
 * fetches the newest 20 messages, then watches the thread so that added, changed and deleted
 * messages update the adapter as they arrive. Scrolling asks for the 20 messages before the key of
 * the top item. This paging is turned on when the first page comes back full, or when that first
 * load fails. Item events from the ChatAdapter, whose listener is this fragment, become likes,
 * votes, poll edits, option adds and deletions through the repositories, or open viewers, maps and
 * poll screens.
 */
package co.welnevo.nelson.message;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Interpolator;
import android.view.animation.OvershootInterpolator;
import android.widget.ImageView;
import android.widget.Toast;

import co.welnevo.nelson.R;
import co.welnevo.nelson.adapter.chat.ChatAdapter;
import co.welnevo.nelson.activity.PollDetailsActivity;
import co.welnevo.nelson.activity.ViewImageActivity;
import co.welnevo.nelson.activity.ViewVideoActivity;
import co.welnevo.nelson.adapter.EndlessScrollListener;
import co.welnevo.nelson.dialog.SnapDialogFragment;
import co.welnevo.nelson.model.AppRepositories;
import co.welnevo.nelson.model.Change;
import co.welnevo.nelson.model.attachment.MediaAttachment;
import co.welnevo.nelson.model.attachment.SystemAttachment;
import co.welnevo.nelson.model.attachment.VotableMedia;
import co.welnevo.nelson.model.data.PollOption;
import co.welnevo.nelson.model.data.Snap;
import co.welnevo.nelson.model.repositories.StatusRepository;
import co.welnevo.nelson.model.repositories.TopicRepository;
import co.welnevo.nelson.fragment.MaskedFragment;

import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;

public class MessageListFragment extends MaskedFragment implements ChatAdapter.ChatEventListener {
    private ChatAdapter adapter;
    private MessageHostListener hostListener;
    private String chatId;
    private String threadName;

    private StatusRepository pollRepository;
    private TopicRepository messageRepository;

    /**
     * Starts disabled. loadMessages enables it based on the first page, and loadOlderMessages
     * reports back to it through setLoading.
     */
    private EndlessScrollListener scrollListener;

    private RecyclerView recyclerView;
    private View iconOverlay;
    private ImageView icon;
    private Interpolator interpolator;

    public static MessageListFragment newInstance(FragmentManager fm, int viewId, String chatId,
                                                  String threadName) {
        // createArguments builds the fragment with its chat and thread arguments. This method also
        // commits a transaction that replaces whatever fragment is in viewId.
        MessageListFragment f = createArguments(chatId, threadName);

        fm.beginTransaction().replace(viewId, f).commit();
        return f;
    }

    /**
     * Returns the fragment without adding it anywhere, so callers can place it in their own
     * transaction. onCreate reads these same keys back.
     */
    public static MessageListFragment createArguments(String chatId, String threadName) {
        MessageListFragment f = new MessageListFragment();

        Bundle args = new Bundle();
        args.putString("extra.chat.id", chatId);
        args.putString("extra.thread.name", threadName);
        f.setArguments(args);

        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        messageRepository = AppRepositories.getInstance().getTopicRepository();
        pollRepository = AppRepositories.getInstance().getStatusRepository();

        Bundle extras = getArguments();
        // The arguments must have been set by createArguments; otherwise getArguments returns null
        // and this line throws.
        chatId = extras.getString("extra.chat.id");
        threadName = extras.getString("extra.thread.name");

        interpolator = new OvershootInterpolator(3.f);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // hostListener stays null when the activity doesn't implement the interface, and
        // onItemSelected then does nothing.
        if (context instanceof MessageHostListener) {
            hostListener = (MessageHostListener) context;
        }
        // The adapter is made here, before onViewCreated hands it to the RecyclerView, and a new
        // one is made on each attach.
        adapter = new ChatAdapter(getContext(), this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_message_list, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        recyclerView = view.findViewById(R.id.recycler_view);
        iconOverlay = view.findViewById(R.id.icon_overlay);
        icon = view.findViewById(R.id.icon);

        // The recycler and scroll listener must be set up first, because loadMessages resets the
        // listener and fills the adapter.
        setupRecycler();
        loadMessages();
    }

    private void setupRecycler() {
        recyclerView.setAdapter(adapter);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        // Items fill from the bottom, so a short list sits against the bottom edge rather than the
        // top.
        layoutManager.setStackFromEnd(true);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setItemAnimator(new jp.wasabeef.recyclerview.animators.SlideInUpAnimator());
        scrollListener = new EndlessScrollListener(layoutManager) {
            @Override
            public boolean onLoadMore() {
                loadOlderMessages();
                return true;
            }
        };
        recyclerView.addOnScrollListener(scrollListener);
        // Paging stays off until the first page shows whether older messages may exist.
        scrollListener.setEnabled(false);
    }

    private void loadMessages() {
        // Clears the scroll listener's paging state before the first page is requested.
        scrollListener.reset();
        addSubscription(messageRepository.getLatestMessages(chatId, threadName, 20)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<Snap[]>() {
                    @Override
                    public void call(Snap[] snaps) {
                        onPageLoaded(snaps);
                    }

                    private void onPageLoaded(Snap[] snaps) {
                        adapter.addItems(snaps);
                        // A full page of 20 or more means older messages may exist, so paging is
                        // turned on. A page of, say, 12 keeps it off, since a short page ends the
                        // history.
                        scrollListener.setEnabled(snaps.length >= 20);
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        onError(throwable);
                    }

                    private void onError(Throwable e) {
                        showError(e);
                        // On error, paging is still enabled so that scrolling can request
                        // messages.
                        scrollListener.setEnabled(true);
                    }
                }));

        // Watches the same chat and thread, with the same limit of 20, for live changes.
        addSubscription(messageRepository.watchMessages(chatId, threadName, 20)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<Change<Snap>>() {
                    @Override
                    public void call(Change<Snap> change) {
                        onChange(change);
                    }

                    private void onChange(Change<Snap> change) {
                        switch (change.type) {
                            case ADDED:
                                // insertItem returns the new item's position, and the list scrolls
                                // there so the new message comes into view.
                                recyclerView.scrollToPosition(adapter.insertItem(change.value));
                                break;
                            case MODIFIED:
                                adapter.updateItem(change.value);
                                break;
                            case DELETED:
                                adapter.deleteItem(change.value);
                                break;
                            default:
                                break;
                        }
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        onError(throwable);
                    }

                    private void onError(Throwable e) {showError(e);}
                }));
    }

    private void loadOlderMessages() {
        // Position 0 is the top of the list, so its key marks the oldest loaded message, and the
        // request asks for messages before it. With a null key nothing is requested.
        String lastMessageId = adapter.getItem(0).getKey();
        if (lastMessageId != null) {
            addSubscription(messageRepository.getMessagesBefore(chatId, threadName, lastMessageId, 20)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(new Action1<Snap[]>() {
                @Override
                public void call(Snap[] snaps) {
                    onPageLoaded(snaps);
                }

                private void onPageLoaded(Snap[] snaps) {
                    adapter.addItems(snaps);
                    // Passes true when a full page of 20 came back and false for a shorter page.
                    // The error path below passes false as well.
                    scrollListener.setLoading(snaps.length >= 20);
                }
            }, new Action1<Throwable>() {
                @Override
                public void call(Throwable throwable) {
                    onError(throwable);
                }

                private void onError(Throwable e) {
                    scrollListener.setLoading(false);
                    showError(e);
                }
            }));
        }
    }

    public void openAttachment(Snap snap) {
        // A null snap or a detached fragment is ignored, since the cases below need the adapter,
        // the activity and the context.
        if (snap == null || isDetached()) {
            return;
        }

        // Type 1 toggles the item's highlight, 2 opens the image viewer, and 4 opens a map at the
        // stored coordinates. Any other type does nothing.
        switch (snap.getType()) {
            case 1:
                adapter.toggleHighlight(snap);
                break;
            case 2:
                openImage(null, snap.getAttachmentUrl());
                break;
            case 4:
                openMap(snap.getLatitude(), snap.getLongitude());
                break;
        }
    }

    /**
     * Shows the icon over the list, grows it from half to full size over 700 ms, then hides the
     * overlay when the animation ends. onLike and onUnlike call this before their request returns.
     */
    private void showLikeAnimation(int iconId) {
        icon.setImageResource(iconId);
        iconOverlay.setVisibility(View.VISIBLE);
        icon.setScaleX(0.5F);
        icon.setScaleY(0.5F);

        icon
                .animate()
                .scaleX(1.F)
                .scaleY(1.F)
                .setDuration(700)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        iconOverlay.setVisibility(View.GONE);
                    }
                })
                .start();
    }

    /**
     * For 52.37 and 4.89 this builds "geo:0,0?q=52.37,4.89", a geo URI whose q parameter holds the
     * coordinates to search for.
     */
    private Uri buildLocationUri(double latitude, double longitude) {
        return Uri.parse("geo:0,0?q=" + latitude + "," + longitude);
    }

    private void openMap(double latitude, double longitude) {
        Uri mapUri = buildLocationUri(latitude, longitude);
        Intent mapIntent = new Intent(Intent.ACTION_VIEW, mapUri);
        // The intent is limited to the Google Maps app. resolveActivity returns null when no
        // activity can handle it, and then nothing opens instead of startActivity throwing.
        mapIntent.setPackage("com.google.android.apps.maps");
        if (mapIntent.resolveActivity(getActivity().getPackageManager()) != null) {
            startActivity(mapIntent);
        }
    }

    private void openImage(String imageUri, String caption) {
        ViewImageActivity.launch(getActivity(), imageUri, caption);
    }

    @Override
    public void onItemSelected(Snap snap) {
        // Selecting an item opens it in the host's poll editor; without a host nothing happens.
        if (hostListener != null) {
            hostListener.openPollEditor(snap);
        }
    }

    @Override
    public void onItemChecked(boolean value, Snap snap) {
    }

    @Override
    public void onDeletePoll(Snap snap) {
        // Removes the poll keyed by the snap's key. Success is ignored and errors are shown.
        pollRepository.removePoll(chatId, threadName, snap.getKey()).subscribe(
                new Action1<Void>() {
                    @Override
                    public void call(Void aVoid) {
                        onComplete(aVoid);
                    }

                    private void onComplete(Void aVoid) {
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        onError(throwable);
                    }

                    private void onError(Throwable e) {
                        showError(e);
                    }
                }
        );
    }

    @Override
    public void onItemUpdated(Snap snap) {
    }

    @Override
    public void onAddPollOption(PollOption option) {
        // option.getMessageId names the poll message the option is added to. Success is ignored
        // and errors are shown.
        pollRepository.addPollOption(chatId, threadName, option.getMessageId(), option).subscribe(new Action1<Void>() {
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
    }

    @Override
    public void onVote(PollOption section) {
        // Completion is observed on the main thread because it shows a Toast. The subscription
        // ends with the fragment, so no toast is made after it has gone.
        addSubscription(pollRepository.vote(chatId, threadName, section.getMessageId(), section.getKey())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<Void>() {
                    @Override
                    public void call(Void aVoid) {
                        onComplete(aVoid);
                    }

                    private void onComplete(Void aVoid) {
                        Toast.makeText(getContext(), "Voted!", Toast.LENGTH_SHORT).show();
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
    public void onOpenPollDetails(String pollId, String ownerId) {
        PollDetailsActivity.start(getContext(), chatId, threadName, pollId, ownerId);
    }

    @Override
    public void accept(Snap snap) {
        // A null snap reaches openAttachment's null check.
        openAttachment(snap);
    }

    @Override
    public void onAttachmentSelected(MediaAttachment attachment) {
        ViewVideoActivity.start(getContext(), null, attachment.getUrl());
    }

    @Override
    public void onItemHighlighted(Snap snap) {
        // The system attachment's label is used as the id of another message. indexOfItemById
        // returns -1 when that message isn't in the loaded list, and then the list doesn't move.
        SystemAttachment systemAttachment = snap.getAttachment(SystemAttachment.class);
        int position = adapter.indexOfItemById(systemAttachment.getLabel());
        if (position > -1) {
            recyclerView.scrollToPosition(position);
        }
    }

    @Override
    public void onItemPreview(Snap item) {
        // Visible items are skipped by preview, unlike and like alike.
        if (item.isVisible()) {
            return;
        }

        // isLiked decides the outcome: not liked opens the snap in a dialog, while liked shows the
        // view-once toast instead.
        if (!item.getAttachment(VotableMedia.class).isLiked()) {
            SnapDialogFragment.showSnap(getActivity().getSupportFragmentManager(), chatId, threadName, item);
        } else {
            Toast.makeText(getContext(), R.string.snap_can_only_be_viewed_once, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onUnlike(final Snap item) {
        if (item.isVisible()) {
            return;
        }

        // The animation plays before the request finishes, so it shows at once. item is final so
        // the error handler below can use it.
        showLikeAnimation(R.drawable.ic_unlike_100dp);
        addSubscription(messageRepository.unlikeMessage(chatId, threadName, item.getKey())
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
                // On failure the adapter's entry is replaced with the item as it was passed in,
                // and the error is shown.
                adapter.replaceItem(item);
                showError(e);
            }
        }));
    }

    @Override
    public void onLike(final Snap item) {
        if (item.isVisible()) {
            return;
        }

        // Same pattern as onUnlike, with the like icon and likeMessage.
        showLikeAnimation(R.drawable.ic_like_100dp);
        addSubscription(messageRepository.likeMessage(chatId, threadName, item.getKey())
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
                // Puts the passed-in item back into the adapter when the like request fails.
                adapter.replaceItem(item);
                showError(e);
            }
        }));
    }
}
