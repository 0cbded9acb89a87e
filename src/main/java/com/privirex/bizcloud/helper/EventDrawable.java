/*
 * A ShapeDrawable that fills a solid background over the full size of a given view. It reads the
 * width and height from that view at draw time, not from the drawable's own bounds. The colors and
 * circle size are fixed at construction.
 */
package com.privirex.bizcloud.helper;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.view.View;

@SuppressWarnings("WeakerAccess")
class EventDrawable extends ShapeDrawable {

    private final View view;
    private final int circleSize;
    private final int colorBackground;
    private final int colorEvent;

    public EventDrawable(View view, int circleSize, int colorBackground, int colorEvent, String text) {
        super(new RectShape());
        this.view = view;
        this.circleSize = circleSize;
        this.colorBackground = colorBackground;
        this.colorEvent = colorEvent;
    }

    @Override
    public void draw(Canvas canvas) {
        // The superclass draws the RectShape first, and the background rectangle below then paints
        // over it from the canvas origin.
        super.draw(canvas);
        //Get Shape View Size
        int width = view.getWidth();
        // The size is read on every draw, so the fill follows the view after layout changes.
        // Before the view is measured both values are 0 and the rectangle is empty.
        int height = view.getHeight();
        //Canvas Setup
        Paint backgroundPaint = new Paint();
        backgroundPaint.setColor(colorBackground);
        canvas.drawRect(0, 0, width, height, backgroundPaint);

        Paint circlePaint = new Paint();
        circlePaint.setColor(colorEvent);
        circlePaint.setStyle(Paint.Style.STROKE);
        circlePaint.setStrokeWidth(2);
        circlePaint.setFlags(Paint.ANTI_ALIAS_FLAG);

        Paint textPaint = new Paint();
        textPaint.setColor(colorEvent);
        // The text size is half the circle size, so a 40 px circle gives 20 px text.
        textPaint.setTextSize(circleSize / 2f);
        textPaint.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));

    }

}
