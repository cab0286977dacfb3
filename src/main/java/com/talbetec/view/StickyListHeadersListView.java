/*
 * Wraps the caller's StickyListHeadersAdapter in WrapperAdapter, which puts each row in a
 * WrapperView and adds the group header above a row whose header id differs from the previous
 * position's. On every dispatchDraw, updateStickyHeader fetches a separate header for the first
 * visible position, lays it out at the top and computes how far the next in-row header pushes it
 * up; the list is drawn first, the pinned header over it. dispatchTouchEvent turns taps on the
 * pinned header into header clicks and hands gestures that move past the touch slop back to the
 * list.
 */
package com.talbetec.view;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * 分组列表：每组第一行上方显示该组的头部，当前组的头部固定在列表顶部，
 * 下一组的头部到达时把它推上去。列表行与适配器的位置一一对应，点击回调的 position 即数据位置。
 */
public class StickyListHeadersListView extends ListView {

	/**
	 * currentlySticky is true when the tap hit the pinned header, false when it hit a header
	 * inside a row.
	 */
	public interface OnHeaderClickListener {
		void onHeaderClick(StickyListHeadersListView l, View header, int itemPosition,
				long headerId, boolean currentlySticky);
	}

	private StickyListHeadersAdapter stickyAdapter;
	private OnHeaderClickListener onHeaderClickListener;
	private boolean drawingListUnderStickyHeader = true;

	private View stickyHeader;
	private int stickyPosition = -1;
	private long stickyHeaderId;
	/**
	 * Visible bottom edge of the pinned header after any push-up; used both to clip the list and
	 * to decide whether a touch lands on the header.
	 */
	private int stickyHeaderBottom;
	private boolean headerPressed = false;
	private float headerDownY;
	private int touchSlop;

	// 数据变化后重新取固定头部
	private DataSetObserver headerObserver = new DataSetObserver() {
		@Override
		public void onChanged() {
			// Forces the next draw to ask the adapter for a fresh header, since the first visible
			// position may now belong to different data.
			stickyPosition = -1;
		}

		@Override
		public void onInvalidated() {
			stickyPosition = -1;
		}
	};

	public StickyListHeadersListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	public void setAdapter(StickyListHeadersAdapter adapter) {
		// The old adapter stops notifying this list, and the cached header is dropped so it is not
		// passed to the new adapter as a reusable view.
		if (stickyAdapter != null) {
			stickyAdapter.unregisterDataSetObserver(headerObserver);
		}
		stickyAdapter = adapter;
		stickyHeader = null;
		stickyPosition = -1;
		if (adapter != null) {
			adapter.registerDataSetObserver(headerObserver);
		}
		super.setAdapter(adapter == null ? null : new WrapperAdapter(adapter));
	}

	public void setDrawingListUnderStickyHeader(boolean drawingListUnderStickyHeader) {
		this.drawingListUnderStickyHeader = drawingListUnderStickyHeader;
		invalidate();
	}

	public void setOnHeaderClickListener(OnHeaderClickListener onHeaderClickListener) {
		this.onHeaderClickListener = onHeaderClickListener;
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		int headerOffset = updateStickyHeader();
		if (stickyHeader != null && !drawingListUnderStickyHeader) {
			canvas.save();
			// Rows are clipped above the header's bottom so they do not show through the header.
			canvas.clipRect(0, stickyHeaderBottom, getWidth(), getHeight());
			super.dispatchDraw(canvas);
			canvas.restore();
		} else {
			super.dispatchDraw(canvas);
		}
		if (stickyHeader != null) {
			canvas.save();
			canvas.translate(0, headerOffset);
			canvas.clipRect(0, 0, getWidth(), stickyHeader.getHeight());
			stickyHeader.draw(canvas);
			canvas.restore();
		}
	}

