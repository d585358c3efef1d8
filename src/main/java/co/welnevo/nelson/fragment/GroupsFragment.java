package co.welnevo.nelson.fragment;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import co.welnevo.nelson.R;
import co.welnevo.nelson.activity.ChatOptionsActivity;
import co.welnevo.nelson.adapter.GroupAdapter;
import co.welnevo.nelson.model.AppRepositories;
import co.welnevo.nelson.model.data.Group;
import co.welnevo.nelson.model.repositories.PostRepository;
import co.welnevo.nelson.widget.EmptyRecyclerView;

/**
 * Lists the user's groups. Selecting one opens chat options for its group id.
 */
public class GroupsFragment extends BaseFragment implements GroupAdapter.GroupListener {

    private EmptyRecyclerView recyclerView;
    private GroupAdapter adapter;

    private PostRepository threadRepository;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The adapter is created once per fragment, so each recreated view reattaches the same
        // adapter.
        adapter = new GroupAdapter(this);

        threadRepository = AppRepositories.getInstance().getPostRepository();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_groups, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        recyclerView = (EmptyRecyclerView) view.findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));

        final View emptyView = view.findViewById(R.id.empty_view_text);
        recyclerView.setEmptyView(emptyView);
        recyclerView.setAdapter(adapter);

        // Load threads
        loadThreads();
    }

    /**
     * Runs on every view creation. Groups replace the adapter's contents, and failures are passed
     * to showError.
     */
    private void loadThreads() {
        threadRepository.getGroups()
                .observeOn(rx.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(new rx.functions.Action1<Group[]>() {
                    @Override
                    public void call(Group[] threads) {
                        onGroupsLoaded(threads);
                    }

                    void onGroupsLoaded(Group[] threads) {
                        adapter.replaceAll(threads);
                    }
                }, new rx.functions.Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        onLoadError(throwable);
                    }

                    void onLoadError(Throwable throwable) {
                        showError(throwable);
                    }
                });
    }

    @Override
    public void onGroupSelected(Group group) {
        ChatOptionsActivity.start(getContext(), group.getGroupId());
    }
}
