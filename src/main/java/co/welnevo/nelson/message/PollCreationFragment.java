/*
 * Lets a user build a poll and then either send it as a new poll or attach it to an existing
 * message. The fragment reads its setup from arguments in onCreate, and mode 0 selects the
 * bottom-bar layouts. Each Done press in the input adds its text as an option to the adapter, and
 * the adapter's remove callback (accept) takes options out again. The create button stays disabled
 * while the list is empty. Pressing it checks the title, asks for an expiration in a picker, and
 * then calls one of two repositories depending on whether a message id was passed. The host
 * activity, when it implements MessageHostListener, is told about closing and about the added
 * attachment.
 */
package co.welnevo.nelson.message;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import co.welnevo.nelson.R;
import co.welnevo.nelson.adapter.PollOptionAdapter;
import co.welnevo.nelson.adapter.SortedListAdapter;
import co.welnevo.nelson.adapter.callback.ValueCallback;
import co.welnevo.nelson.viewholder.ChoiceViewHolder;
import co.welnevo.nelson.fragment.BaseFragment;
import co.welnevo.nelson.dialog.PickerDialog;
import co.welnevo.nelson.model.AppRepositories;
import co.welnevo.nelson.model.User;
import co.welnevo.nelson.model.data.Poll;
import co.welnevo.nelson.model.data.PollOption;
import co.welnevo.nelson.model.data.Snap;
import co.welnevo.nelson.model.data.TimedName;
import co.welnevo.nelson.model.repositories.StatusRepository;
import co.welnevo.nelson.model.repositories.TopicRepository;
import co.welnevo.nelson.widget.BottomSpacingDecoration;

import com.bumptech.glide.Glide;

import java.util.List;
import java.util.concurrent.TimeUnit;

import rx.functions.Action1;

public class PollCreationFragment extends BaseFragment implements ValueCallback<PollOption> {
  private String chatId;
  private String threadId;
  private String messageId;
  private String title;
  private String userName;
  private String picUrl;
  private ImageView profileImage;

  /**
   * Zero selects the bottom-bar fragment and option layouts and adds bottom spacing between
   * options; any other value selects the plain layouts. The value is passed back unchanged in
   * every listener call.
   */
  private int mode;
  private TextView nameView;
  private TextView titleView;
  private RecyclerView optionsList;
  private EditText questionInput;
  private View createButton;
  private View cancelButton;
  private MessageHostListener listener;

  /**
   * Durations in milliseconds for the expiry picker; the "never" entry is -1.
   */
  private TimedName[] expirations;
  private int nextIndex;

  private TopicRepository creationRepository;
  private StatusRepository editRepository;

  private PollOptionAdapter optionsAdapter;

  /**
   * Stores every value as an argument and commits a replace into the container. A null messageId
   * means a new poll; otherwise the poll is attached to that message.
   */
  public static PollCreationFragment newInstance(FragmentManager fragmentManager,
                                                 int container, int mode,
                                                 String chatId, String threadId,
                                                 String title, String userName, String picUrl,
                                                 String messageId) {
    PollCreationFragment fragment = new PollCreationFragment();

    Bundle args = new Bundle();
    args.putInt("mode", mode);
    args.putString("chat_id", chatId);
    args.putString("thread_id", threadId);
    args.putString("message_id", messageId);
    args.putString("title", title);
    args.putString("name", userName);
    args.putString("pic", picUrl);
    fragment.setArguments(args);

    // commit() only schedules the transaction, so the returned fragment may not be attached yet.
    fragmentManager.beginTransaction().replace(container, fragment).commit();
    return fragment;
  }

  @Override public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    Bundle args = getArguments();
    mode = args.getInt("mode");
    title = args.getString("title");
    userName = args.getString("name");
    picUrl = args.getString("pic");
    chatId = args.getString("chat_id");
    threadId = args.getString("thread_id");
    messageId = args.getString("message_id");

    // Same mode test as onCreateView, so each option row matches the fragment's layout variant.
    int resource = mode == 0
        ? R.layout.item_poll_question_bottom_bar
        : R.layout.item_poll_question;

    optionsAdapter = new PollOptionAdapter(resource, this);