	/**
	 * 取第一可见行所在组的头部并排好位置，返回它的上移距离（负数或 0）。
	 */
	private int updateStickyHeader() {
		int first = getFirstVisiblePosition();
		if (stickyAdapter == null || getChildCount() == 0 || first < 0
				|| first >= stickyAdapter.getCount()) {
			stickyHeader = null;
			return 0;
		}
		long headerId = stickyAdapter.getHeaderId(first);
		// Fetched again whenever the first visible position or its header id changes, passing the
		// old view so the adapter can reuse it; scrolling one row within a group therefore also
		// refetches.
		if (stickyHeader == null || stickyPosition != first || stickyHeaderId != headerId) {
			stickyHeader = stickyAdapter.getHeaderView(first, stickyHeader, this);
			stickyPosition = first;
		}
		stickyHeaderId = headerId;
		if (stickyHeader == null) {
			return 0;
		}
		int width = getWidth() - getPaddingLeft() - getPaddingRight();
		stickyHeader.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
		stickyHeader.layout(getPaddingLeft(), 0, getPaddingLeft() + width,
				stickyHeader.getMeasuredHeight());

		int height = stickyHeader.getMeasuredHeight();
		// The scan starts at row 1, as row 0 is under the pinned header, and stops at the first
		// row that holds its header as a child, since a wrapper keeps its header field even when
		// not showing it. Example: header height 60 and that row's top at 40 give offset -20, so
		// the pinned header spans -20 to 40.
		int offset = 0;
		// 下一组头部所在的行顶到固定头部时把它推上去
		for (int i = 1; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (child instanceof WrapperView && ((WrapperView) child).header != null
					&& ((WrapperView) child).header.getParent() == child) {
				if (child.getTop() < height) {
					offset = child.getTop() - height;
				}
				break;
			}
		}
		stickyHeaderBottom = height + offset;
		return offset;
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		int action = ev.getAction();
		// A press inside the header's visible area is kept from the list so it can become a header
		// click.
		if (action == MotionEvent.ACTION_DOWN && stickyHeader != null
				&& ev.getY() <= stickyHeaderBottom) {
			headerPressed = true;
			headerDownY = ev.getY();
			return true;
		}
		if (headerPressed) {
			// Past the touch slop the gesture goes to the list: a copy of this move turned into a
			// down is sent first, so the list starts its scroll from the current point.
			if (action == MotionEvent.ACTION_MOVE && Math.abs(ev.getY() - headerDownY) > touchSlop) {
				// 移动了就当作列表的滚动，从这里补发按下事件
				headerPressed = false;
				MotionEvent down = MotionEvent.obtain(ev);
				down.setAction(MotionEvent.ACTION_DOWN);
				super.dispatchTouchEvent(down);
				down.recycle();
				return super.dispatchTouchEvent(ev);
			} else if (action == MotionEvent.ACTION_UP) {
				headerPressed = false;
				// A release inside the header area reports a click; a release outside ends the
				// gesture silently.
				if (onHeaderClickListener != null && ev.getY() <= stickyHeaderBottom) {
					onHeaderClickListener.onHeaderClick(this, stickyHeader, stickyPosition,
							stickyHeaderId, true);
				}
			} else if (action == MotionEvent.ACTION_CANCEL) {
				headerPressed = false;
			}
			return true;
		}
		return super.dispatchTouchEvent(ev);
	}

	/**
	 * 一行：组的第一行带头部，下面是适配器的条目视图。
	 */
	private static class WrapperView extends LinearLayout {
		View item;
		View header;

		WrapperView(Context context) {
			super(context);
			setOrientation(LinearLayout.VERTICAL);
		}

		void update(View item, View header, boolean showHeader) {
			removeAllViews();
			if (showHeader && header != null) {
				addView(header, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
						ViewGroup.LayoutParams.WRAP_CONTENT));
			}
			if (item != null) {
				addView(item, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
						ViewGroup.LayoutParams.WRAP_CONTENT));
			}
			// The header is stored even when not shown, so a later getView can offer it back to
			// getHeaderView for reuse.
			this.item = item;
			this.header = header;
		}
	}

	private class WrapperAdapter implements ListAdapter {
		private StickyListHeadersAdapter delegate;

		WrapperAdapter(StickyListHeadersAdapter delegate) {
			this.delegate = delegate;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			WrapperView wrapper;
			if (convertView instanceof WrapperView) {
				wrapper = (WrapperView) convertView;
			} else {
				wrapper = new WrapperView(getContext());
			}
			View item = delegate.getView(position, wrapper.item, wrapper);
			View header = wrapper.header;
			// Example: header ids 1, 1, 2 show headers at positions 0 and 2 only.
			boolean showHeader = position == 0
					|| delegate.getHeaderId(position) != delegate.getHeaderId(position - 1);
			if (showHeader) {
				header = delegate.getHeaderView(position, header, wrapper);
				if (header != null) {
					header.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							if (onHeaderClickListener != null) {
								onHeaderClickListener.onHeaderClick(StickyListHeadersListView.this,
										v, position, delegate.getHeaderId(position), false);
							}
						}
					});
				}
			}
			wrapper.update(item, header, showHeader);
			return wrapper;
		}

		@Override
		public int getCount() {
			return delegate.getCount();
		}

		@Override
		public Object getItem(int position) {
			return delegate.getItem(position);
		}

		@Override
		public long getItemId(int position) {
			return delegate.getItemId(position);
		}

		@Override
		public boolean hasStableIds() {
			return delegate.hasStableIds();
		}

		@Override
		public int getItemViewType(int position) {
			return delegate.getItemViewType(position);
		}

		@Override
		public int getViewTypeCount() {
			return delegate.getViewTypeCount();
		}

		@Override
		public boolean isEmpty() {
			return delegate.isEmpty();
		}

		@Override
		public boolean areAllItemsEnabled() {
			return delegate.areAllItemsEnabled();
		}

		@Override
		public boolean isEnabled(int position) {
			return delegate.isEnabled(position);
		}

		@Override
		public void registerDataSetObserver(DataSetObserver observer) {
			// Observers go straight to the delegate, so its notifications reach the ListView just
			// as they reach headerObserver.
			delegate.registerDataSetObserver(observer);
		}

		@Override
		public void unregisterDataSetObserver(DataSetObserver observer) {
			delegate.unregisterDataSetObserver(observer);
		}
	}
}
