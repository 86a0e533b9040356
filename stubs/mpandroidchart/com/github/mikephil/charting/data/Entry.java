/*
 * Stand-in for part of the MPAndroidChart library (v2 API), which no registry here serves. Written
 * for this project from its callers in TestResultActivity; it holds only the members the app calls.
 */
package com.github.mikephil.charting.data;

/** One value of a data set, at an x-index that lines up with the chart's labels. */
public class Entry {
    private final float val;
    private final int xIndex;

    public Entry(float val, int xIndex) {
        this.val = val;
        this.xIndex = xIndex;
    }

    public float getVal() {
        return val;
    }

    public int getXIndex() {
        return xIndex;
    }
}
