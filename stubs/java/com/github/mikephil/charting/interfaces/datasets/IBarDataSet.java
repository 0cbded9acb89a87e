// Stand-in for MPAndroidChart's IBarDataSet (the library is not served): what the stand-in BarChart
// reads from a bar data set.
package com.github.mikephil.charting.interfaces.datasets;

import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.formatter.ValueFormatter;

public interface IBarDataSet {
    int getEntryCount();

    BarEntry getEntryForIndex(int index);

    int getColor(int index);

    boolean isDrawValuesEnabled();

    ValueFormatter getValueFormatter();
}
