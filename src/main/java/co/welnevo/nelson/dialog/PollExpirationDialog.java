/*
 * Shows a poll message's expiration and lets the user change or remove it. onCreate reads the
 * chat, thread and message ids from the arguments set by showExpiration and fetches the two
 * repositories. After the views are found, loadExpiration fetches the message and fills the toggle
 * and date row on the main thread, and only then binds the click and toggle listeners. Turning the
 * toggle off clears the expiry straight away. Tapping the date row opens a date picker, then a
 * time picker, and saves the combined time in milliseconds. A failed load closes the dialog.
 */
package co.welnevo.nelson.dialog;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.TimePicker;

import co.welnevo.nelson.R;
import co.welnevo.nelson.model.AppRepositories;
import co.welnevo.nelson.model.data.Snap;
import co.welnevo.nelson.model.repositories.StatusRepository;
import co.welnevo.nelson.model.repositories.TopicRepository;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;

public class PollExpirationDialog extends DialogFragment {

    /**
     * These three ids identify the poll message for both the load and each expiry write.
     */
    private String chatId;
    private String threadId;
    private String messageId;

    private StatusRepository expirationRepository;
    private TopicRepository pollRepository;

    private View backButton;
    private View expirationLayout;

    private TextView expirationText;
    /**
     * Formats the expiration as year/month/day with 24-hour hours and minutes in the default
     * locale.
     */
    private SimpleDateFormat dateFormat;
    private Switch expirationToggle;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        dateFormat = new SimpleDateFormat("yyyy/MM/dd, HH:mm", Locale.getDefault());
        expirationRepository = AppRepositories.getInstance().getStatusRepository();
        pollRepository = AppRepositories.getInstance().getTopicRepository();

        Bundle args = getArguments();
        // The "chat_id", "thread_id" and "message_id" keys match the ones written in
        // showExpiration.
        chatId = args.getString("chat_id");
        threadId = args.getString("thread_id");
        messageId = args.getString("message_id");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.dialog_poll_expiration, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        backButton = view.findViewById(R.id.back);
        expirationLayout = view.findViewById(R.id.layout_expiration);
        expirationText = (TextView) view.findViewById(R.id.expiration);
        expirationToggle = (Switch) view.findViewById(R.id.expiration_toggle);

        // Views are looked up before the load, because the subscriber writes into them.
        loadExpiration();
    }

    private void loadExpiration() {
        //Load the poll details media item, then load the expiration from it.
        pollRepository.getMessage(chatId, threadId, messageId)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<Snap>() {
                    @Override
                    public void call(Snap snap) {
                        // The date is read before the check but is only formatted when an
                        // expiration is set.
                        Date expirationDate = snap.getPoll().getExpirationDate();
                        // An expiration time of -1 means none is set: the toggle is off and the
                        // date row is hidden.
                        if (snap.getPoll().getExpirationTime() != -1) {
                            expirationToggle.setChecked(true);
                            expirationText.setText(dateFormat.format(expirationDate));
                            expirationLayout.setVisibility(View.VISIBLE);
                        } else {
                            expirationToggle.setChecked(false);
                            expirationText.setText(R.string.tap_to_set_expiration_date);
                            expirationLayout.setVisibility(View.GONE);
                        }

                        // Listeners are attached only after the initial setChecked call, so
                        // filling in the loaded state cannot trigger the toggle listener and clear
                        // the expiry.
                        bindListeners();
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        throwable.printStackTrace();
                        // Without the loaded poll there is nothing to edit, so the dialog closes.
                        dismiss();
                    }
                });
    }

    private void bindListeners() {
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });

        expirationLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showDatePicker();
            }
        });

        expirationToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    // Turning the toggle on only shows the date row; nothing is saved until a date
                    // and time are picked.
                    expirationLayout.setVisibility(View.VISIBLE);
                } else {
                    expirationLayout.setVisibility(View.GONE);

                    //Expiration toggle switched off, remove the expiration now.
                    expirationRepository.setExpiry(chatId, threadId, messageId, null)
                            .subscribe(new Action1<Void>() {
                                @Override
                                public void call(Void aVoid) {
                                    handleSuccess(aVoid);
                                }

                                public void handleSuccess(Void aVoid) {

                                }
                            }, new Action1<Throwable>() {
                                @Override
                                public void call(Throwable throwable) {
                                    throwable.printStackTrace();
                                }
                            });
                }
            }
        });
    }

    private void showDatePicker() {
        // The current time seeds both pickers, so the time picker opens at the current hour and
        // minute whatever date was picked.
        final Calendar currentDate = Calendar.getInstance();
        DatePickerDialog dateDialog = new DatePickerDialog(getContext(), new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, final int year, final int month, final int day) {
                // The time picker opens only after a date is set; cancelling either picker saves
                // nothing.
                TimePickerDialog timePickerDialog = new TimePickerDialog(getContext(), new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(TimePicker view, int hour, int minute) {
                        saveExpiration(year, month, day, hour, minute);
                    }
                }, currentDate.get(Calendar.HOUR_OF_DAY), currentDate.get(Calendar.MINUTE),
                        DateFormat.is24HourFormat(getContext()));

                timePickerDialog.show();
            }
        }, currentDate.get(Calendar.YEAR), currentDate.get(Calendar.MONTH), currentDate.get(Calendar.DAY_OF_MONTH));

        dateDialog.show();
    }

    /**
     * Starts from the current time and overwrites the date, hour and minute. Seconds and
     * milliseconds therefore keep their current values. Month is zero-based, as DatePicker reports
     * it, so 0 means January.
     */
    private void saveExpiration(int year, int month, int day, int hour, int minute) {
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.YEAR, year);
        calendar.set(Calendar.MONTH, month);
        calendar.set(Calendar.DAY_OF_MONTH, day);
        calendar.set(Calendar.HOUR_OF_DAY, hour);
        calendar.set(Calendar.MINUTE, minute);

        // The expiry is sent as epoch milliseconds in the device time zone; a failure is only
        // printed.
        expirationRepository.setExpiry(chatId, threadId, messageId, calendar.getTimeInMillis())
                .subscribe(new Action1<Void>() {
                    @Override
                    public void call(Void aVoid) {
                        handleSuccess(aVoid);
                    }

                    public void handleSuccess(Void aVoid) {

                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        throwable.printStackTrace();
                    }
                });
    }

    /**
     * The ids travel as arguments so that onCreate can read them.
     */
    public static void showExpiration(FragmentManager fragmentManager, String chatId, String threadId, String messageId) {
        PollExpirationDialog dialog = new PollExpirationDialog();

        Bundle args = new Bundle();
        args.putString("chat_id", chatId);
        args.putString("thread_id", threadId);
        args.putString("message_id", messageId);
        dialog.setArguments(args);

        dialog.show(fragmentManager, "expiration");
    }

}
