package com.heetch.countrypicker;

import android.content.Context;

import com.google.i18n.phonenumbers.PhoneNumberUtil;

import org.json.JSONException;
import org.json.JSONObject;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Stand-in for Utils of Heetch's Android country picker (com.heetch.countrypicker), which no
 * registry reached here serves. The real library reads its country table from a file it ships;
 * this one builds the table from the ISO 3166 countries that java.util.Locale knows and the
 * dialing codes of libphonenumber, leaving out those without a dialing code.
 */
public final class Utils {

    private Utils() {
    }

    /**
     * The country table: ISO code to dialing code, e.g. "FR" to "33".
     */
    public static JSONObject getCountriesJSON(Context context) {
        // The context goes unused here.
        PhoneNumberUtil phoneNumbers = PhoneNumberUtil.getInstance();
        Set<String> withDialingCode = phoneNumbers.getSupportedRegions();
        JSONObject countries = new JSONObject();
        try {
            for (String region : Locale.getISOCountries()) {
                // Only regions libphonenumber supports are kept, since getCountryCodeForRegion
                // gives 0 for others; regions that share a code each get it, e.g. US and CA both
                // map to "1".
                if (withDialingCode.contains(region)) {
                    int dialingCode = phoneNumbers.getCountryCodeForRegion(region);
                    countries.put(region, String.valueOf(dialingCode));
                }
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return countries;
    }

    /**
     * The countries of the table, sorted by their names in the device's language.
     */
    public static List<Country> parseCountries(JSONObject countries) {
        List<Country> result = new ArrayList<>();
        Iterator<String> isoCodes = countries.keys();
        while (isoCodes.hasNext()) {
            String isoCode = isoCodes.next();
            result.add(new Country(isoCode, countries.optString(isoCode)));
        }
        final Collator collator = Collator.getInstance();
        Collections.sort(result, new Comparator<Country>() {
            @Override
            public int compare(Country a, Country b) {
                return collator.compare(displayName(a), displayName(b));
            }
        });
        return result;
    }

    /**
     * The country's name in the device's language.
     */
    static String displayName(Country country) {
        return new Locale("", country.getIsoCode()).getDisplayCountry();
    }
}
