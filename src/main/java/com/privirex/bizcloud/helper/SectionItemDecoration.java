/*
 * getItemOffsets asks the callback which adapter positions start a section and reserves
 * headerHeight pixels above those rows. onDrawOver then paints headers into that space after the
 * rows are drawn, so the headers sit on top of the rows. drawHeader paints the band and its two
 * texts, with the texts supplied by the callback. In sticky mode the first laid-out row always
 * gets a header at the top of the list, so the callback must answer getSectionHeader and
 * getSectionDay for any position, not only for section starts.
 */
package com.privirex.bizcloud.helper;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Draws a header band (section date on the left, day on the right) above each row that starts a
 * section. When sticky, the header of the topmost row stays pinned at the top of the list.
 */
public class SectionItemDecoration extends RecyclerView.ItemDecoration {

    /**
     * The height is in pixels; it sizes the band and, in the constructor, the text of both paints.
     */
    private final int headerHeight;
    private final boolean sticky;
    private final SectionCallback sectionCallback;
    private final Paint backgroundPaint = new Paint();
    private final Paint headerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint dayPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public SectionItemDecoration(int headerHeight, boolean sticky, @NonNull SectionCallback sectionCallback) {
        this.headerHeight = headerHeight;
        this.sticky = sticky;
        this.sectionCallback = sectionCallback;
        backgroundPaint.setColor(0xFFEEEEEE);
        headerPaint.setColor(0xFF212121);
        headerPaint.setTypeface(Typeface.DEFAULT_BOLD);
        // For example, a headerHeight of 48 gives 24 px title text and 21.6 px day text.
        headerPaint.setTextSize(headerHeight * 0.5f);
        dayPaint.setColor(0xFF757575);
        dayPaint.setTextSize(headerHeight * 0.45f);
        dayPaint.setTextAlign(Paint.Align.RIGHT);
    }

    @Override
    public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
        // Rows without an adapter position, such as rows being removed, get no space.
        int position = parent.getChildAdapterPosition(view);
        if (position != RecyclerView.NO_POSITION && sectionCallback.isSection(position)) {
            outRect.top = headerHeight;
        }
    }

    @Override
    public void onDrawOver(@NonNull Canvas c, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
        // This makes the sticky header be drawn once, for the first child that has a position.
        // Section rows after it draw their own header above themselves.
        boolean pinned = false;
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            int position = parent.getChildAdapterPosition(child);
            if (position == RecyclerView.NO_POSITION) continue;
            boolean section = sectionCallback.isSection(position);
            // In this branch the first row's header goes at the top, even when the row is not a
            // section start. A row that is a section start shows its header here instead of above
            // itself.
            if (sticky && !pinned) {
                // The pinned header is pushed up by the next section's header.
                int top = 0;
                View next = i + 1 < parent.getChildCount() ? parent.getChildAt(i + 1) : null;
                if (next != null) {
                    int nextPosition = parent.getChildAdapterPosition(next);
                    if (nextPosition != RecyclerView.NO_POSITION && sectionCallback.isSection(nextPosition)) {
                        // The next band starts at next.getTop() - headerHeight, and the pinned
                        // band must end there. For example, with headerHeight 40: a next top of
                        // 100 gives 20, so the band stays at 0; a next top of 60 gives -20, which
                        // moves the band to -20 to 20.
                        top = Math.min(0, next.getTop() - 2 * headerHeight);
                    }
                }
                drawHeader(c, parent, top, position);
                pinned = true;
            } else if (section) {
                // This draws into the gap that getItemOffsets reserved above the row.
                drawHeader(c, parent, child.getTop() - headerHeight, position);
            }
        }
    }

    private void drawHeader(Canvas c, RecyclerView parent, int top, int position) {
        int left = parent.getPaddingLeft();
        int right = parent.getWidth() - parent.getPaddingRight();
        c.drawRect(left, top, right, top + headerHeight, backgroundPaint);
        // Ascent is negative and descent positive, so this centres the title text in the band. For
        // example, ascent -22 and descent 6 put the baseline 8 px below the band's middle.
        float baseline = top + headerHeight / 2f - (headerPaint.descent() + headerPaint.ascent()) / 2f;
        int padding = headerHeight / 3;
        // String.valueOf prints a null header as "null" instead of throwing.
        c.drawText(String.valueOf(sectionCallback.getSectionHeader(position)), left + padding, baseline, headerPaint);
        c.drawText(String.valueOf(sectionCallback.getSectionDay(position)), right - padding, baseline, dayPaint);
    }

    public interface SectionCallback {
        boolean isSection(int position);

        CharSequence getSectionHeader(int position);

        CharSequence getSectionDay(int position);
    }
}
