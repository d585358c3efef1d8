package com.heetch.countrypicker;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Stand-in for CountryPickerDialog of Heetch's Android country picker (com.heetch.countrypicker),
 * which no registry reached here serves: a dialog listing every country of
 * {@link Utils#getCountriesJSON} by name and dialing code, e.g. "France (+33)". A tap tells the
 * callbacks and closes the dialog.
 */
public class CountryPickerDialog extends Dialog {

    private final CountryPickerCallbacks callbacks;

    public CountryPickerDialog(Context context, CountryPickerCallbacks callbacks) {
        super(context);
        this.callbacks = callbacks;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        final Context context = getContext();
        // Rows are built in the sorted order of countries, so a tapped position indexes the same
        // list, and the table is rebuilt on every onCreate.
        final List<Country> countries = Utils.parseCountries(Utils.getCountriesJSON(context));
        List<String> rows = new ArrayList<>();
        for (Country country : countries) {
            rows.add(Utils.displayName(country) + " (+" + country.getDialingCode() + ")");
        }
        ListView list = new ListView(context);
        list.setAdapter(new ArrayAdapter<>(context, android.R.layout.simple_list_item_1, rows));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Country country = countries.get(position);
                int flagResId = context.getResources().getIdentifier(
                        country.getIsoCode().toLowerCase(Locale.US) + "_flag", "mipmap",
                        context.getPackageName());
                callbacks.onCountrySelected(country, flagResId);
                dismiss();
            }
        });
        setContentView(list);
    }
}
