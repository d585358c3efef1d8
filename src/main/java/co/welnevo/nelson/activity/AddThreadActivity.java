/*
 * Collects a topic, an emoji and an optional expiration date, then either creates a thread in an
 * existing chat or creates a new group whose single reaction is that topic. A topic can be typed
 * or picked by tapping a tag in a physics-driven tag cloud, which is built from the options of a
 * category loaded asynchronously. The screen works in two steps: the first proceed only reveals
 * the expiration section, and a second proceed checks the topic and dispatches on mode. Back press
 * returns from step two to step one. The static starters build the launch intents: start leaves
 * mode at its default of 1 (thread), and startWithUsers passes 2 (group, for result).
 */
package co.welnevo.nelson.activity;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import co.welnevo.nelson.R;
import co.welnevo.nelson.dialog.EmojiPickerDialog;
import co.welnevo.nelson.model.AppRepositories;
import co.welnevo.nelson.model.Person;
import co.welnevo.nelson.model.data.Category;
import co.welnevo.nelson.model.data.Category.CategoryOption;
import co.welnevo.nelson.model.data.Entity;
import co.welnevo.nelson.model.data.Reaction;
import co.welnevo.nelson.model.repositories.FeedRepository;
import co.welnevo.nelson.model.repositories.PostRepository;
import co.welnevo.nelson.util.DebouncedClickListener;

import com.jawnnypoo.physicslayout.Physics;
import com.jawnnypoo.physicslayout.PhysicsFrameLayout;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;

