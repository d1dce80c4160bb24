/*
 * Fits text to its box by shrinking the size. The constructor records the starting size, every
 * text change requests a layout, and onLayout measures the inner box and steps the size down 1 px
 * at a time, measuring the wrapped text with a StaticLayout, until it fits or reaches the minimum.
 * The search always starts again from mMaxSize, so a shorter text can grow back.
 */
package com.evvoto.RoadSnapshot.ui.widget;

import android.content.Context;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

/**
 * A TextView that shrinks its text size, from the size it was given down to 8 px, until the text
 * fits its box.
 */
public class AutoResizeTextView extends TextView {
	private static final float MIN_SIZE = 8;
	private float mMaxSize;

	public AutoResizeTextView(Context context) {
		this(context, null);
	}

	public AutoResizeTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mMaxSize = getTextSize();
	}

	@Override
	protected void onTextChanged(CharSequence text, int start, int before, int after) {
		super.onTextChanged(text, start, before, after);
		requestLayout();
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		int w = getWidth() - getCompoundPaddingLeft() - getCompoundPaddingRight();
		int h = getHeight() - getCompoundPaddingTop() - getCompoundPaddingBottom();
		// Before the first layout the box is zero and nothing can be measured.
		if (w <= 0 || h <= 0 || mMaxSize == 0)
			return;
		TextPaint paint = new TextPaint(getPaint());
		float size = mMaxSize;
		// E.g. from 20 px, a text that first fits at 14 px is measured at 20 to 14; at 8 px the
		// loop stops even if it is still too tall.
		while (size > MIN_SIZE && textHeight(paint, size, w) > h)
			size--;
		// setTextSize itself requests a layout, so setting only on a change keeps onLayout from
		// looping.
		if (size != getTextSize())
			setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
	}

	private int textHeight(TextPaint paint, float size, int width) {
		// The paint is the copy made in onLayout, so measuring does not change the view's own
		// size.
		paint.setTextSize(size);
		return new StaticLayout(getText(), paint, width, Layout.Alignment.ALIGN_NORMAL, 1f, 0f, true)
				.getHeight();
	}
}
