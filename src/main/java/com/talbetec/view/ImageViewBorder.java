/*
 * An ImageView that draws a one-pixel outline over its image, in the color taken from the
 * borderColor attribute.
 */
package com.talbetec.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.talbetec.R;

public class ImageViewBorder extends ImageView {

	private int color;

	public ImageViewBorder(Context context, AttributeSet attrs) {

		super(context, attrs);
		TypedArray types = context.obtainStyledAttributes(attrs,
				R.styleable.BorderImage);

		// The default is used when borderColor is missing.
		color = types.getColor(R.styleable.BorderImage_borderColor, 0x990000FF);

	}

	@Override
	protected void onDraw(Canvas canvas) {

		super.onDraw(canvas);
		Paint paint = new Paint();

		Rect rec = canvas.getClipBounds();
		// Rect right and bottom are exclusive, so moving them in by one keeps the right and bottom
		// strokes inside the drawn area.
		rec.bottom--;
		rec.right--;

		paint.setColor(color);

		paint.setStyle(Paint.Style.STROKE);

		canvas.drawRect(rec, paint);

	}

}
