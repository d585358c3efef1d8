/*
 * Shows a generic one-column wheel picker over an array of values and reports the chosen element.
 * Callers configure it through chained setters (values, title resource, listener) and then call
 * showPicker. onCreateView turns each value's toString into the NumberPicker labels, so picker
 * index i stands for values[i], and it preselects selectedValue. OK passes values[index] to the
 * listener and closes; Cancel only closes. All configuration lives in plain fields, not in
 * arguments.
 */
package co.welnevo.nelson.dialog;

import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.NumberPicker;
import android.widget.TextView;

import co.welnevo.nelson.R;

public class PickerDialog<T> extends DialogFragment {

    public interface ValueSelectionListener<T> {
        void onValueSelected(T selectedValue);
    }

    /**
     * Must be set before the dialog is shown; the picker's index is a direct index into this
     * array.
     */
    protected T[] values;
    private T selectedValue;

    private TextView titleView;
    private NumberPicker numberPicker;

    private View okButton;
    private View cancelButton;

    private String titleText;
    /**
     * Used only when titleText is null.
     */
    private int titleResId;

    private ValueSelectionListener<T> listener;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Values and listener are not kept when the system rebuilds the dialog, so it closes.
        if (values == null) {
            dismiss();
            return null;
        }
        View numberPickerView = inflater.inflate(R.layout.dialog_picker, container, false);

        titleView = (TextView) numberPickerView.findViewById(R.id.dialog_title);
        numberPicker = (NumberPicker) numberPickerView.findViewById(R.id.dialog_number_picker);

        okButton = numberPickerView.findViewById(R.id.dialog_ok);
        cancelButton = numberPickerView.findViewById(R.id.dialog_cancel);

        if (titleText != null) {
            titleView.setText(titleText);
        } else {
            titleView.setText(titleResId);
        }

        tintSelectionDivider(ContextCompat.getColor(getActivity(), R.color.colorPrimary));

        // The labels come from toString and the range is 0 to length-1; for example, three values
        // give indexes 0, 1 and 2.
        String[] displayedValues = valuesAsStrings();
        numberPicker.setDisplayedValues(displayedValues);
        numberPicker.setMaxValue(displayedValues.length - 1);

        // Removes the dialog window's title bar. This runs inside onCreateView, before
        // DialogFragment sets the dialog's content, which requestFeature needs.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Without a listener, OK just closes the dialog.
                if (listener != null) {
                    int value = numberPicker.getValue();
                    listener.onValueSelected(values[value]);
                }
                dismiss();
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });

        //Keep the picker's child views from taking focus.
        numberPicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);

        selectValue(selectedValue);

        return numberPickerView;
    }

    /**
     * Moves the wheel to the first element equal to the given value. With no match, or with a null
     * value, the wheel stays where it is. Elements must be non-null because equals is called on
     * each of them.
     */
    protected void selectValue(T value) {
        for (int i = 0; i < values.length; i++) {
            if (!values[i].equals(value)) {
                continue;
            }

            numberPicker.setValue(i);
            break;
        }
    }

    /**
     * Setters return this so that calls can be chained ending in showPicker.
     */
    public PickerDialog<T> setValues(T[] values) {
        this.values = values;
        return this;
    }

    public PickerDialog<T> setTitleResource(int titleResId) {
        this.titleResId = titleResId;
        return this;
    }

    public PickerDialog<T> setListener(ValueSelectionListener<T> listener) {
        this.listener = listener;
        return this;
    }

    /**
     * Shows the dialog under the tag "picker" and returns it for further use.
     */
    public PickerDialog<T> showPicker(FragmentManager fragmentManager) {
        show(fragmentManager, "picker");
        return this;
    }

    /**
     * Protected so subclasses can supply their own labels; entry i must stay the label for
     * values[i].
     */
    protected String[] valuesAsStrings() {
        String[] displayValues = new String[values.length];

        for (int i = 0; i < values.length; i++) {
            displayValues[i] = values[i].toString();
        }

        return displayValues;
    }

    //Colors the number picker's selection divider through reflection.
    private void tintSelectionDivider(int dividerColor) {
        // Searches NumberPicker's declared fields by name. If no field matches, the loop ends and
        // the default divider stays; failures while setting it are only printed.
        java.lang.reflect.Field[] pickerFields = NumberPicker.class.getDeclaredFields();
        for (java.lang.reflect.Field pf : pickerFields) {
            if (pf.getName().equals("mSelectionDivider")) {
                pf.setAccessible(true);
                try {
                    ColorDrawable dividerDrawable = new ColorDrawable(dividerColor);
                    pf.set(numberPicker, dividerDrawable);
                } catch (IllegalArgumentException | Resources.NotFoundException | IllegalAccessException e) {
                    e.printStackTrace();
                }
                break;
            }
        }
    }

}
