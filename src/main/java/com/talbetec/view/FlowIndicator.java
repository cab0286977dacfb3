/*
 * Page indicator view: it sizes itself to fit count circles with gaps and draws them left to
 * right, the one at seleted in the highlight colour. setCount re-measures because the width
 * depends on the count, while setSeletion only redraws.
 */
package com.talbetec.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * 广告栏页码指示器，每页一个圆点，当前页高亮
 */
public class FlowIndicator extends View {

	private int count;// 圆点数
	private int seleted = 0;// 当前选中
	private float radius;// 圆点半径
	private float space;// 圆点间距
	private int normalColor = 0xff999999;
	private int seletedColor = 0xffffffff;
	private Paint mPaint;

	public FlowIndicator(Context context, AttributeSet attrs) {
		super(context, attrs);
		float density = context.getResources().getDisplayMetrics().density;
		radius = 4 * density;
		space = 6 * density;
		mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	}

	/**
	 * 设置圆点数
	 */
	public void setCount(int count) {
		this.count = count;
		requestLayout();
		invalidate();
	}

	/**
	 * 设置选中的圆点
	 */
	public void setSeletion(int index) {
		// An index outside 0..count-1 leaves every dot in the normal colour.
		this.seleted = index;
		invalidate();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Example at density 2 with no padding: radius 8 and gap 12, so 3 dots need 3*16 + 2*12 =
		// 72 pixels; the +1 covers truncation of the float sum.
		int width = (int) (getPaddingLeft() + getPaddingRight() + count * 2 * radius
				+ (count > 0 ? (count - 1) * space : 0)) + 1;
		int height = (int) (getPaddingTop() + getPaddingBottom() + 2 * radius) + 1;
		setMeasuredDimension(resolveSize(width, widthMeasureSpec),
				resolveSize(height, heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		float cy = getPaddingTop() + radius;
		for (int i = 0; i < count; i++) {
			// Centres step by one diameter plus one gap: with radius 8 and gap 12, dot 1 sits at
			// the left padding + 36.
			float cx = getPaddingLeft() + radius + i * (2 * radius + space);
			mPaint.setColor(i == seleted ? seletedColor : normalColor);
			canvas.drawCircle(cx, cy, radius, mPaint);
		}
	}
}