public class AddThreadActivity extends BaseActivity
        implements Toolbar.OnMenuItemClickListener, EmojiPickerDialog.EmojiSelectionListener {

    private PhysicsFrameLayout tagView;
    private ViewGroup topicCategoriesView;
    private TextView expirationText;
    private View expirationView;
    private View helpView;
    private View expirationHelpView;
    private View topicSuggestionView;
    private TextView emojiView;
    private EditText topicField;

    /**
     * Selected emoji, sent with the thread or reaction; initialised in onCreate and replaced by
     * onEmojiSelected.
     */
    private String emoji;
    private String topic;
    /**
     * Null means the topic does not expire; only the date picker sets it.
     */
    private Date expirationDate;

    /**
     * True while the second (expiration) step is visible; proceed and onBackPressed branch on it.
     */
    private boolean expirationShown;
    private String chatId;

    private Toolbar toolbar;
    private MenuItem nextMenuItem;
    /**
     * Set only when a tag is tapped; used only for analytics.
     */
    private boolean topicPreset;
    /**
     * Name of the category whose tags are shown, starting as the first loaded category; reported
     * to analytics.
     */
    private String presetCategory;
    private String chatName;
    private Uri chatImage;
    private List<String> userIds;
    private List<String> phoneNumbers;
    private PostRepository groupRepository;
    private FeedRepository categoryRepository;
    /**
     * 1 creates a thread in chatId; any other value creates a group from chatName, chatImage,
     * userIds and phoneNumbers.
     */
    private int mode;

    private Dialog dialog;
    private Dialog expirationHelpDialog; // AlertDialog
    private DatePickerDialog datePickerDialog;
    /**
     * Shared default-locale date-and-time format used to display the chosen expiration.
     */
    private static final DateFormat dateFormat = DateFormat.getDateTimeInstance();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_thread);

        toolbar = setupToolbar();
        toolbar.setTitle(R.string.create_topic);
        toolbar.inflateMenu(R.menu.menu_next);
        toolbar.setOnMenuItemClickListener(this);

        nextMenuItem = toolbar.getMenu().findItem(R.id.action_next);

        emojiView = (TextView) findViewById(R.id.emoji_view);
        topicField = (EditText) findViewById(R.id.topic);
        expirationText = (TextView) findViewById(R.id.expiration);
        helpView = findViewById(R.id.help);
        expirationHelpView = findViewById(R.id.expiration_help);
        expirationView = findViewById(R.id.expiration_view);
        topicSuggestionView = findViewById(R.id.topic_suggestion_view);
        topicCategoriesView = (ViewGroup) findViewById(R.id.topic_categories);
        tagView = (PhysicsFrameLayout) findViewById(R.id.tag_view);

        // Which extras are present depends on the starter: start sets only chat_id, while
        // startWithUsers sets the group fields and mode 2.
        Intent intent = getIntent();
        chatId = intent.getStringExtra("chat_id");
        chatName = intent.getStringExtra("chat_name");
        chatImage = intent.getParcelableExtra("chat_image");
        userIds = intent.getStringArrayListExtra("user_ids");
        phoneNumbers = intent.getStringArrayListExtra("phone_numbers");
        // A missing mode extra falls back to 1, so a launch through start creates a thread.
        mode = intent.getIntExtra("mode", 1);

        groupRepository = AppRepositories.getInstance().getPostRepository();
        categoryRepository = AppRepositories.getInstance().getFeedRepository();

        // Default emoji; the same string is shown in emojiView so the view and the field agree
        // until the user picks another.
        emoji = "\ud83d\ude04";
        emojiView.setText("\ud83d\ude04");

        expirationShown = false;

        setupClickListeners();

        // Categories arrive asynchronously, so tags are added only after the physics setup below
        // has run.
        loadCategories();

        Physics physics = tagView.getPhysics();
        physics.enablePhysics();
        physics.enableFling();
        physics.giveRandomImpulse();
        // Taps and flings on tag bodies go to tagClickListener, which turns a tapped tag into the
        // topic.
        physics.setOnFlingListener(tagClickListener);
        physics.setOnCollisionListener(new Physics.OnCollisionListener() {
            @Override
            public void onCollisionEntered(int x, int y) {
                // Keep the tags from rotating past 40 degrees either way
                for (int i = 0; i < tagView.getChildCount(); i++) {
                    // The cast holds because showCategoryTags adds only TextViews to tagView.
                    TextView tv = (TextView) tagView.getChildAt(i);
                    if (tv.getRotation() > 40) {
                        tv.setRotation(40);
                    } else if (tv.getRotation() < -40) {
                        tv.setRotation(-40);
                    }
                }
            }

            @Override
            public void onCollisionExited(int x, int y) {
                // Keep the tags from rotating past 40 degrees either way
                for (int i = 0; i < tagView.getChildCount(); i++) {
                    TextView tv = (TextView) tagView.getChildAt(i);
                    if (tv.getRotation() > 40) {
                        tv.setRotation(40);
                    } else if (tv.getRotation() < -40) {
                        tv.setRotation(-40);
                    }
                }
            }
        });
    }

    /**
     * Subscribes to the category list and handles results on the main thread because both handlers
     * touch views. With an empty array no tags are shown, presetCategory stays null, and the
     * category strip is cleared.
     */
    private void loadCategories() {
        addSubscription(categoryRepository.getCategories()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<Category[]>() {
                    @Override
                    public void call(Category[] categories) {
                        if (categories.length > 0) {
                            Category first = categories[0];
                            presetCategory = first.getName();
                            showCategoryTags(first);
                        }
                        // Each category also gets a label so the user can switch which category's
                        // tags fill the cloud.
                        showCategories(categories);
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable e) {
                        handleError(e);
                    }
                }));
    }

    /**
     * Runs after a post so tagView has been laid out and getWidth returns its measured width,
     * which the grid needs.
     */
    private void showCategoryTags(final Category category) {
        tagView.post(new Runnable() {
            @Override
            public void run() {
                // Hidden and cleared first so that rebuilding for another category does not stack
                // tags, and the new ones appear only through the fade-in below.
                tagView.setAlpha(0);
                tagView.removeAllViews();

                final LayoutInflater inflater = getLayoutInflater();

                final int width = tagView.getWidth();
                timber.log.Timber.i("%% PICKER VIEW WIDTH: " + width + " circleSize: " + R.dimen.topic_item_circle_size);

                final int circleSize = (int) getResources().getDimension(R.dimen.topic_item_circle_size);
                // Number of circles per row, e.g. a width of 1080 px and a circle size of 200 px
                // gives 5 across.
                final int numAcross = width / circleSize;

                timber.log.Timber.i("%% circleDiam: " + circleSize);
                timber.log.Timber.i("%% PICKER VIEW num wide: " + numAcross);

                CategoryOption[] options = category.getOptions();
                TextView prev = null;

                int count = 0;
                for (CategoryOption option : options) {
                    TextView tv = (TextView) inflater.inflate(R.layout.item_tag, tagView, false);
                    tv.setText(option.getKey());
                    tv.setTag(option);

                    // Grid cell from the running index, e.g. with 5 across the eighth tag (count
                    // 7) lands at x 2, y 1, so its margins are 2*200+8 = 408 left and 1*200+8 =
                    // 208 top.
                    int x = count % numAcross;
                    int y = count / numAcross;

                    final LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                            getResources().getDimensionPixelSize(R.dimen.topic_item_circle_size),
                            getResources().getDimensionPixelSize(R.dimen.topic_item_circle_size));

                    // Raw pixels, not a dimension resource, offsetting every tag from its cell
                    // corner.
                    int margin = 8;
                    layoutParams.setMargins((x * circleSize) + margin, (y * circleSize) + margin, 0, 0);

                    // Each tag after the first keeps a reference to the tag added before it, under
                    // the R.id.tag_view key, forming a chain back to the first.
                    if (prev != null) {
                        tv.setTag(R.id.tag_view, prev);
                    }
                    prev = tv;

                    tagView.addView(tv, layoutParams);

                    count++;
                }

                // About 20 ms after the tags are added, a synthetic ACTION_DOWN is dispatched at
                // the horizontal centre, 16 px from the top, with its down time 50 ms and event
                // time 150 ms ahead of now. Another 250 ms later the cloud fades from alpha 0 to 1
                // over one second.
                tagView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        MotionEvent shimmy = MotionEvent.obtain(
                                SystemClock.uptimeMillis() + 50,
                                SystemClock.uptimeMillis() + 150,
                                MotionEvent.ACTION_DOWN, width / 2f, 16f, 0);
                        tagView.dispatchTouchEvent(shimmy);
                        tagView.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                ObjectAnimator.ofFloat(tagView, "alpha", 0, 1)
                                        .setDuration(1000)
                                        .start();
                            }
                        }, 250);
                    }
                }, 20);
            }
        });
    }

    /**
     * One padded, clickable label per category, each carrying its Category in the view tag so the
     * shared listener can recover it; removeAllViews keeps a reload from duplicating labels.
     */
    private void showCategories(Category[] categories) {
        final int padding = getResources().getDimensionPixelOffset(R.dimen.horizontal_half_margin);
        topicCategoriesView.removeAllViews();
        for (Category category : categories) {
            TextView tv = new TextView(this);
            tv.setText(category.getName());
            tv.setOnClickListener(categoryClickListener);
            tv.setPadding(padding, padding, padding, padding);
            tv.setTag(category);
            topicCategoriesView.addView(tv);
        }
    }

    /**
     * Switching category updates presetCategory and rebuilds the tag cloud from that category's
     * options.
     */
    private final View.OnClickListener categoryClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Object tag = v.getTag();
            if (tag instanceof Category) {
                Category category = (Category) tag;
                presetCategory = category.getName();
                showCategoryTags(category);
            }
        }
    };

    /**
     * Debounced so that one tap is handled once and proceed is not called twice from the same
     * touch.
     */
    private final DebouncedClickListener tagClickListener = new DebouncedClickListener() {
        @Override
        public void onTap(View v) {
            if (v instanceof TextView) {
                // The cast holds because showCategoryTags stores a CategoryOption as the tag of
                // every TextView it adds.
                CategoryOption option = (CategoryOption) v.getTag();
                String text = option.getKey();
                topicField.setText(text);
                topicPreset = true;
                // On the first step proceed only reveals the expiration section, so the thread or
                // group is created by a later proceed.
                proceed();
            }
        }
    };

    private void setupClickListeners() {
        emojiView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EmojiPickerDialog.showEmojiPicker(getSupportFragmentManager());
            }
        });
        expirationText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDatePicker();
            }
        });
        // The help view logs each tag's text and rotation values rather than showing help.
        helpView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                logTagPositions();
            }
        });
        expirationHelpView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showExpirationHelp();
            }
        });
    }

    private void logTagPositions() {
        for (int i = 0; i < tagView.getChildCount(); i++) {
            TextView tv = (TextView) tagView.getChildAt(i);
            timber.log.Timber.i("TextView: " + tv.getText()
                    + " rotation: " + tv.getRotation()
                    + " rotationX: " + tv.getRotationX()
                    + " rotationY: " + tv.getRotationY());
        }
    }

    /**
     * Kept in a field so onDestroy can dismiss it if it is still showing; the positive button has
     * no listener and just closes the dialog.
     */
    private void showExpirationHelp() {
        expirationHelpDialog = new AlertDialog.Builder(this)
                .setTitle(R.string.topic_expiration)
                .setMessage(R.string.expiration_help)
                .setPositiveButton(R.string.ok_got_it, null)
                .create();

        expirationHelpDialog.show();
    }

    /**
     * Two-step dispatch: when expirationShown is false it only switches to the expiration step.
     * Otherwise an empty topic puts an error on the field and stops, mode 1 creates a thread, and
     * any other mode creates a group.
     */
    private void proceed() {
        if (!expirationShown) {
            setExpirationVisible(true);
        } else {
            topic = topicField.getText().toString();
            if (TextUtils.isEmpty(topic)) {
                topicField.setError(getString(R.string.error_empty_field));
            } else if (mode == 1) {
                createThread();
            } else {
                createGroup();
            }
        }
    }

    /**
     * A null date clears the label, so a topic without an expiration shows nothing.
     */
    private void updateExpirationText() {
        if (expirationDate != null) {
            expirationText.setText(dateFormat.format(expirationDate));
        } else {
            expirationText.setText(null);
        }
    }

    /**
     * Opens on the current expiration, or on today if none is set. Only year, month and day are
     * replaced, so the time of day comes from that starting Calendar.
     */
    private void showDatePicker() {
        final Calendar calendar = Calendar.getInstance();
        if (expirationDate != null) {
            calendar.setTime(expirationDate);
        }
        datePickerDialog = new DatePickerDialog(this,
                new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                        calendar.set(Calendar.YEAR, year);
                        calendar.set(Calendar.MONTH, month);
                        calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                        expirationDate = calendar.getTime();
                        updateExpirationText();
                    }
                },
                calendar.get(Calendar.YEAR),
                calendar.get(Calendar.MONTH),
                calendar.get(Calendar.DAY_OF_MONTH));

        // The minimum is three seconds before now, so past days are disabled while today stays
        // selectable.
        datePickerDialog.getDatePicker().setMinDate(System.currentTimeMillis() - 3000);
        datePickerDialog.show();
    }

    /**
     * Loading stays on until the result arrives: on success analytics are sent and the screen
     * closes, and on failure the error is shown and loading is turned off so the user can retry.
     */
    private void createThread() {
        setLoading(true);

        addSubscription(categoryRepository.createThread(chatId, topic, expirationDate, emoji)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<Void>() {
                    @Override
                    public void call(Void ignore) {
                        analyticsTracker.trackEvent(
                                "thread_created",
                                "topic_expires", expirationDate != null,
                                "topic_preset", topicPreset,
                                "topic_preset_category", presetCategory,
                                "topic_emoji_set", emoji != null
                        );
                        finish();
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        handleError(throwable);
                        setLoading(false);
                    }
                }));
    }

    private void createGroup() {
        setLoading(true);

        // The topic and emoji become the group's only reaction.
        List<Reaction> reactions = new ArrayList<>(1); // just 1 for the topic
        reactions.add(new Reaction(topic, emoji));

        // Null lists count as zero members; the counts are taken before the async call so the
        // analytics event uses these values.
        final int memberCount = userIds != null ? userIds.size() : 0;
        final int pendingCount = phoneNumbers != null ? phoneNumbers.size() : 0;
        groupRepository.createGroup(chatName, chatImage, reactions, userIds, phoneNumbers)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<String>() {
                    @Override
                    public void call(String groupId) {
                        analyticsTracker.trackEvent(
                                "group_created",
                                "profile_set", chatImage != null,
                                "members", memberCount,
                                "pending_members", pendingCount,
                                "topic_expires", expirationDate != null,
                                "topic_preset", topicPreset,
                                "topic_preset_category", topicPreset ? presetCategory : null,
                                "topic_emoji_set", emoji != null
                        );
                        // RESULT_OK tells the caller of startWithUsers that the group was created.
                        setResult(RESULT_OK);
                        finish();
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        setLoading(false);
                        handleError(throwable);
                    }
                });
    }

    /**
     * Switches between the steps: step two shows the expiration section, hides the suggestions and
     * retitles the menu item to create; step one restores the suggestions and the next title.
     */
    private void setExpirationVisible(boolean visible) {
        if (visible) {
            expirationView.setVisibility(View.VISIBLE);
            topicSuggestionView.setVisibility(View.GONE);
            expirationShown = true;
            nextMenuItem.setTitle(R.string.create_topic);
        } else {
            expirationView.setVisibility(View.GONE);
            topicSuggestionView.setVisibility(View.VISIBLE);
            expirationShown = false;
            nextMenuItem.setTitle(R.string.next);
        }
    }

    @Override
    public void onBackPressed() {
        // From the expiration step, back returns to topic selection instead of leaving the screen.
        if (expirationShown) {
            setExpirationVisible(false);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        if (expirationHelpDialog != null && expirationHelpDialog.isShowing()) {
            expirationHelpDialog.dismiss();
        }
        if (datePickerDialog != null && datePickerDialog.isShowing()) {
            datePickerDialog.dismiss();
        }
        super.onDestroy();
    }

    @Override
    public void onEmojiSelected(String emoji) {
        this.emoji = emoji;
        emojiView.setText(emoji);
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        // The single next item drives the same two-step proceed as tapping a tag.
        if (item.getItemId() == R.id.action_next) {
            proceed();
            return true;
        }
        return false;
    }

    /**
     * Sets no mode extra, so the activity uses mode 1 and creates a thread in chatId; no result is
     * requested.
     */
    public static void start(Context context, String chatId) {
        Intent intent = new Intent(context, AddThreadActivity.class);
        intent.putExtra("chat_id", chatId);
        context.startActivity(intent);
    }

    /**
     * Mode 2 makes proceed create a group from these values; the caller receives RESULT_OK through
     * requestCode when the group is created.
     */
    public static void startWithUsers(Activity activity, int requestCode, String groupName, Uri chatImage, ArrayList<String> userIds, ArrayList<String> phoneNumbers) {
        Intent intent = new Intent(activity, AddThreadActivity.class);
        intent.putExtra("mode", 2);
        intent.putExtra("chat_name", groupName);
        intent.putExtra("chat_image", chatImage);
        intent.putStringArrayListExtra("user_ids", userIds);
        intent.putStringArrayListExtra("phone_numbers", phoneNumbers);
        activity.startActivityForResult(intent, requestCode);
    }

    public static void startWithMembers(Activity activity, int requestCode, String name, Uri image, Collection<Person> members) {
        ArrayList<String> userIds = new ArrayList<>();
        ArrayList<String> phoneNumbers = new ArrayList<>();

        // Members that are Entity instances are sent by getPhoneNumber() in the phone number list. All
        // others are sent by object id.
        for (Person member : members) {
            if (member instanceof Entity) {
                phoneNumbers.add(((Entity) member).getPhoneNumber());
            } else {
                userIds.add(member.getObjectId());
            }
        }
        // Both lists are built here, so neither is null, though either may be empty.
        startWithUsers(activity, requestCode, name, image, userIds, phoneNumbers);
    }
}
