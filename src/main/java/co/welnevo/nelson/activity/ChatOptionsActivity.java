/*
 * Settings screen for one group chat. It has a square header with the group picture, name and
 * counts, and a side menu whose entries open the chat's other screens. loadGroupHeader joins the
 * group stream with the member-list stream and redraws the header on each combined emission.
 * Tapping the picture opens ImagePickerDialog, and the chosen URI comes back through
 * onImageSelected, which uploads it as the group image while the loading state is shown. Menu
 * choices arrive in onSectionSelected, which passes the stored chat id on to each target screen.
 */
package co.welnevo.nelson.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.util.Pair;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import co.welnevo.nelson.R;
import co.welnevo.nelson.adapter.SideMenuAdapter;
import co.welnevo.nelson.dialog.ImagePickerDialog;
import co.welnevo.nelson.model.AppRepositories;
import co.welnevo.nelson.model.Person;
import co.welnevo.nelson.model.data.DrawerItem;
import co.welnevo.nelson.model.data.Group;
import co.welnevo.nelson.model.data.UploadTask;
import co.welnevo.nelson.model.repositories.PostRepository;
import co.welnevo.nelson.model.repositories.ProfileRepository;
import co.welnevo.nelson.model.repositories.UploadRepository;
import co.welnevo.nelson.widget.PhotoPlaceholderDrawable;

import com.bumptech.glide.Glide;
import com.commonsware.cwac.layouts.AspectLockedFrameLayout;

import java.util.List;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.functions.Func2;
import rx.Subscriber;

