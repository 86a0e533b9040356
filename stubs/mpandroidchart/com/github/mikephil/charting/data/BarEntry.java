/*
 * Stand-in for part of the MPAndroidChart library (v2 API), which no registry here serves. Written
 * for this project from its callers in TestResultActivity; it holds only the members the app calls.
 */
package com.github.mikephil.charting.data;

/** An entry made for bar charts; a pie chart reads it as a plain entry. */
public class BarEntry extends Entry {
    public BarEntry(float val, int xIndex) {
        super(val, xIndex);
    }
}
