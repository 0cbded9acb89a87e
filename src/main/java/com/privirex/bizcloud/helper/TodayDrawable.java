/*
 * Draws a day cell over the full width and height of the given view: a background rectangle, then
 * a filled circle centred in the view whose radius is sizeCircle. When text is non-empty, a
 * 2-pixel ring in the event colour and a bold label are drawn on top.
 */
package com.privirex.bizcloud.helper;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.text.TextUtils;
import android.view.View;

class TodayDrawable extends ShapeDrawable {
	
	private final View view;
	private final int colorBackground;
	private final int colorCircle;
	private final int colorEvent;
	private final int sizeCircle;
	private final String text;
	
	public TodayDrawable(View view,int sizeCircle,int colorBackground, int colorCircle, int colorEvent, String text)
	{
		super(new RectShape());
		this.view = view;
		this.sizeCircle = sizeCircle;
		this.colorBackground = colorBackground;
		this.colorCircle = colorCircle;
		this.colorEvent = colorEvent;
		this.text = text;
	}

	@Override
	public void draw(Canvas canvas) {
		super.draw(canvas);
		// Size comes from the view, not from the drawable's bounds.
		int width = view.getWidth();
		int height = view.getHeight();
		
		Paint mPaintBackground = new Paint();
		mPaintBackground.setColor(colorBackground);
		canvas.drawRect(0, 0, width, height, mPaintBackground);
		
		Paint mPaintCircle = new Paint();
        mPaintCircle.setColor(colorCircle);
        mPaintCircle.setStyle(Paint.Style.FILL);
		mPaintCircle.setFlags(Paint.ANTI_ALIAS_FLAG);
        // The third argument is a radius, so the circle spans twice sizeCircle.
        canvas.drawCircle(width / 2.0F, height / 2.0F, sizeCircle, mPaintCircle);
        
        // Outline and label are drawn only when there is text
        if(TextUtils.isEmpty(text))
        	return;
        Paint mPaintEvent = new Paint();
        mPaintEvent.setColor(colorEvent);
        mPaintEvent.setStyle(Paint.Style.STROKE);
        mPaintEvent.setStrokeWidth(2);
        mPaintEvent.setFlags(Paint.ANTI_ALIAS_FLAG);
        canvas.drawCircle(width / 2.0F, height / 2.0F, sizeCircle , mPaintEvent);
        
        Paint mPaintText = new Paint();
        mPaintText.setColor(colorEvent);
        mPaintText.setTextSize(sizeCircle / 2.0F);
        mPaintText.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
        // The label is placed relative to the top-left corner, not the circle. With sizeCircle 30
        // the text is 15 pixels tall with its baseline at (5, 15).
        canvas.drawText(text, sizeCircle / 6.0F, sizeCircle / 2.0F, mPaintText);
	}
}
