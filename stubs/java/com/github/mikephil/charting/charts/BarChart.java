// Stand-in for MPAndroidChart's BarChart (the library is not served): draws each entry as a plain
// rectangle, its formatted value above it and its x-axis label below it.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;

import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;

/**
 * Draws each data set's entries as rectangles, scaled from the left axis minimum (or the smallest
 * value) up to the largest value, with one slot per rounded x index; unlike MPAndroidChart, it
 * draws no y-axis labels, grid lines or legend, and it ignores the right axis.
 */
public class BarChart extends Chart {
    private final XAxis mXAxis = new XAxis();
    private final YAxis mAxisLeft = new YAxis();
    private final YAxis mAxisRight = new YAxis();
    private BarData mData;

    public BarChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public XAxis getXAxis() {
        return mXAxis;
    }

    public YAxis getAxisLeft() {
        return mAxisLeft;
    }

    public YAxis getAxisRight() {
        return mAxisRight;
    }

    public void setData(BarData data) {
        mData = data;
    }

    public BarData getData() {
        return mData;
    }

    @Override
    protected boolean hasData() {
        return mData != null && !mData.getDataSets().isEmpty();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (!hasData())
            return;
        // Scale: from the left axis minimum (or the smallest value) up to the largest value.
        float min = mAxisLeft.isAxisMinCustom() ? mAxisLeft.getAxisMinimum() : Float.MAX_VALUE;
        float max = -Float.MAX_VALUE;
        int count = 0;
        for (IBarDataSet set : mData.getDataSets()) {
            for (int i = 0; i < set.getEntryCount(); i++) {
                BarEntry entry = set.getEntryForIndex(i);
                if (!mAxisLeft.isAxisMinCustom())
                    min = Math.min(min, entry.getY());
                max = Math.max(max, entry.getY());
                count = Math.max(count, Math.round(entry.getX()) + 1);
            }
        }
        if (count == 0)
            return;
        if (max <= min)
            max = min + 1;

        float lineHeight = mPaint.getFontSpacing();
        float labelSpace = lineHeight * (mXAxis.getLabelRotationAngle() == 0 ? 1.5f : 6f);
        float left = getPaddingLeft();
        float top = getPaddingTop() + lineHeight;
        float bottom = getHeight() - getPaddingBottom() - labelSpace - lineHeight;
        float slot = (getWidth() - getPaddingRight() - left) / count;

        for (IBarDataSet set : mData.getDataSets()) {
            for (int i = 0; i < set.getEntryCount(); i++) {
                BarEntry entry = set.getEntryForIndex(i);
                float x = left + slot * Math.round(entry.getX());
                float barTop = bottom - (entry.getY() - min) / (max - min) * (bottom - top);
                mPaint.setColor(set.getColor(i));
                canvas.drawRect(x + slot * 0.15f, barTop, x + slot * 0.85f, bottom, mPaint);
                mPaint.setColor(Color.DKGRAY);
                mPaint.setTextAlign(Paint.Align.CENTER);
                if (set.isDrawValuesEnabled())
                    canvas.drawText(set.getValueFormatter().getFormattedValue(entry.getY()),
                            x + slot / 2, barTop - mPaint.descent(), mPaint);
                // Without a formatter set, no x labels are drawn here, whereas the library falls
                // back to a default formatter.
                if (mXAxis.isEnabled() && mXAxis.getValueFormatter() != null) {
                    String label = mXAxis.getValueFormatter().getFormattedValue(entry.getX());
                    canvas.save();
                    canvas.translate(x + slot / 2, bottom + lineHeight);
                    canvas.rotate(mXAxis.getLabelRotationAngle());
                    mPaint.setTextAlign(mXAxis.getLabelRotationAngle() == 0 ? Paint.Align.CENTER : Paint.Align.LEFT);
                    canvas.drawText(label, 0, 0, mPaint);
                    canvas.restore();
                }
            }
        }
        canvas.drawLine(left, bottom, getWidth() - getPaddingRight(), bottom, mPaint);
    }
}
