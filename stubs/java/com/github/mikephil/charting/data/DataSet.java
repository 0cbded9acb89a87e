// Stand-in for MPAndroidChart's DataSet (the library is not served): the entries, their colours,
// whether values are drawn and how they are formatted.
package com.github.mikephil.charting.data;

import com.github.mikephil.charting.formatter.ValueFormatter;

import java.util.ArrayList;
import java.util.List;

public abstract class DataSet<T extends Entry> {
    private final List<T> mEntries;
    private final String mLabel;
    private int[] mColors = {0xFF8CEAFF};
    private boolean mDrawValues = true;
    private ValueFormatter mValueFormatter = new ValueFormatter();

    public DataSet(List<T> entries, String label) {
        mEntries = new ArrayList<>(entries);
        mLabel = label;
    }

    public int getEntryCount() {
        return mEntries.size();
    }

    public T getEntryForIndex(int index) {
        return mEntries.get(index);
    }

    public String getLabel() {
        return mLabel;
    }

    public void setColors(int... colors) {
        mColors = colors.clone();
    }

    /** Colours repeat when there are more entries than colours. */
    public int getColor(int index) {
        return mColors[index % mColors.length];
    }

    public void setDrawValues(boolean enabled) {
        mDrawValues = enabled;
    }

    public boolean isDrawValuesEnabled() {
        return mDrawValues;
    }

    public void setValueFormatter(ValueFormatter formatter) {
        mValueFormatter = formatter;
    }

    public ValueFormatter getValueFormatter() {
        return mValueFormatter;
    }
}
