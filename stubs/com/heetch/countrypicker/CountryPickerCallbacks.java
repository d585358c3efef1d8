package com.heetch.countrypicker;

/**
 * Stand-in for CountryPickerCallbacks of Heetch's Android country picker
 * (com.heetch.countrypicker): told the country picked in a {@link CountryPickerDialog}.
 */
public interface CountryPickerCallbacks {

    /**
     * flagResId is the app's mipmap named "<iso in lower case>_flag" if it has one, else 0.
     */
    void onCountrySelected(Country country, int flagResId);
}
