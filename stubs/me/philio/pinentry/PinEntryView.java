/*
 * The digit count is fixed at construction, from any length filter the layout set, else 4.
 * afterTextChanged fires the listener whenever the text length equals that count, so deleting and
 * retyping the last digit, or setting a full PIN in code, reports the PIN again.
 */
package me.philio.pinentry;

import android.content.Context;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.EditText;

/**
 * Stand-in for PinEntryView of the pinentryview library (me.philio.pinentry). The app calls its
 * OnPinEnteredListener, which the only served release (1.0.6) lacks. This one is a plain number
 * field for a PIN of a fixed number of digits (4, or android:maxLength when the layout sets it)
 * that tells the listener the PIN each time the last digit has been entered.
 */
public class PinEntryView extends EditText {

    private static final int DEFAULT_DIGITS = 4;

    private int digits = DEFAULT_DIGITS;
    private OnPinEnteredListener onPinEnteredListener;

    public PinEntryView(Context context) {
        super(context);
        init();
    }

    public PinEntryView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public PinEntryView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        boolean hasLength = false;
        for (InputFilter filter : getFilters()) {
            if (filter instanceof InputFilter.LengthFilter) {
                digits = ((InputFilter.LengthFilter) filter).getMax();
                hasLength = true;
            }
        }
        if (!hasLength) {
            setFilters(new InputFilter[]{new InputFilter.LengthFilter(digits)});
        }
        setInputType(InputType.TYPE_CLASS_NUMBER);
        setSingleLine(true);
        setGravity(Gravity.CENTER);
        setLetterSpacing(0.5f);
        addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (s.length() == digits && onPinEnteredListener != null) {
                    onPinEnteredListener.onPinEntered(s.toString());
                }
            }
        });
    }

    public void setOnPinEnteredListener(OnPinEnteredListener onPinEnteredListener) {
        this.onPinEnteredListener = onPinEnteredListener;
    }

    /**
     * Told the whole PIN once all its digits have been entered.
     */
    public interface OnPinEnteredListener {

        void onPinEntered(String pin);
    }
}
