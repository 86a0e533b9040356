/*
 * Stand-in for part of the MPAndroidChart library (v2 API), which no registry here serves. Written
 * for this project from its callers in TestResultActivity; it holds only the members the app calls.
 */
package com.github.mikephil.charting.data;

import java.util.List;

/** A pie chart's data: one label per x-index and the data set. */
public class PieData {
    private final List<String> xVals;
    private final PieDataSet dataSet;

    public PieData(List<String> xVals, PieDataSet dataSet) {
        this.xVals = xVals;
        this.dataSet = dataSet;
    }

    public List<String> getXVals() {
        return xVals;
    }

    public PieDataSet getDataSet() {
        return dataSet;
    }
}
