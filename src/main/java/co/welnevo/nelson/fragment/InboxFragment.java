package co.welnevo.nelson.fragment;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import co.welnevo.nelson.R;
import co.welnevo.nelson.activity.AddGroupActivity;
import co.welnevo.nelson.activity.AddThreadActivity;
import co.welnevo.nelson.activity.ChatOptionsActivity;
import co.welnevo.nelson.activity.ChatTopicsActivity;
import co.welnevo.nelson.adapter.ChatAdapter;
import co.welnevo.nelson.message.MessageActivity;
import co.welnevo.nelson.model.AppRepositories;
import co.welnevo.nelson.model.data.Conversation;
import co.welnevo.nelson.model.data.Group;
import co.welnevo.nelson.model.repositories.FeedRepository;
import co.welnevo.nelson.model.repositories.PostRepository;
import co.welnevo.nelson.widget.EmptyRecyclerView;

/**
 * Inbox of the user's groups, handling the adapter's group and conversation callbacks.
 */
public class InboxFragment extends BaseFragment implements ChatAdapter.ChatListener {
    private static final String TAG = InboxFragment.class.getSimpleName();

    private PostRepository threadRepository;
    private FeedRepository conversationRepository;

    private EmptyRecyclerView groupsView;
    private ChatAdapter groupsAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        threadRepository = AppRepositories.getInstance().getPostRepository();
        conversationRepository = AppRepositories.getInstance().getFeedRepository();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_inbox, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The empty view is attached after the adapter.
        final View emptyView = view.findViewById(R.id.empty_view);
        final View createGroup = view.findViewById(R.id.create_group_button);

        groupsView = (EmptyRecyclerView) view.findViewById(R.id.groups);
        groupsView.setLayoutManager(new LinearLayoutManager(getContext()));

        groupsAdapter = new ChatAdapter(this);
        groupsView.setAdapter(groupsAdapter);
        groupsView.setEmptyView(emptyView);

        // Show the progress bar
        showProgress(true);
        // The subscription is registered through addSubscription.
        addSubscription(threadRepository.getGroups()
                .observeOn(rx.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(new rx.functions.Action1<Group[]>() {
                    @Override
                    public void call(Group[] threads) {
                        onGroupsLoaded(threads);
                    }

                    void onGroupsLoaded(Group[] threads) {
                        showProgress(false);
                        groupsAdapter.setThreads(threads);
                    }
                }, new rx.functions.Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        onLoadError(throwable);
                    }

                    void onLoadError(Throwable throwable) {
                        showError(throwable);
                    }
                }));

        createGroup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AddGroupActivity.start(getContext());
            }
        });
    }

    /**
     * Only reached for conversations the user created. The message names the conversation by its
     * hashtag.
     */
    private void confirmDelete(final Conversation thread) {
        new AlertDialog.Builder(getContext())
                .setTitle(R.string.title_delete_thread)
                .setMessage(getString(R.string.msg_delete_thread, thread.getHashtag()))
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        deleteThread(thread);
                    }
                })
                .show();
    }

    /**
     * Calls deleteThread with the conversation's user id and id. Success needs no handling here,
     * and the adapter isn't touched. Failures go to showError.
     */
    private void deleteThread(Conversation thread) {
        addSubscription(conversationRepository
                .deleteThread(thread.getChatId(), thread.getId())
                .observeOn(rx.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(new rx.functions.Action1<Void>() {
            @Override
            public void call(Void aVoid) {
                onSuccess(aVoid);
            }

            void onSuccess(Void v) {
            }
        }, new rx.functions.Action1<Throwable>() {
            @Override
            public void call(Throwable throwable) {
                onError(throwable);
            }

            void onError(Throwable throwable) {
                showError(throwable);
            }
        }));
    }

    @Override
    public void onOpenGroup(Group group) {
        ChatTopicsActivity.start(getContext(), group.getGroupId());
    }

    @Override
    public void onOpenGroupSettings(Group group) {
        ChatOptionsActivity.start(getActivity(), group.getGroupId());
    }

    @Override
    public void onCreateThread(Group group) {
        AddThreadActivity.start(getContext(), group.getGroupId());
    }

    @Override
    public void onOpenThread(Conversation thread) {
        MessageActivity.start(getContext(), thread.getChatId(), thread.getId());
    }

    /**
     * Calls hideThread for this conversation. Success needs no local action, and failures go to
     * showError.
     */
    @Override
    public void onHideThread(Conversation thread) {
        addSubscription(conversationRepository
                .hideThread(thread.getChatId(), thread.getId())
                .observeOn(rx.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(new rx.functions.Action1<Void>() {
            @Override
            public void call(Void aVoid) {
                onSuccess(aVoid);
            }

            void onSuccess(Void v) {
            }
        }, new rx.functions.Action1<Throwable>() {
            @Override
            public void call(Throwable throwable) {
                onError(throwable);
            }

            void onError(Throwable throwable) {
                showError(throwable);
            }
        }));
    }

    @Override
    public void onDeleteThread(final Conversation thread) {
        // Delete or archive
        if (thread.isCreator()) {
            confirmDelete(thread);
        } else {
            addSubscription(conversationRepository
                    .unjoinThread(thread.getChatId(), thread.getId())
                    .observeOn(rx.android.schedulers.AndroidSchedulers.mainThread())
                    .subscribe(new rx.functions.Action1<Void>() {
                @Override
                public void call(Void aVoid) {
                    onSuccess(aVoid);
                }

                void onSuccess(Void v) {
                }
            }, new rx.functions.Action1<Throwable>() {
                @Override
                public void call(Throwable throwable) {
                    onError(throwable);
                }

                void onError(Throwable throwable) {
                    showError(throwable);
                }
            }));
        }
    }
}
