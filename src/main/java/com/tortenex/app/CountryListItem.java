package com.tortenex.app;

/**
 * One country: its name, mobile dialing code and country code. toString gives the name, which the
 * country spinner shows and SignActivity sends.
 */
public class CountryListItem {
    /**
     * mcode is what CountryCodeItem shows after "+"; ccode is kept apart from it.
     */
    private String name, mcode, ccode;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getMcode() {
        return mcode;
    }

    public void setMcode(String mcode) {
        this.mcode = mcode;
    }

    public String getCcode() {
        return ccode;
    }

    public void setCcode(String ccode) {
        this.ccode = ccode;
    }

    /**
     * The spinner text and the value SignActivity sends both come from here, so changing this
     * changes both.
     */
    @Override
    public String toString() {
        return name;
    }
}
