/*
 * Stand-in for part of the MPAndroidChart library (v2 API), which no registry here serves. Written
 * for this project from its callers in TestResultActivity; it holds only the members the app calls.
 */
package com.github.mikephil.charting.data;

import android.content.Context;

import java.util.List;

/** The slices' values and the colours they are drawn in, in entry order (the label is not drawn). */
public class PieDataSet {
    private final List<Entry> entries;
    /**
     * Grey until colours are set, unlike the library's own default colour.
     */
    private int[] colors = {0xFF888888};

    public PieDataSet(List<Entry> entries, String label) {
        this.entries = entries;
    }

    public List<Entry> getEntries() {
        return entries;
    }

    /** Colours as ARGB values. */
    public void setColors(int[] colors) {
        this.colors = colors.clone();
    }

    /** Colours as colour resource ids, resolved through the context. */
    public void setColors(int[] colorResIds, Context context) {
        int[] resolved = new int[colorResIds.length];
        for (int i = 0; i < colorResIds.length; i++) {
            resolved[i] = context.getResources().getColor(colorResIds[i]);
        }
        colors = resolved;
    }

    /** The colour of the slice at this position; colours repeat when there are fewer of them. */
    public int getColor(int index) {
        return colors[index % colors.length];
    }
}
