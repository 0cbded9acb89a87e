/*
 * Grid layout manager that sets the column count on each layout pass from the current width
 * divided by a minimum item width.
 */
package com.privirex.bizcloud.helper;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

public class CustomGridLayoutManager extends GridLayoutManager {
    private final int mMinimumItemWidth;

    public CustomGridLayoutManager(Context context, int minItemWidth) {
        super(context, 1);
        this.mMinimumItemWidth = minItemWidth;
    }


    @Override
    public void onLayoutChildren(@NonNull RecyclerView.Recycler recycler, @NonNull RecyclerView.State state) {
        setSpanCount(calculateSpanCount());
        super.onLayoutChildren(recycler, state);
    }

    public int calculateSpanCount() {
        int viewWidth = getWidth();
        // Integer division. For example, a width of 1080 with a minimum of 300 gives 3 columns,
        // each wider than 300. A width of 0 before the first measure is raised to 1.
        int spanCount = viewWidth / mMinimumItemWidth;
        if (spanCount < 1){
            spanCount = 1;
        }
        return spanCount;
    }
}
