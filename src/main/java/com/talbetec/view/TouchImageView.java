/*
 * Shows a drawable through an image matrix. Two-finger pinches scale it between 1x and 3x, and
 * one-finger drags move it while it overflows the view. onMeasure fits the picture centred and
 * resets the zoom. The touch listener passes every event to the ScaleGestureDetector first and
 * then handles drags. Both paths end in fixTrans, which clamps the translation and recomputes the
 * edge flags. The listener, the scale callbacks and pagerCanScroll share mode: DRAG from the first
 * finger down, ZOOM once a pinch begins, NONE after any finger lifts.
 */
package com.talbetec.view;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.ImageView;

/**
 * ImageView that zooms with two fingers and pans when zoomed. onLeftSide/onRightSide say the
 * zoomed picture touches that edge, so GalleryViewPager may page there.
 */
public class TouchImageView extends ImageView {

	private static final int NONE = 0;
	private static final int DRAG = 1;
	private static final int ZOOM = 2;
	private int mode = NONE;

	private Matrix matrix = new Matrix();
	/**
	 * Scratch buffer that fixTrans fills from matrix.getValues on every call, instead of using a
	 * new array each time.
	 */
	private float[] m = new float[9];
	private PointF last = new PointF();
	private float minScale = 1f;
	private float maxScale = 3f;
	/**
	 * Zoom relative to the fitted size, kept within minScale..maxScale; origWidth/origHeight times
	 * saveScale is the picture's current on-screen size.
	 */
	private float saveScale = 1f;
	private float viewWidth, viewHeight;
	/**
	 * Set by onMeasure; origWidth/origHeight stay zero until a measure sees a drawable with a
	 * positive intrinsic size.
	 */
	private float origWidth, origHeight;

	public boolean onLeftSide = false;
	public boolean onRightSide = false;

	private ScaleGestureDetector mScaleDetector;

	public TouchImageView(Context context) {
		super(context);
		init(context);
	}

