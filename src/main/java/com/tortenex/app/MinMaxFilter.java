/*
 * Rejects an edit when the full text it would produce does not parse as an int inside the
 * configured bounds.
 */
package com.tortenex.app;

import android.text.InputFilter;
import android.text.Spanned;

/**
 * "Filter out of range" edittext filter
 *
 */
public class MinMaxFilter implements InputFilter {
    /**
     * The bounds are inclusive and may be given in either order.
     */
    private int mIntMin, mIntMax;

    public MinMaxFilter(int minValue, int maxValue) {
        this.mIntMin = minValue;
        this.mIntMax = maxValue;
    }

    /**
     * Both strings must parse as ints, or the constructor throws NumberFormatException.
     */
    public MinMaxFilter(String minValue, String maxValue) {
        this.mIntMin = Integer.parseInt(minValue);
        this.mIntMax = Integer.parseInt(maxValue);
    }

    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        try {
            // Put the new text in at its place, over any text it replaces
            int input = Integer.parseInt(dest.subSequence(0, dstart).toString() + source.subSequence(start, end)
                    + dest.subSequence(dend, dest.length()));
            // Returning null keeps the edit, while the "" below drops the inserted text. Example:
            // with bounds 1 and 10, typing "5" after "1" forms 15, which is rejected.
            if (isInRange(mIntMin, mIntMax, input))
                return null;
        } catch (NumberFormatException nfe) { }
        return "";
    }

    private boolean isInRange(int a, int b, int c) {
        // Orders the bounds first: isInRange(10, 1, 5) sees b < a, so it tests 5 >= 1 and 5 <= 10
        // and returns true.
        return b > a ? c >= a && c <= b : c >= b && c <= a;
    }
}
