/*
 * Flow layout in which onMeasure and onLayout repeat the same line-breaking walk over visible
 * children, with VIEW_MARGIN pixels between items and between lines; any change to the wrapping
 * rule must be made in both.
 */
package com.talbetec.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

/**
 * Lays its children out left to right and starts a new line when the next one does not fit.
 */
public class MyViewGroup extends ViewGroup {

	private final static int VIEW_MARGIN = 10;

	public MyViewGroup(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// With no width limit everything stays on one line.
		int maxWidth = MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED ? Integer.MAX_VALUE
				: MeasureSpec.getSize(widthMeasureSpec) - getPaddingLeft() - getPaddingRight();
		int x = 0;
		int y = 0;
		int lineHeight = 0;
		int usedWidth = 0;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (child.getVisibility() == View.GONE) {
				continue;
			}
			measureChild(child, widthMeasureSpec, heightMeasureSpec);
			int w = child.getMeasuredWidth();
			int h = child.getMeasuredHeight();
			// The x > 0 test keeps a child wider than the line from leaving an empty line above
			// it; it gets a line of its own.
			if (x > 0 && x + w > maxWidth) {
				x = 0;
				y += lineHeight + VIEW_MARGIN;
				lineHeight = 0;
			}
			// usedWidth is taken before the margin is added, so no trailing gap counts. Example
			// with maxWidth 200 and widths 80, 80, 80: x goes to 90, then 180, and the third child
			// wraps since 180 + 80 > 200.
			x += w;
			usedWidth = Math.max(usedWidth, x);
			x += VIEW_MARGIN;
			lineHeight = Math.max(lineHeight, h);
		}
		int width = usedWidth + getPaddingLeft() + getPaddingRight();
		int height = y + lineHeight + getPaddingTop() + getPaddingBottom();
		setMeasuredDimension(resolveSize(Math.max(width, getSuggestedMinimumWidth()), widthMeasureSpec),
				resolveSize(Math.max(height, getSuggestedMinimumHeight()), heightMeasureSpec));
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		// The line width comes from the bounds actually given, which can differ from the width
		// measured against.
		int maxWidth = r - l - getPaddingLeft() - getPaddingRight();
		int x = 0;
		int y = 0;
		int lineHeight = 0;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (child.getVisibility() == View.GONE) {
				continue;
			}
			int w = child.getMeasuredWidth();
			int h = child.getMeasuredHeight();
			if (x > 0 && x + w > maxWidth) {
				x = 0;
				y += lineHeight + VIEW_MARGIN;
				lineHeight = 0;
			}
			int left = getPaddingLeft() + x;
			int top = getPaddingTop() + y;
			child.layout(left, top, left + w, top + h);
			x += w + VIEW_MARGIN;
			lineHeight = Math.max(lineHeight, h);
		}
	}
}
