package co.welnevo.nelson.fragment;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import co.welnevo.nelson.R;
import co.welnevo.nelson.activity.AttachmentsListActivity;
import co.welnevo.nelson.activity.ChatEventsActivity;
import co.welnevo.nelson.activity.ChatMembersActivity;
import co.welnevo.nelson.activity.ChatTopicsActivity;
import co.welnevo.nelson.activity.NotificationSettingsActivity;
import co.welnevo.nelson.adapter.SideMenuAdapter;
import co.welnevo.nelson.model.AppRepositories;
import co.welnevo.nelson.model.Person;
import co.welnevo.nelson.model.data.DrawerItem;
import co.welnevo.nelson.model.data.Group;
import co.welnevo.nelson.model.repositories.PostRepository;
import co.welnevo.nelson.model.repositories.ProfileRepository;

import com.bumptech.glide.Glide;

import java.text.DateFormat;
import java.util.List;

import rx.Observable;

/**
 * Header and option menu for a single chat. The chat id and name come from the arguments set in
 * newInstance.
 */
public class MessagingOptionsFragment extends BaseFragment implements SideMenuAdapter.MenuSelectionListener {
    private static final DateFormat DATE_FORMAT = DateFormat.getDateInstance();

    private String chatId;
    private String threadName;

    private ImageView threadImage;
    private TextView threadTitle;
    private TextView threadSummary;

    private RecyclerView recyclerView;
    private SideMenuAdapter optionsAdapter;

    private ProfileRepository memberRepository;
    private PostRepository threadRepository;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        memberRepository = AppRepositories.getInstance().getProfileRepository();
        threadRepository = AppRepositories.getInstance().getPostRepository();

        // Arguments are required; create this fragment through newInstance or attachTo so both
        // keys are present.
        final Bundle args = getArguments();
        chatId = args.getString("extra.chat.id");
        threadName = args.getString("extra.thread.name");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_messaging_options, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        threadImage = (ImageView) view.findViewById(R.id.thread_image);
        threadTitle = (TextView) view.findViewById(R.id.thread_title);
        threadSummary = (TextView) view.findViewById(R.id.thread_topics_members);
        recyclerView = (RecyclerView) view.findViewById(R.id.recycler_view);

        optionsAdapter = new SideMenuAdapter(this);

        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.setAdapter(optionsAdapter);

        // Load the thread
        loadThread();
    }

    private void loadThread() {
        // Both sources are keyed by the same chatId. The combining function packs the group and
        // its profile list into one value for bindThread. The subscription is registered through
        // addSubscription.
        addSubscription(Observable.combineLatest(
                threadRepository.getGroup(chatId),
                memberRepository.getChatMembers(chatId),
                new rx.functions.Func2<Group, List<Person>, android.support.v4.util.Pair<Group, List<Person>>>() {
                    @Override
                    public android.support.v4.util.Pair<Group, List<Person>> call(Group thread, List<Person> members) {
                        return new android.support.v4.util.Pair<>(thread, members);
                    }
                })
                .observeOn(rx.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(new rx.functions.Action1<android.support.v4.util.Pair<Group, List<Person>>>() {
                    @Override
                    public void call(android.support.v4.util.Pair<Group, List<Person>> pair) {
                        onThreadLoaded(pair);
                    }

                    void onThreadLoaded(android.support.v4.util.Pair<Group, List<Person>> pair) {
                        bindThread(pair.first, pair.second);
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
    }

    private void bindThread(Group thread, List<Person> members) {
        // The group's placeholder drawable is passed to Glide along with the large image URL.
        final int placeholderId = thread.getPlaceholderDrawable();
        Glide.with(this)
                .load(thread.getLargeUrl())
                .placeholder(placeholderId)
                .into(threadImage);

        threadTitle.setText(thread.getName());
        // The format string's first argument is the size of the group's own member list; the
        // second is the size of the profile list loaded with it.
        final int memberCount = members.size();
        final int threadCount = thread.getMembers().size();
        threadSummary.setText(getString(R.string.n_topics_m_members, threadCount, memberCount));
    }

    @Override
    public void onSectionSelected(DrawerItem.DrawerItemType item) {
        // Recent mentions opens the attachment list unfiltered. Gallery, polls and shared
        // locations each pass their own value to startFiltered. Item types without a case do
        // nothing.
        switch (item) {
            case RECENT_MENTIONS:
                AttachmentsListActivity.startMentions(getContext(), chatId, threadName);
                break;

            case GALLERY:
                AttachmentsListActivity.start(getContext(), chatId, threadName, 2);
                break;

            case POLLS:
                AttachmentsListActivity.start(getContext(), chatId, threadName, 99);
                break;

            case SHARED_LOCATIONS:
                AttachmentsListActivity.start(getContext(), chatId, threadName, 4);
                break;

            case MEMBERS:
                ChatMembersActivity.start(getContext(), chatId);
                break;

            case TOPICS:
                ChatTopicsActivity.start(getContext(), chatId);
                break;

            case EVENTS:
                ChatEventsActivity.start(getContext(), chatId);
                break;

            case NOTIFICATIONS:
                NotificationSettingsActivity.startForChat(getContext(), chatId);
                break;
        }
    }

    /**
     * Replaces whatever fragment is in viewId with a new instance and returns it, so the caller
     * can keep a reference.
     */
    public static MessagingOptionsFragment attachTo(FragmentManager manager, int viewId, String chatId, String threadName) {
        final MessagingOptionsFragment fragment = newInstance(chatId, threadName);
        manager.beginTransaction()
                .replace(viewId, fragment)
                .commit();
        return fragment;
    }

    public static MessagingOptionsFragment newInstance(String chatId, String threadName) {
        final MessagingOptionsFragment fragment = new MessagingOptionsFragment();
        // These keys must match the ones read in onCreate. Arguments set here are kept when the
        // system recreates the fragment.
        final Bundle args = new Bundle();
        args.putString("extra.chat.id", chatId);
        args.putString("extra.thread.name", threadName);
        fragment.setArguments(args);
        return fragment;
    }
}
