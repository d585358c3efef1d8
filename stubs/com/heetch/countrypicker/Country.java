package com.heetch.countrypicker;

/**
 * Stand-in for Country of Heetch's Android country picker (com.heetch.countrypicker), which no
 * registry reached here serves: a country by its ISO 3166 alpha-2 code (upper case, e.g. "FR")
 * and its international dialing code (digits, without "+", e.g. "33").
 */
public class Country {

    private final String isoCode;
    private final String dialingCode;

    public Country(String isoCode, String dialingCode) {
        this.isoCode = isoCode;
        this.dialingCode = dialingCode;
    }

    public String getIsoCode() {
        return isoCode;
    }

    public String getDialingCode() {
        return dialingCode;
    }
}
