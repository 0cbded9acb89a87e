// Stand-in for MPAndroidChart's PieChart (the library is not served): draws the slices as plain
// arcs in their colours, with the centre text in the middle.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;

import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;

public class PieChart extends Chart {
    private final RectF mOval = new RectF();
    private PieData mData;
    private CharSequence mCenterText = "";
    private boolean mDrawEntryLabels = true;

    public PieChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setData(PieData data) {
        mData = data;
    }

    public PieData getData() {
        return mData;
    }

    public void setCenterText(CharSequence text) {
        mCenterText = text == null ? "" : text;
    }

    public CharSequence getCenterText() {
        return mCenterText;
    }

    /** The stand-in draws no entry labels, so the flag is only kept. */
    public void setDrawEntryLabels(boolean enabled) {
        mDrawEntryLabels = enabled;
    }

    @Override
    protected boolean hasData() {
        return mData != null && mData.getDataSet() != null && mData.getDataSet().getEntryCount() > 0;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (!hasData())
            return;
        PieDataSet set = mData.getDataSet();
        float total = 0;
        for (int i = 0; i < set.getEntryCount(); i++)
            total += Math.max(0, set.getEntryForIndex(i).getValue());
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        float radius = Math.min(getWidth() - getPaddingLeft() - getPaddingRight(),
                getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
        mOval.set(cx - radius, cy - radius, cx + radius, cy + radius);
        float angle = 270f;
        if (total > 0) {
            for (int i = 0; i < set.getEntryCount(); i++) {
                float sweep = Math.max(0, set.getEntryForIndex(i).getValue()) / total * 360f;
                mPaint.setColor(set.getColor(i));
                canvas.drawArc(mOval, angle, sweep, true, mPaint);
                angle += sweep;
            }
        }
        // A white hole keeps the centre text readable, as in the library's default look.
        mPaint.setColor(Color.WHITE);
        canvas.drawCircle(cx, cy, radius / 2f, mPaint);
        mPaint.setColor(Color.DKGRAY);
        mPaint.setTextAlign(Paint.Align.CENTER);
        canvas.drawText(mCenterText.toString(), cx, cy - (mPaint.ascent() + mPaint.descent()) / 2, mPaint);
    }
}
