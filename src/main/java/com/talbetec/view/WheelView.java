/*
 * A vertical picker that draws adapter item views around the current index, shifted by a pixel
 * offset, with a centre band and fading shadows on top. Drags in onTouchEvent and the Scroller's
 * fling or snap animation in computeScroll both feed pixel deltas to doScroll. doScroll turns each
 * full row of offset into a change of currentItem and notifies listeners through
 * changeCurrentItem. buildItems recreates the row views whenever itemsDirty is set, and measure,
 * layout and draw then use the first row's height for every row. setViewAdapter, setCyclic and
 * adapter data changes all go through invalidateWheel, which stops any motion and forces a rebuild
 * and relayout.
 */
package com.talbetec.view;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Scroller;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * 竖直滚轮选择控件。中间一行是当前条目，拖动或快速滑动后停在最近的条目上；
 * 当前条目每次改变（滚动或 setCurrentItem）都通知 OnWheelChangedListener。
 */
public class WheelView extends View {

	/**
	 * Rows shown when the height is not fixed; the built window holds two more than this, one
	 * extra above and one below.
	 */
	private static final int VISIBLE_ITEMS = 5;
	private static final int SCROLL_DURATION = 300;
	private static final int CENTER_COLOR = 0x3300A0E9;
	private static final int LINE_COLOR = 0xFF00A0E9;
	private static final int[] SHADOWS_COLORS = new int[] { 0xCCF2F2F2, 0x00F2F2F2 };

	private WheelViewAdapter viewAdapter;
	private int currentItem = 0;
	private boolean isCyclic = false;
	/**
	 * Taken from the first row view's measured height; while it is 0, touches and scroll animation
	 * are ignored.
	 */
	private int itemHeight = 0;
	// 内容相对当前条目下移的像素，绝对值小于一个条目高度
	private int scrollingOffset = 0;

	// 当前条目上下各 VISIBLE_ITEMS / 2 + 1 个条目的视图，绘制时平移到位
	private LinearLayout itemsLayout;
	/**
	 * Adapter index of the first view in itemsLayout; onDraw uses currentItem - firstItem to find
	 * the current row inside the layout.
	 */
	private int firstItem;
	/**
	 * Set whenever currentItem or the data changes; the next measure or draw rebuilds the row
	 * views.
	 */
	private boolean itemsDirty = true;

	private List<OnWheelChangedListener> changingListeners = new LinkedList<OnWheelChangedListener>();

	private Scroller scroller;
	/**
	 * Scroller position already applied; computeScroll passes only the change since then to
	 * doScroll.
	 */
	private int lastScrollY;
	/**
	 * True while the Scroller runs a snap started by justify, so the snap's end starts no further
	 * snap; a fling leaves it false, so its end triggers justify.
	 */
	private boolean justifying = false;
	private float lastTouchY;
	private VelocityTracker velocityTracker;
	private int minFlingVelocity;
	private int maxFlingVelocity;

	private Paint centerPaint;
	private GradientDrawable topShadow;
	private GradientDrawable bottomShadow;

	/**
	 * Any data change resets the offset and rebuilds the rows rather than trying to keep the
	 * scroll position.
	 */
	private DataSetObserver dataObserver = new DataSetObserver() {
		@Override
		public void onChanged() {
			invalidateWheel();
		}

		@Override
		public void onInvalidated() {
			invalidateWheel();
		}
	};

