package com.tortenex.app;

/**
 * A country as the dialing-code spinner shows it: "+" and its mobile code.
 */
public class CountryCodeItem extends CountryListItem {

    @Override
    public String toString() {
        // For example, an mcode of "91" shows as "+91".
        return "+" + getMcode();
    }
}
