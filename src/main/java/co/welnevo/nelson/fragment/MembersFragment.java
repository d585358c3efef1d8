/*
 * Lists the members of one chat in a vertical RecyclerView. newInstance puts the chat id in the
 * arguments, and onCreate reads it back. Once the view exists, progress is turned on and the
 * repository's member stream is subscribed. Each list it emits replaces the adapter's content on
 * the main thread, and a failure goes to BaseFragment's showError.
 */
package co.welnevo.nelson.fragment;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import co.welnevo.nelson.R;
import co.welnevo.nelson.adapter.UserAdapter;
import co.welnevo.nelson.model.AppRepositories;
import co.welnevo.nelson.model.Person;
import co.welnevo.nelson.model.repositories.ProfileRepository;

import java.util.List;

public class MembersFragment extends BaseFragment {

    private UserAdapter adapter;
    private RecyclerView recyclerView;
    private String chatId;
    private ProfileRepository memberRepository;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        memberRepository = AppRepositories.getInstance().getProfileRepository();
        // The fragment must be created through newInstance, because this key has to match the one
        // it writes.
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
        recyclerView = (RecyclerView) view.findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        adapter = new UserAdapter(R.layout.item_user);
        recyclerView.setAdapter(adapter);
        // Progress is turned on before subscribing so it covers the whole load, and the first
        // emitted list turns it off.
        showProgress(true);
        loadMembers();
    }


    private void loadMembers() {
        // Registered with BaseFragment so it is cancelled in onDestroy. Any later emission also
        // replaces the whole list.
        addSubscription(memberRepository
                .getChatMembers(chatId)
                .observeOn(rx.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(new rx.functions.Action1<List<Person>>() {
                    @Override
                    public void call(List<Person> members) {
                        showProgress(false);
                        adapter.replaceAll(members);
                    }
                }, new rx.functions.Action1<Throwable>() {
                    @Override
                    public void call(Throwable error) {
                        showError(error);
                    }
                }));
    }

    /**
     * Factory that stores the chat id under the argument key that onCreate reads.
     */
    public static MembersFragment newInstance(String chatId) {
        MembersFragment fragment = new MembersFragment();
        Bundle args = new Bundle();
        args.putString("extra.chat.id", chatId);
        fragment.setArguments(args);
        return fragment;
    }
}