public class ChatOptionsActivity extends DialogActivity
        implements SideMenuAdapter.MenuSelectionListener, ImagePickerDialog.ImageSelectionListener {

    /**
     * Set once from the chat_id extra and used by every load, upload and navigation below.
     */
    private String chatId;
    private ImageView groupImage;
    private Drawable placeholder;
    private TextView groupName;
    private TextView topicsMembersText;
    private View editButton;
    private PostRepository postRepository;
    private RecyclerView recyclerView;
    private SideMenuAdapter menuAdapter;

    private ProfileRepository profileRepository;
    private UploadRepository uploadRepository;
    private AspectLockedFrameLayout aspectFrame;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        chatId = getIntent().getStringExtra("chat_id");

        setContentView(R.layout.activity_group_settings);

        groupImage = (ImageView) findViewById(R.id.group_image);
        groupName = (TextView) findViewById(R.id.group_name);
        topicsMembersText = (TextView) findViewById(R.id.group_topics_members);
        editButton = findViewById(R.id.edit_button);

        recyclerView = (RecyclerView) findViewById(R.id.recycler_view);

        recyclerView.setLayoutManager(new LinearLayoutManager(this));

        boolean hasHeader = true;

        menuAdapter = new SideMenuAdapter(this, hasHeader);

        recyclerView.setAdapter(menuAdapter);

        aspectFrame = (AspectLockedFrameLayout) findViewById(R.id.aspectFrame);
        // A ratio of 1.0 keeps the header frame square, and requestLayout makes the new ratio take
        // effect.
        aspectFrame.setAspectRatio(1.0d);
        aspectFrame.requestLayout();

        placeholder = new PhotoPlaceholderDrawable(this);

        postRepository = AppRepositories.getInstance().getPostRepository();
        profileRepository = AppRepositories.getInstance().getProfileRepository();
        uploadRepository = AppRepositories.getInstance().getUploadRepository();

        // The repositories are assigned above because loadGroupHeader subscribes to two of them
        // straight away.
        loadGroupHeader();

        setupImageClick();
    }

    private void setupImageClick() {
        groupImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openImagePicker();
            }
        });
    }

    private void openImagePicker() {
        // The dialog reports back through ImageSelectionListener, which is why this activity
        // implements onImageSelected and onPickerDismissed.
        ImagePickerDialog.showForActivity(this, false);
    }

    @Override
    public void onImageSelected(Uri uri) {
        // Loading stays on for the whole upload and is switched off by onCompleted or onError,
        // whichever ends the stream.
        setLoading(true);

        // The upload is registered with addSubscription like the other streams of this screen, and
        // its callbacks run on the main thread.
        addSubscription(uploadRepository.uploadGroupImage(uri, chatId)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<UploadTask>() {
                    @Override
                    public void onCompleted() {
                        setLoading(false);
                    }

                    @Override
                    public void onError(Throwable e) {
                        setLoading(false);
                        handleError(e);
                    }

                    @Override
                    public void onNext(UploadTask uploadTask) {
                        onUploaded(uploadTask);
                    }

                    public void onUploaded(UploadTask uploadTask) {}

                }));

    }

    /**
     * Overrides the inherited method with an empty body, so calling onPickerDismissed on this
     * activity has no effect.
     */
    @Override
    public void onPickerDismissed() {

    }

    @Override
    public void onSectionSelected(DrawerItem.DrawerItemType type) {
        // POLLS, GALLERY and SHARED_LOCATIONS reuse AttachmentsListActivity with type codes 99, 2
        // and 4, which select its polls, gallery and shared-locations layouts. POPULAR, TROPHY and
        // RECENT_MENTIONS only show a toast. The other sections open their own screens for this
        // chat.
        switch (type) {
            case POPULAR:
                Toast.makeText(this, "TBD", Toast.LENGTH_SHORT).show();
                break;
            case POLLS:
                AttachmentsListActivity.start(this, chatId, 99);
                break;
            case GALLERY:
                AttachmentsListActivity.start(this, chatId, 2);
                break;
            case TROPHY:
                Toast.makeText(this, "TBD", Toast.LENGTH_SHORT).show();
                break;
            case MEMBERS:
                ChatMembersActivity.start(this, chatId);
                break;
            case RECENT_MENTIONS:
                Toast.makeText(this, "TBD", Toast.LENGTH_SHORT).show();
                break;
            case EVENTS:
                ChatEventsActivity.start(this, chatId);
                break;
            case TOPICS:
                ChatTopicsActivity.start(this, chatId);
                break;
            case SHARED_LOCATIONS:
                AttachmentsListActivity.start(this, chatId, 4);
                break;
            case NOTIFICATIONS:
                NotificationSettingsActivity.startForChat(this, chatId);
                break;
            case OTHER_OPTIONS:
                OtherSettingsActivity.start(this, chatId);
                break;

        }
    }

    private void loadGroupHeader(){
        // The header is drawn once both sources have emitted, and again on each change of either
        // (a new picture, name or member). An error from either source goes to handleError.
        addSubscription(Observable.combineLatest(postRepository.getGroup(chatId),
                profileRepository.getChatMembers(chatId),
                new Func2<Group, List<Person>,
                        Pair<Group, List<Person>>>() {
                    @Override
                    public Pair<Group, List<Person>> call(Group group, List<Person> people) {
                        // The pair keeps the latest values of both streams together, so
                        // showGroupHeader gets a group and a member list in one call.
                        return new Pair<>(group, people);
                    }
                })
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(new Action1<Pair<Group, List<Person>>>() {
                @Override
                public void call(Pair<Group, List<Person>> pair) {
                    showGroupHeader(pair.first, pair.second);
                }
            }, new Action1<Throwable>() {
                @Override
                public void call(Throwable throwable) {
                    handleError(throwable);
                }
            }));
    }

    private void showGroupHeader(Group group, List<Person> people) {
        // Runs on the main thread because of observeOn in loadGroupHeader, so the views can be set
        // directly.
        groupName.setText(group.getName());

        // Glide loads the large picture as a bitmap and shows the group's own placeholder drawable
        // until it arrives. Each redraw starts a new load into the same view.
        Glide.with(this)
           .load(group.getLargeUrl())
           .asBitmap()
           .placeholder(group.getPlaceholderDrawable())
           .into(groupImage);

        // Example: a group whose member list holds 5 entries and a chat list of 12 people fill the
        // format with 5 and 12, in that order.
        int topicCount = group.getMembers().size();
        int memberCount = people.size();
        topicsMembersText.setText(getString(R.string.n_topics_m_members,
                                topicCount, memberCount));
    }

    public static void start(Context context, String chatId) {
        Intent intent = new Intent(context, ChatOptionsActivity.class);
        // Opened with is_dlg set to true, and the chat id is the only other extra.
        intent.putExtra("is_dlg", true);
        intent.putExtra("chat_id", chatId);
        context.startActivity(intent);
    }


}
