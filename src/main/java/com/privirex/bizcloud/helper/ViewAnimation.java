/*
 * expand and collapse each build an anonymous Animation that sets the layout height on every frame
 * and requests a new layout. duration() sets both to about 1 ms per dp of height. Both end with
 * the height at WRAP_CONTENT, so the view can follow later content changes.
 */
package com.privirex.bizcloud.helper;

import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * Expands and collapses a view by animating its height.
 */
public class ViewAnimation {

    /**
     * The animation speed, 1 dp per millisecond; for example, a 300 dp view takes 300 ms.
     */
    private static final float DP_PER_MS = 1f;

    private ViewAnimation() {
    }

    /**
     * Shows the view and grows it from zero to its measured height.
     */
    public static void expand(final View view) {
        // Measuring at the parent's exact width with unbounded height gives the full content
        // height, even while the view is GONE. The parent must already be laid out, or its width
        // is 0.
        view.measure(View.MeasureSpec.makeMeasureSpec(((View) view.getParent()).getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        final int targetHeight = view.getMeasuredHeight();

        view.getLayoutParams().height = 1;
        view.setVisibility(View.VISIBLE);
        Animation animation = new Animation() {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                // The last frame switches to WRAP_CONTENT rather than the measured pixel height.
                view.getLayoutParams().height = interpolatedTime == 1
                        ? ViewGroup.LayoutParams.WRAP_CONTENT
                        : (int) (targetHeight * interpolatedTime);
                view.requestLayout();
            }

            @Override
            public boolean willChangeBounds() {
                return true;
            }
        };
        animation.setDuration(duration(view, targetHeight));
        view.startAnimation(animation);
    }

    /**
     * Shrinks the view from its current height to zero, then hides it.
     */
    public static void collapse(final View view) {
        // This is the height from the last measure; a view never measured gives 0 and therefore a
        // zero duration.
        final int initialHeight = view.getMeasuredHeight();

        Animation animation = new Animation() {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                if (interpolatedTime == 1) {
                    view.setVisibility(View.GONE);
                    view.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
                } else {
                    // For example, 200 px at time 0.25 gives 200 - 50 = 150 px.
                    view.getLayoutParams().height = initialHeight - (int) (initialHeight * interpolatedTime);
                    view.requestLayout();
                }
            }

            @Override
            public boolean willChangeBounds() {
                return true;
            }
        };
        animation.setDuration(duration(view, initialHeight));
        view.startAnimation(animation);
    }

    private static long duration(View view, int heightPx) {
        // Pixels divided by density give dp; for example, 300 px at density 2 is 150 dp, which
        // takes 150 ms.
        return (long) (heightPx / view.getContext().getResources().getDisplayMetrics().density / DP_PER_MS);
    }
}
