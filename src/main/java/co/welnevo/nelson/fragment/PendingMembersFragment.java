/*
 * Lists the pending members of one chat, the people returned by getPendingMembers, and shows a
 * text in place of an empty list. The chat id comes from the arguments set by newInstance. Loading
 * starts in onViewCreated with progress on, and each list the repository emits replaces the
 * adapter's content on the main thread. On failure, progress is also turned off before the error
 * is passed to showError.
 */
package co.welnevo.nelson.fragment;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import co.welnevo.nelson.R;
import co.welnevo.nelson.adapter.PendingUserAdapter;
import co.welnevo.nelson.model.AppRepositories;
import co.welnevo.nelson.model.data.Participant;
import co.welnevo.nelson.model.repositories.ProfileRepository;
import co.welnevo.nelson.widget.EmptyRecyclerView;

import java.util.List;

public class PendingMembersFragment extends BaseFragment {

    private PendingUserAdapter adapter;
    private EmptyRecyclerView emptyRecyclerView;
    private String chatId;
    private ProfileRepository memberRepository;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        memberRepository = AppRepositories.getInstance().getProfileRepository();
        chatId = getArguments().getString("extra.chat.id");
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_recycler_view, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The empty-state text is set here and handed to the list through setEmptyView below.
        TextView emptyViewText = (TextView) view.findViewById(R.id.empty_view_text);
        emptyViewText.setText(R.string.no_pending_members);
        emptyRecyclerView = (EmptyRecyclerView) view.findViewById(R.id.recycler_view);
        emptyRecyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        emptyRecyclerView.setEmptyView(emptyViewText);
        adapter = new PendingUserAdapter();
        emptyRecyclerView.setAdapter(adapter);
        showProgress(true);
        loadPendingMembers();
    }


    private void loadPendingMembers() {
        // Registered with BaseFragment so it is cancelled in onDestroy.
        addSubscription(memberRepository
                .getPendingMembers(chatId)
                .observeOn(rx.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(new rx.functions.Action1<List<Participant>>() {
                    @Override
                    public void call(List<Participant> members) {
                        showProgress(false);
                        adapter.replaceAll(members);
                    }
                }, new rx.functions.Action1<Throwable>() {
                    @Override
                    public void call(Throwable error) {
                        // showError hides only a progress view in the fragment's own layout. This
                        // call also clears the host activity's loading state when the layout has
                        // none.
                        showProgress(false);
                        showError(error);
                    }
                }));
    }

    /**
     * Factory whose argument key must stay equal to the one onCreate reads.
     */
    public static PendingMembersFragment newInstance(String chatId) {
        PendingMembersFragment fragment = new PendingMembersFragment();
        Bundle args = new Bundle();
        args.putString("extra.chat.id", chatId);
        fragment.setArguments(args);
        return fragment;
    }
}
