// Stand-in for MPAndroidChart's PieData (the library is not served): the one data set of a pie.
package com.github.mikephil.charting.data;

public class PieData {
    private final PieDataSet mDataSet;

    public PieData(PieDataSet dataSet) {
        mDataSet = dataSet;
    }

    public PieDataSet getDataSet() {
        return mDataSet;
    }
}