	public TouchImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	private void init(Context context) {
		setClickable(true);
		mScaleDetector = new ScaleGestureDetector(context, new ScaleListener());
		setImageMatrix(matrix);
		setScaleType(ScaleType.MATRIX);
		setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// The detector sees every event, including drag moves, so a pinch can switch mode
				// to ZOOM before the switch below runs; after that the MOVE case no longer drags.
				mScaleDetector.onTouchEvent(event);
				PointF curr = new PointF(event.getX(), event.getY());
				// Masking drops the pointer index, so the ACTION_POINTER_UP of any finger matches.
				switch (event.getAction() & MotionEvent.ACTION_MASK) {
				case MotionEvent.ACTION_DOWN:
					last.set(curr);
					mode = DRAG;
					break;
				case MotionEvent.ACTION_MOVE:
					if (mode == DRAG) {
						// fixDrag zeroes the move on an axis where the zoomed picture fits the
						// view, so that axis stays where fixTrans placed it.
						float dx = fixDrag(curr.x - last.x, viewWidth, origWidth * saveScale);
						float dy = fixDrag(curr.y - last.y, viewHeight, origHeight * saveScale);
						matrix.postTranslate(dx, dy);
						fixTrans();
						// last advances by the raw finger position, not the clamped delta, so
						// pushing past an edge builds up no slack to undo when the finger turns
						// back.
						last.set(curr.x, curr.y);
					}
					break;
				case MotionEvent.ACTION_UP:
				case MotionEvent.ACTION_POINTER_UP:
					mode = NONE;
					break;
				}
				setImageMatrix(matrix);
				invalidate();
				return true;
			}
		});
	}

	/**
	 * The pager may page freely while the picture is not zoomed.
	 */
	public boolean pagerCanScroll() {
		// While a drag or pinch is running the pager must not take the gesture.
		if (mode != NONE) {
			return false;
		}
		// saveScale equals minScale exactly after onMeasure or after a pinch clamped at the low
		// end.
		return saveScale == minScale;
	}

	private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
		@Override
		public boolean onScaleBegin(ScaleGestureDetector detector) {
			mode = ZOOM;
			return true;
		}

		@Override
		public boolean onScale(ScaleGestureDetector detector) {
			// When the product leaves the range, factor is recomputed so the matrix moves only up
			// to the limit: at saveScale 2.5 a factor of 1.5 would give 3.75, so saveScale becomes
			// 3 and factor 3 / 2.5 = 1.2.
			float factor = detector.getScaleFactor();
			float origScale = saveScale;
			saveScale *= factor;
			if (saveScale > maxScale) {
				saveScale = maxScale;
				factor = maxScale / origScale;
			} else if (saveScale < minScale) {
				saveScale = minScale;
				factor = minScale / origScale;
			}
			// While either side still fits the view, scaling is about the view centre so the
			// picture stays centred; once both sides overflow, scaling follows the fingers' focus
			// point.
			if (origWidth * saveScale <= viewWidth || origHeight * saveScale <= viewHeight) {
				matrix.postScale(factor, factor, viewWidth / 2, viewHeight / 2);
			} else {
				matrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
			}
			// Scaling about a focus point can pull an edge inside the view, so the translation is
			// clamped again.
			fixTrans();
			return true;
		}
	}

	/**
	 * Keeps the picture inside the view and updates onLeftSide/onRightSide.
	 */
	private void fixTrans() {
		matrix.getValues(m);
		float transX = m[Matrix.MTRANS_X];
		float transY = m[Matrix.MTRANS_Y];
		// Each axis gets the shift that brings its translation back into the allowed range, and
		// the matrix is then read again for the edge test.
		float fixTransX = getFixTrans(transX, viewWidth, origWidth * saveScale);
		float fixTransY = getFixTrans(transY, viewHeight, origHeight * saveScale);
		if (fixTransX != 0 || fixTransY != 0) {
			matrix.postTranslate(fixTransX, fixTransY);
		}
		matrix.getValues(m);
		float left = m[Matrix.MTRANS_X];
		float contentWidth = origWidth * saveScale;
		// One pixel of slack absorbs float rounding, so a picture clamped flush to an edge still
		// counts as touching it; a picture narrower than the view sets both flags.
		onLeftSide = left >= -1;
		onRightSide = left + contentWidth <= viewWidth + 1;
	}

	/**
	 * The allowed translation depends on the content size. Content that fits may sit anywhere from
	 * 0 to view minus content; larger content must cover the view, from view minus content to 0.
	 * The result is the shift to the nearest bound, or 0 inside. Example: view 400, content 600,
	 * trans 50 gives range -200..0 and a shift of -50.
	 */
	private float getFixTrans(float trans, float viewSize, float contentSize) {
		float minTrans, maxTrans;
		if (contentSize <= viewSize) {
			minTrans = 0;
			maxTrans = viewSize - contentSize;
		} else {
			minTrans = viewSize - contentSize;
			maxTrans = 0;
		}
		if (trans < minTrans) {
			return -trans + minTrans;
		}
		if (trans > maxTrans) {
			return -trans + maxTrans;
		}
		return 0;
	}

	private float fixDrag(float delta, float viewSize, float contentSize) {
		if (contentSize <= viewSize) {
			return 0;
		}
		return delta;
	}

	/**
	 * Fits the picture into the view, centred, unzoomed.
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		viewWidth = MeasureSpec.getSize(widthMeasureSpec);
		viewHeight = MeasureSpec.getSize(heightMeasureSpec);
		Drawable drawable = getDrawable();
		if (drawable == null || drawable.getIntrinsicWidth() <= 0 || drawable.getIntrinsicHeight() <= 0) {
			return;
		}
		float bmWidth = drawable.getIntrinsicWidth();
		float bmHeight = drawable.getIntrinsicHeight();
		// The smaller ratio fits the whole picture: a 1000x500 picture in a 400x400 view scales by
		// 0.4 to 400x200, then moves down by (400 - 200) / 2 = 100.
		float scale = Math.min(viewWidth / bmWidth, viewHeight / bmHeight);
		matrix.setScale(scale, scale);
		// Every measure pass with a drawable resets zoom and translation, so any earlier pinch or
		// drag is discarded.
		saveScale = 1f;
		origWidth = scale * bmWidth;
		origHeight = scale * bmHeight;
		matrix.postTranslate((viewWidth - origWidth) / 2, (viewHeight - origHeight) / 2);
		onLeftSide = true;
		onRightSide = true;
		setImageMatrix(matrix);
	}
}