    AppRepositories repositories = AppRepositories.getInstance();
    creationRepository = repositories.getTopicRepository();
    editRepository = repositories.getStatusRepository();
  }

  @Override public void onAttach(Context context) {
    super.onAttach(context);

    // Otherwise listener stays null, and every use below checks for that.
    if (context instanceof MessageHostListener) {
      this.listener = (MessageHostListener) context;
    }

    // Built here rather than in onCreate because getString needs the fragment to be attached, and
    // onAttach runs first.
    expirations = new TimedName[] {
        new TimedName(getString(R.string.expiration_in_15_mins), TimeUnit.MINUTES.toMillis(15)),
        new TimedName(getString(R.string.expiration_in_1_hour), TimeUnit.HOURS.toMillis(1)),
        new TimedName(getString(R.string.expiration_in_8_hours), TimeUnit.HOURS.toMillis(8)),
        new TimedName(getString(R.string.expiration_in_24_hours), TimeUnit.HOURS.toMillis(24)),
        new TimedName(getString(R.string.expiration_never), -1)
    };
  }

  @Override public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle state) {
    int layoutId = mode == 0
        ? R.layout.fragment_poll_creation_bottom_bar
        : R.layout.fragment_poll_creation;
    return inflater.inflate(layoutId, parent, false);
  }

  @SuppressWarnings("ConstantConditions") @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);

    profileImage = (ImageView) view.findViewById(R.id.profile);
    nameView = (TextView) view.findViewById(R.id.name);
    optionsList = (RecyclerView) view.findViewById(R.id.recycler_view);
    titleView = (TextView) view.findViewById(R.id.title);
    questionInput = (EditText) view.findViewById(R.id.poll_question_input);
    createButton = view.findViewById(R.id.create_poll_button);
    cancelButton = view.findViewById(R.id.cancel_button);

    optionsList.setLayoutManager(new LinearLayoutManager(getContext()));
    optionsList.setAdapter(optionsAdapter);
    // With the 15-minute entry, value.getTimestamp() is 900000 ms.
    if (mode == 0) {
      final int spacing = getResources().getDimensionPixelSize(R.dimen.vertical_half_margin);
      optionsList.addItemDecoration(new BottomSpacingDecoration(spacing));
    }

    // The profile and name views are optional in the layouts; each one is filled only when the
    // view exists and a value was passed.
    if (picUrl != null && profileImage != null) Glide.with(getContext()).load(picUrl).into(profileImage);
    if (userName != null && nameView != null) nameView.setText(userName);
    titleView.setText(title);

    setupListeners();
  }

  private void setupListeners() {
    // Starts disabled. addOption enables it, and accept disables it again once the last option is
    // removed, so a click always finds at least one option.
    createButton.setEnabled(false);
    createButton.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        createPoll();
      }
    });
    questionInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
      @Override public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        boolean handled = false;

        // Only the Done action adds an option. Other actions return false so the default editor
        // handling still runs.
        if (actionId == EditorInfo.IME_ACTION_DONE) {
          addOption();
          handled = true;
        }

        return handled;
      }
    });

    if (cancelButton != null) {
      cancelButton.setOnClickListener(new View.OnClickListener() {
        @Override public void onClick(View v) {
          if (listener != null) {
            listener.closePollCreation(mode);
          }
        }
      });
    }
  }

  private void addOption() {
    final String option = readRequiredText(questionInput);
    if (option != null) {
      // Each option gets the next index, so the third option added gets 2. A removal frees no
      // index, so a later option still sorts after every earlier one.
      optionsAdapter.add(new PollOption(nextIndex++, option));
      createButton.setEnabled(true);
      // Clears the input after a successful add, ready for the next option; on empty input the
      // text stays and an error is shown instead.
      questionInput.setText(null);
    }
  }

  private void createPoll() {
    // The poll title comes from the title view, which onViewCreated prefilled from the arguments.
    // An empty title shows an error there and nothing is sent.
    final String pollTitle = readRequiredText(titleView);
    if (pollTitle != null) {
      final List<PollOption> options = optionsAdapter.getAll();
      // Repeats the button's guard, so an empty list never opens the picker.
      if (options.size() > 0) {
        new PickerDialog<TimedName>().setTitleResource(R.string.how_long_should_be_poll_be_active)
            .setValues(expirations)
            .setListener(new PickerDialog.ValueSelectionListener<TimedName>() {
              @Override public void onValueSelected(final TimedName value) {
                if (messageId == null) {
                  // The expiry is absolute: now plus the chosen duration. Picking 1 hour at time T
                  // gives T + 3600000; "never" (-1) stays -1.
                  final Poll poll = new Poll(pollTitle, value.getTimestamp() == -1 ? -1 : System.currentTimeMillis()
                      + value.getTimestamp(), options, User.currentUser().getObjectId());
                  // The emitted Snap is ignored, and the listener receives the locally built poll.
                  creationRepository.sendPoll(chatId, threadId, poll)
                      .subscribe(new Action1<Snap>() {
                        @Override public void call(Snap message) {
                          if (listener != null) {
                            listener.onAttachmentAdded(mode, poll);
                          }
                        }
                      }, new Action1<Throwable>() {
                        @Override public void call(Throwable throwable) {
                          showError(throwable);
                        }
                      });
                } else {
                  // Unlike the new-poll path, this passes the picked duration itself (for example
                  // 3600000 for 1 hour, or -1 for never), not now plus it. The listener gets null
                  // instead of a poll.
                  editRepository.attachPoll(chatId, threadId, messageId, value.getTimestamp(),
                      options).subscribe(new Action1<Void>() {
                    @Override public void call(Void aVoid) {
                      if (listener != null) {
                        listener.onAttachmentAdded(mode, null);
                      }
                    }
                  }, new Action1<Throwable>() {
                    @Override public void call(Throwable throwable) {
                      showError(throwable);
                    }
                  });
                }
              }
            })
            .showPicker(getChildFragmentManager());
      }
    }
  }

  /**
   * Rejects only zero-length text, so text made of spaces passes. On rejection it sets the error
   * on the given view and returns null, which every caller checks.
   */
  private String readRequiredText(TextView view) {
    String text = view.getText().toString();
    if (text.length() > 0) {
      return text;
    } else {
      view.setError(getString(R.string.error_empty_field));
      return null;
    }
  }

  /**
   * Called through the ValueCallback this fragment passed to the adapter. It removes the option
   * and disables create when none are left; indices already used are not reused.
   */
  @Override public void accept(PollOption option) {
    optionsAdapter.remove(option);
    if (optionsAdapter.getItemCount() == 0) {
      createButton.setEnabled(false);
    }
  }
}