	public WheelView(Context context, AttributeSet attrs) {
		super(context, attrs);
		scroller = new Scroller(context);
		ViewConfiguration config = ViewConfiguration.get(context);
		minFlingVelocity = config.getScaledMinimumFlingVelocity();
		maxFlingVelocity = config.getScaledMaximumFlingVelocity();
		itemsLayout = new LinearLayout(context);
		itemsLayout.setOrientation(LinearLayout.VERTICAL);
		centerPaint = new Paint();
		centerPaint.setAntiAlias(true);
		topShadow = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, SHADOWS_COLORS);
		bottomShadow = new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP, SHADOWS_COLORS);
	}

	public void setViewAdapter(WheelViewAdapter viewAdapter) {
		// Unregistering from the previous adapter stops its changes from invalidating this wheel.
		if (this.viewAdapter != null) {
			this.viewAdapter.unregisterDataSetObserver(dataObserver);
		}
		this.viewAdapter = viewAdapter;
		if (viewAdapter != null) {
			viewAdapter.registerDataSetObserver(dataObserver);
		}
		invalidateWheel();
	}

	public void setCyclic(boolean isCyclic) {
		this.isCyclic = isCyclic;
		invalidateWheel();
	}

	public int getCurrentItem() {
		return currentItem;
	}

	/**
	 * 序号超出范围时：循环滚轮取模，否则忽略。
	 */
	public void setCurrentItem(int index) {
		// Example for a cyclic wheel of 5 items: -7 becomes -2 and then 3 in the loop and stays 3
		// after the modulo; 12 becomes 2 by the modulo.
		if (viewAdapter == null || viewAdapter.getItemsCount() == 0) {
			return;
		}
		int count = viewAdapter.getItemsCount();
		if (index < 0 || index >= count) {
			if (isCyclic) {
				while (index < 0) {
					index += count;
				}
				index %= count;
			} else {
				return;
			}
		}
		if (index != currentItem) {
			// Stopping the scroller and zeroing the offset keeps an unfinished fling or snap from
			// moving the wheel away from the index just set; setting the current index again
			// leaves any motion running.
			scroller.forceFinished(true);
			justifying = false;
			scrollingOffset = 0;
			changeCurrentItem(index);
		}
	}

	public void addChangingListener(OnWheelChangedListener listener) {
		changingListeners.add(listener);
	}

	private void changeCurrentItem(int index) {
		int old = currentItem;
		currentItem = index;
		itemsDirty = true;
		// Listeners run synchronously on every change, including each row passed during a drag or
		// fling, and receive the old and new index.
		for (OnWheelChangedListener listener : changingListeners) {
			listener.onChanged(this, old, currentItem);
		}
		invalidate();
	}

	private void invalidateWheel() {
		// Any running fling or snap is dropped because its pixel offsets no longer match the
		// rebuilt rows.
		scroller.forceFinished(true);
		justifying = false;
		itemsDirty = true;
		scrollingOffset = 0;
		requestLayout();
		invalidate();
	}

	// 重建当前条目周围的条目视图，旧视图交给适配器复用
	private void buildItems() {
		// Old views are handed back in order as convertView, so row i gets whatever view sat at
		// position i before, and the adapter rebinds it. The window is always seven rows, with
		// empty items past the ends of a non-cyclic wheel, so positions line up with firstItem.
		itemsDirty = false;
		List<View> recycled = new ArrayList<View>();
		for (int i = 0; i < itemsLayout.getChildCount(); i++) {
			recycled.add(itemsLayout.getChildAt(i));
		}
		itemsLayout.removeAllViews();
		if (viewAdapter == null) {
			return;
		}
		int half = VISIBLE_ITEMS / 2 + 1;
		// Example: currentItem 10 builds rows 7 to 13.
		firstItem = currentItem - half;
		for (int i = firstItem; i <= currentItem + half; i++) {
			View convertView = recycled.isEmpty() ? null : recycled.remove(0);
			itemsLayout.addView(getItemView(i, convertView), new LinearLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		}
	}

	private View getItemView(int index, View convertView) {
		int count = viewAdapter.getItemsCount();
		View view = null;
		if (count > 0) {
			if (isCyclic) {
				// A cyclic wheel wraps negative indices upward, then the modulo folds large ones,
				// so every slot shows a real item.
				while (index < 0) {
					index += count;
				}
				view = viewAdapter.getItem(index % count, convertView, itemsLayout);
			} else if (index >= 0 && index < count) {
				view = viewAdapter.getItem(index, convertView, itemsLayout);
			}
		}
		// Slots outside the data, or any slot when the adapter is empty, get the adapter's empty
		// item.
		if (view == null) {
			view = viewAdapter.getEmptyItem(convertView, itemsLayout);
		}
		return view;
	}

	private void layoutItems(int width) {
		// Rows get the wheel's exact width and unbounded height so each keeps its natural height.
		itemsLayout.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
		itemsLayout.layout(0, 0, width, itemsLayout.getMeasuredHeight());
		// itemHeight changes only when the first row has a positive height, so a zero-height pass
		// keeps the last good value.
		if (itemsLayout.getChildCount() > 0 && itemsLayout.getChildAt(0).getMeasuredHeight() > 0) {
			itemHeight = itemsLayout.getChildAt(0).getMeasuredHeight();
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		int widthSize = MeasureSpec.getSize(widthMeasureSpec);
		int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		int heightSize = MeasureSpec.getSize(heightMeasureSpec);

		if (itemsDirty) {
			buildItems();
		}
		// An AT_MOST width lets rows report their natural width, which is used below when the
		// wheel's width wraps its content.
		itemsLayout.measure(MeasureSpec.makeMeasureSpec(widthSize,
				widthMode == MeasureSpec.UNSPECIFIED ? MeasureSpec.UNSPECIFIED : MeasureSpec.AT_MOST),
				MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
		if (itemsLayout.getChildCount() > 0) {
			itemHeight = itemsLayout.getChildAt(0).getMeasuredHeight();
		}

		int width;
		if (widthMode == MeasureSpec.EXACTLY) {
			width = widthSize;
		} else {
			width = Math.max(itemsLayout.getMeasuredWidth(), getSuggestedMinimumWidth());
			if (widthMode == MeasureSpec.AT_MOST) {
				width = Math.min(width, widthSize);
			}
		}
		int height;
		if (heightMode == MeasureSpec.EXACTLY) {
			height = heightSize;
		} else {
			// An unfixed height is five rows tall: rows of 40 px give 200, capped by an AT_MOST
			// limit.
			height = Math.max(itemHeight * VISIBLE_ITEMS, getSuggestedMinimumHeight());
			if (heightMode == MeasureSpec.AT_MOST) {
				height = Math.min(height, heightSize);
			}
		}
		setMeasuredDimension(width, height);
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		layoutItems(right - left);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (viewAdapter != null && viewAdapter.getItemsCount() > 0) {
			if (itemsDirty) {
				buildItems();
				layoutItems(getWidth());
			}
			canvas.save();
			// Places the current row at the vertical centre. With height 200, rows of 40,
			// currentItem - firstItem = 3 and offset 10, top = 80 - 120 + 10 = -30, so the current
			// row starts at y 90.
			int top = (getHeight() - itemHeight) / 2 - (currentItem - firstItem) * itemHeight
					+ scrollingOffset;
			canvas.translate(0, top);
			itemsLayout.draw(canvas);
			canvas.restore();

			int centerTop = (getHeight() - itemHeight) / 2;
			centerPaint.setColor(CENTER_COLOR);
			canvas.drawRect(0, centerTop, getWidth(), centerTop + itemHeight, centerPaint);
			centerPaint.setColor(LINE_COLOR);
			canvas.drawLine(0, centerTop, getWidth(), centerTop, centerPaint);
			canvas.drawLine(0, centerTop + itemHeight, getWidth(), centerTop + itemHeight, centerPaint);
		}
		// Each shadow covers one fifth of the height and is drawn even when there are no items.
		topShadow.setBounds(0, 0, getWidth(), getHeight() / VISIBLE_ITEMS);
		topShadow.draw(canvas);
		bottomShadow.setBounds(0, getHeight() - getHeight() / VISIBLE_ITEMS, getWidth(), getHeight());
		bottomShadow.draw(canvas);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// The wheel returns true even when it ignores the touch, so it still takes the whole
		// gesture.
		if (!isEnabled() || viewAdapter == null || viewAdapter.getItemsCount() == 0
				|| itemHeight == 0) {
			return true;
		}
		if (velocityTracker == null) {
			velocityTracker = VelocityTracker.obtain();
		}
		velocityTracker.addMovement(event);

		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// 滚轮常放在可滚动的布局里，按下后由滚轮处理整个手势
			if (getParent() != null) {
				getParent().requestDisallowInterceptTouchEvent(true);
			}
			scroller.forceFinished(true);
			justifying = false;
			lastTouchY = event.getY();
			break;
		case MotionEvent.ACTION_MOVE:
			// Only the whole-pixel part is applied and lastTouchY advances by that same amount, so
			// fractional movement carries into the next event.
			int delta = (int) (event.getY() - lastTouchY);
			if (delta != 0) {
				lastTouchY += delta;
				doScroll(delta);
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			// Velocity in pixels per second, capped at the system maximum; the tracker is then
			// recycled and the next gesture obtains a new one.
			velocityTracker.computeCurrentVelocity(1000, maxFlingVelocity);
			int velocity = (int) velocityTracker.getYVelocity();
			velocityTracker.recycle();
			velocityTracker = null;
			// A cancelled gesture never flings; a slow release snaps to the nearest row instead.
			if (event.getAction() == MotionEvent.ACTION_UP
					&& Math.abs(velocity) > minFlingVelocity) {
				lastScrollY = 0;
				// The Scroller starts at 0, so its positions are pixel offsets from the release. A
				// plain wheel is limited to the data's total height; a cyclic one gets a large
				// bound either way.
				int max = isCyclic ? Integer.MAX_VALUE / 2 : itemHeight
						* viewAdapter.getItemsCount();
				scroller.fling(0, 0, 0, velocity, 0, 0, -max, max);
				invalidate();
			} else {
				justify();
			}
			break;
		}
		return true;
	}

	@Override
	public void computeScroll() {
		if (viewAdapter == null || viewAdapter.getItemsCount() == 0 || itemHeight == 0) {
			scroller.forceFinished(true);
		} else if (scroller.computeScrollOffset()) {
			int y = scroller.getCurrY();
			int delta = y - lastScrollY;
			lastScrollY = y;
			if (delta != 0) {
				doScroll(delta);
			}
			// When a fling ends, justify snaps to the nearest row; when a snap ends, justifying is
			// cleared and nothing further runs.
			if (scroller.isFinished()) {
				if (justifying) {
					justifying = false;
				} else {
					justify();
				}
			} else {
				invalidate();
			}
		}
	}

	/**
	 * 移动内容 delta 像素；每移过一个条目高度，当前条目就变一次。
	 */
	private void doScroll(int delta) {
		int count = viewAdapter.getItemsCount();
		// Integer division truncates toward zero, so the index moves only after a full row: with
		// rows of 40 and an offset of 95, two rows move and 15 remains. A positive offset, content
		// moved down, moves toward lower indices.
		scrollingOffset += delta;
		int itemsMoved = scrollingOffset / itemHeight;
		int pos = currentItem - itemsMoved;
		if (isCyclic) {
			while (pos < 0) {
				pos += count;
			}
			pos %= count;
		} else if (pos < 0) {
			// A plain wheel stops at the ends; itemsMoved is cut to the rows actually available,
			// so the leftover offset is measured from the end row.
			itemsMoved = currentItem;
			pos = 0;
		} else if (pos >= count) {
			itemsMoved = currentItem - count + 1;
			pos = count - 1;
		}
		// The offset is taken before changeCurrentItem, whose listeners run in between, and the
		// remainder below is computed from this saved value.
		int offset = scrollingOffset;
		if (pos != currentItem) {
			changeCurrentItem(pos);
		}
		scrollingOffset = offset - itemsMoved * itemHeight;
		// 不循环时首尾条目之外不能再拉
		if (!isCyclic && (currentItem == 0 && scrollingOffset > 0
				|| currentItem == count - 1 && scrollingOffset < 0)) {
			scrollingOffset = 0;
		}
		invalidate();
	}

	// 停止后滚到最近的条目，使它居中
	private void justify() {
		// Snaps by at most half a row. With rows of 40, an offset of 25 moves 15 further to a full
		// row, which doScroll turns into the next index. An offset of -25 moves -15, and an offset
		// of 10 moves back by 10.
		if (scrollingOffset == 0) {
			return;
		}
		int distance;
		if (scrollingOffset > itemHeight / 2) {
			distance = itemHeight - scrollingOffset;
		} else if (scrollingOffset < -itemHeight / 2) {
			distance = -itemHeight - scrollingOffset;
		} else {
			distance = -scrollingOffset;
		}
		// lastScrollY restarts at 0 with the Scroller, so computeScroll's first delta is the
		// snap's own progress.
		lastScrollY = 0;
		justifying = true;
		scroller.startScroll(0, 0, 0, distance, SCROLL_DURATION);
		invalidate();
	}
}
