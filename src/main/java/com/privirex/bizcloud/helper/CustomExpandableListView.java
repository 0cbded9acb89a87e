/*
 * Expandable list with no group indicator whose measured height is capped at the screen height
 * minus 200 pixels. Within that cap it sizes to its content.
 */
package com.privirex.bizcloud.helper;

import android.content.Context;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.widget.ExpandableListView;

public class CustomExpandableListView extends ExpandableListView {

    private int mViewSize;


    public CustomExpandableListView(Context context) {
        super(context);
        initialize(context);
    }

    public CustomExpandableListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize(context);
    }

    public CustomExpandableListView(Context context, AttributeSet attrs, int style) {
        super(context, attrs, style);
        initialize(context);
    }

    private void initialize(Context context) {

        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();

        // Computed once from the display metrics at construction. For example, a 1920-pixel-high
        // screen gives 1720.
        mViewSize = displayMetrics.heightPixels - 200;

        setGroupIndicator(null);
    }


    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The parent's height spec is replaced entirely, so the list may be up to mViewSize tall
        // whatever the parent allows.
        int expandSpec = MeasureSpec.makeMeasureSpec(mViewSize,
                MeasureSpec.AT_MOST);
        super.onMeasure(widthMeasureSpec, expandSpec);
    }
}
