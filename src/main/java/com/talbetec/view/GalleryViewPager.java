/*
 * A ViewPager that lets the current TouchImageView decide when a swipe may change pages. Both
 * touch entry points record where the first pointer went down and measure how far it has moved
 * since then. They pass the event on to ViewPager only when the image allows paging, or when the
 * image sits at the edge the swipe moves away from. mCurrentView must be set before the first
 * touch, since both methods read it without a check.
 */
package com.talbetec.view;

import android.content.Context;
import android.graphics.PointF;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class GalleryViewPager extends ViewPager{
	
	public TouchImageView mCurrentView;  //我们需要知道这个page上面显示的是什么view
	
	/**
	 * Position of the first pointer at the last ACTION_DOWN; each difference is measured from
	 * here, not from the previous move.
	 */
	PointF last;
	
	public GalleryViewPager(Context context) {
		super(context);
	}

	public GalleryViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
		
	}
	
	/**
	 * 返回值包括两个元素，分别为X方向和Y方向的差值
	 */
	private float[] handleMotionEvent(MotionEvent event)
	{
		float[] difference = null;
		int action = event.getAction();
		int evtCode = action & MotionEvent.ACTION_MASK;
		
		switch (evtCode)
		{
		case MotionEvent.ACTION_DOWN:
			last = new PointF(event.getX(0), event.getY(0));
			break;
		case MotionEvent.ACTION_MOVE:
		case MotionEvent.ACTION_UP:		 
			PointF curr = new PointF(event.getX(0), event.getY(0));
			// Example: a down at x = 300 and a move to x = 250 give difference[0] = -50, a
			// leftward swipe.
			difference = new float[]{curr.x-last.x, curr.y-last.y};
			break;
		}	
		return difference;	
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		int action = ev.getAction();
		int evtCode = action & MotionEvent.ACTION_MASK;
		// ACTION_UP always reaches ViewPager first, whatever the checks below then decide.
		if(evtCode==MotionEvent.ACTION_UP)
		{
			super.onTouchEvent(ev);
		}
		
		float[] difference = handleMotionEvent(ev);
		
		boolean ret = false;
		if (mCurrentView.pagerCanScroll()) {
			ret = super.onTouchEvent(ev);
		} else {
			// At the right edge only leftward movement pages, and at the left edge only rightward
			// movement. With no difference, as on ACTION_DOWN, the event passes if the image is at
			// either edge.
			if (difference != null && mCurrentView.onRightSide && difference[0] < 0) 
				ret = super.onTouchEvent(ev);
			else if (difference != null && mCurrentView.onLeftSide
					&& difference[0] > 0)
				ret = super.onTouchEvent(ev);
			else if (difference == null
					&& (mCurrentView.onLeftSide || mCurrentView.onRightSide))
				ret = super.onTouchEvent(ev);
		}
		return ret;
		
	}
	
	
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		int action = ev.getAction();
		int evtCode = action & MotionEvent.ACTION_MASK;
		if (evtCode == MotionEvent.ACTION_UP)
			super.onInterceptTouchEvent(ev);
		float[] difference = handleMotionEvent(ev);
		boolean ret = false;
		if (mCurrentView.pagerCanScroll()) {
			ret = super.onInterceptTouchEvent(ev);
		} else {
			if (difference != null && mCurrentView.onRightSide
					&& difference[0] < 0)
				ret = super.onInterceptTouchEvent(ev);
			else if (difference != null && mCurrentView.onLeftSide
					&& difference[0] > 0)
				ret = super.onInterceptTouchEvent(ev);
			else if (difference == null
					&& (mCurrentView.onLeftSide || mCurrentView.onRightSide))
				ret = super.onInterceptTouchEvent(ev);
		}
		
		
		
		return ret;
	}

}
