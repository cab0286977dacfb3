/*
 * Supplies a ListView to PullToRefreshBase, puts the pull header inside the list as a header row
 * that cannot be selected, and tells the base class when the list is at its top. A scroll listener
 * also reports, once each time the end is reached, that a scroll by the user has stopped with the
 * last row visible.
 */
package com.talbetec.pulltoreflash;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;

/**
 * ListView with pull to refresh. The pull header is the list's first header row and cannot be
 * clicked, so callers' rows start at position 1.
 */
public class PullToRefreshListView extends PullToRefreshBase<ListView> {

	private OnLastItemVisibleListener mOnLastItemVisibleListener;
	/**
	 * mLastItemVisible follows every onScroll; mLastItemNotified blocks repeat calls until the end
	 * leaves view and is reached again.
	 */
	private boolean mLastItemVisible = false;
	private boolean mLastItemNotified = false;

	public PullToRefreshListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		getRefreshableView().setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
					int totalItemCount) {
				// totalItemCount includes the header row. Example: 21 rows with 5 visible starting
				// at position 16 give 16 + 5 >= 21, so the end is visible.
				mLastItemVisible = totalItemCount > 0 && firstVisibleItem + visibleItemCount >= totalItemCount;
				if (!mLastItemVisible) {
					mLastItemNotified = false;
				}
			}

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// Only a scroll by the user changes the state, so the first layout never calls it.
				if (scrollState == SCROLL_STATE_IDLE && mLastItemVisible && !mLastItemNotified
						&& mOnLastItemVisibleListener != null) {
					mLastItemNotified = true;
					mOnLastItemVisibleListener.onLastItemVisible();
				}
			}
		});
	}

	@Override
	protected ListView createRefreshableView(Context context, AttributeSet attrs) {
		// attrs are passed on, so the ListView attributes set in XML apply to the inner list.
		ListView lv = new InternalListView(context, attrs);
		// The XML id stays on this view.
		lv.setId(android.R.id.list);
		// Added here, before any adapter can be set; false makes the header row not selectable and
		// null gives it no data object.
		lv.addHeaderView(mHeaderLayout, null, false);
		return lv;
	}

	@Override
	protected boolean isReadyForPull() {
		ListView lv = getRefreshableView();
		// No children means the list is empty or not laid out yet; both count as being at the top.
		if (lv.getChildCount() == 0) {
			return true;
		}
		// Out of touch mode the list starts at its first selectable row, just below the empty
		// header row, so position 1 at the top also counts as the top.
		return lv.getFirstVisiblePosition() <= 1 && lv.getChildAt(0).getTop() >= lv.getPaddingTop();
	}

	/**
	 * Called when a scroll by the user stops with the last row in view, once each time the end
	 * is reached.
	 */
	public void setOnLastItemVisibleListener(OnLastItemVisibleListener listener) {
		mOnLastItemVisibleListener = listener;
	}

	/**
	 * setEmptyView called on the list is sent to the wrapper, which places the view and then calls
	 * setEmptyViewInternal; that separate method reaches ListView's own setEmptyView without
	 * calling back into the wrapper.
	 */
	class InternalListView extends ListView implements EmptyViewMethodAccessor {

		public InternalListView(Context context, AttributeSet attrs) {
			super(context, attrs);
		}

		@Override
		public void setEmptyView(View emptyView) {
			PullToRefreshListView.this.setEmptyView(emptyView);
		}

		@Override
		public void setEmptyViewInternal(View emptyView) {
			super.setEmptyView(emptyView);
		}
	}
}
