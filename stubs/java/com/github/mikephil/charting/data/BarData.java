// Stand-in for MPAndroidChart's BarData (the library is not served): the bar data sets of a chart.
package com.github.mikephil.charting.data;

import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;

import java.util.ArrayList;
import java.util.List;

public class BarData {
    private final List<IBarDataSet> mDataSets;

    public BarData(List<IBarDataSet> dataSets) {
        mDataSets = new ArrayList<>(dataSets);
    }

    public List<IBarDataSet> getDataSets() {
        return mDataSets;
    }
}
