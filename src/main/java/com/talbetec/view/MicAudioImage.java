/*
 * On top of its picture, onDraw adds a grey upper half circle and a green needle from the middle
 * of its base, pointing at the angle last passed to updateVolume. The cancel flag skips this
 * overlay; setCancelImageResource sets it and setImageResource clears it.
 */
package com.talbetec.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * Microphone picture with a level meter: a needle over a half circle, at the angle SoundManager
 * reports (PI/8 quiet to 7PI/8 loud). The cancel picture hides the meter.
 */
public class MicAudioImage extends ImageView {

	private float angle = 0;
	private boolean cancel = false;
	private Paint arcPaint;
	private Paint needlePaint;

	public MicAudioImage(Context context) {
		super(context);
		init();
	}

	public MicAudioImage(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	private void init() {
		arcPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		arcPaint.setStyle(Paint.Style.STROKE);
		arcPaint.setStrokeWidth(4);
		arcPaint.setColor(Color.rgb(180, 180, 180));
		needlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		needlePaint.setStrokeWidth(6);
		needlePaint.setColor(Color.rgb(0, 160, 60));
	}

	@Override
	public void setImageResource(int resId) {
		cancel = false;
		super.setImageResource(resId);
	}

	/**
	 * 显示取消录音的图片
	 */
	public void setCancelImageResource(int resId) {
		// Goes to ImageView's method directly, bypassing the override that would clear cancel.
		super.setImageResource(resId);
		cancel = true;
		invalidate();
	}

	public void updateVolume(float angle) {
		this.angle = angle;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (cancel) {
			return;
		}
		float cx = getWidth() / 2f;
		float cy = getHeight() - 4;
		// Example: a 200 by 120 view gives r = min(100, 120) - 8 = 92; a view too small for a
		// positive radius draws no meter.
		float r = Math.min(getWidth() / 2f, getHeight()) - 8;
		if (r <= 0) {
			return;
		}
		// The sweep from 180 to 360 degrees is the upper half on the y-down canvas.
		canvas.drawArc(new RectF(cx - r, cy - r, cx + r, cy + r), 180, 180, false, arcPaint);
		// 角度从左向右量
		float x = cx - (float) (r * Math.cos(angle));
		// Angle 0 points left, PI/2 straight up (x = cx, y = cy - r) and PI right.
		float y = cy - (float) (r * Math.sin(angle));
		canvas.drawLine(cx, cy, x, y, needlePaint);
	}
}
