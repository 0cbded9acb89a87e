/*
 * Reserves and paints a band above each row that the callback marks as the start of a year.
 * getItemOffsets leaves a gap of yearHeight pixels above the row, and onDraw fills that gap and
 * writes the callback's year text in it. Both methods ask the callback about the same adapter
 * position, so it must give the same answer during layout and drawing, or a band lands over a row
 * that has no gap.
 */
package com.privirex.bizcloud.helper;

import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Draws a year band above each row that starts a new year. The band is drawn at the top of the
 * row's decorated area, so it sits above any header that a decoration added before this one drew.
 */
public class YearItemDecoration extends RecyclerView.ItemDecoration {

    private final YearCallback yearCallback;
    private final int yearHeight;
    private final Paint backgroundPaint = new Paint();
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public YearItemDecoration(@NonNull YearCallback yearCallback) {
        this.yearCallback = yearCallback;
        // The density comes from the system resources, not from the list's context. At density 2.0
        // the band is 72 px tall and the text is 36 px.
        float density = Resources.getSystem().getDisplayMetrics().density;
        yearHeight = (int) (36 * density);
        backgroundPaint.setColor(0xFF1565C0);
        textPaint.setColor(0xFFFFFFFF);
        textPaint.setTypeface(Typeface.DEFAULT_BOLD);
        textPaint.setTextSize(18 * density);
    }

    @Override
    public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
        int position = parent.getChildAdapterPosition(view);
        // A view with no adapter position, such as one being removed, gets no gap.
        if (position != RecyclerView.NO_POSITION && yearCallback.isNewYear(position)) {
            outRect.top = yearHeight;
        }
    }

    @Override
    public void onDraw(@NonNull Canvas c, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
        RecyclerView.LayoutManager layoutManager = parent.getLayoutManager();
        if (layoutManager == null) return;
        int left = parent.getPaddingLeft();
        int right = parent.getWidth() - parent.getPaddingRight();
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            int position = parent.getChildAdapterPosition(child);
            if (position == RecyclerView.NO_POSITION || !yearCallback.isNewYear(position)) continue;
            // getDecoratedTop already subtracts every decoration's top inset, so the band starts
            // at the very top of the row's gap. Adding translationY keeps the band with a row that
            // is animating.
            int top = layoutManager.getDecoratedTop(child) + (int) child.getTranslationY();
            c.drawRect(left, top, right, top + yearHeight, backgroundPaint);
            // Centres the text vertically, using the fact that ascent is negative. With a 72 px
            // band, ascent -20 and descent 5, the baseline is 36 + 7.5 = 43.5.
            float baseline = top + yearHeight / 2f - (textPaint.descent() + textPaint.ascent()) / 2f;
            // The text starts in from the left padding by a third of the band height, which is 24
            // px for a 72 px band.
            c.drawText(String.valueOf(yearCallback.getYear(position)), left + yearHeight / 3f, baseline, textPaint);
        }
    }

    public interface YearCallback {
        boolean isNewYear(int position);

        CharSequence getYear(int position);
    }
}
