/*
 * Turns a downward drag at the top of the wrapped view into a pull-to-refresh gesture. Subclasses
 * supply the view and the at-top test; this class owns the header, measures it once and hides or
 * shows it by changing its top padding. onInterceptTouchEvent decides when a drag starts and takes
 * the touch stream from the child; onTouchEvent then sizes the header, moves mState through
 * PULL_TO_REFRESH, RELEASE_TO_REFRESH and REFRESHING, and calls the listener once on release.
 * Callers must call onRefreshComplete when their work ends, or the header stays shown and new
 * pulls stay blocked.
 */
package com.talbetec.pulltoreflash;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.talbetec.R;

/**
 * Wraps a refreshable view. Pulling down while the view is at its top reveals the header; pulled
 * past the header's height and released, it stays shown and the refresh listener is called
 * until onRefreshComplete.
 */
public abstract class PullToRefreshBase<T extends View> extends FrameLayout {

	/**
	 * Finger distance is divided by this, so the header grows half as fast as the finger moves: a
	 * 120 px drag shows 60 px of header.
	 */
	static final float FRICTION = 2.0f;

	static final int PULL_TO_REFRESH = 0;
	static final int RELEASE_TO_REFRESH = 1;
	static final int REFRESHING = 2;

	/**
	 * Starts in PULL_TO_REFRESH; only the touch handlers and onRefreshComplete change it, and
	 * always through setState.
	 */
	private int mState = PULL_TO_REFRESH;
	private int mTouchSlop;
	/**
	 * mLastMotionY holds the down point until a drag starts and the latest Y after that;
	 * mInitialMotionY is where the drag began and is the zero point of the pull.
	 */
	private float mInitialMotionY, mLastMotionY;
	private boolean mIsBeingDragged = false;

	private T mRefreshableView;
	private OnRefreshListener<T> mOnRefreshListener;

	/** Header shown while pulling; subclasses put it at the top of the refreshable view. */
	protected View mHeaderLayout;
	private TextView mHeaderText;
	private ProgressBar mHeaderProgress;
	/**
	 * Natural height of the header, measured once; it is both the pull needed to arm a refresh and
	 * the height the header keeps while refreshing.
	 */
	private int mHeaderHeight;

	public PullToRefreshBase(Context context, AttributeSet attrs) {
		super(context, attrs);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();

		mHeaderLayout = LayoutInflater.from(context).inflate(R.layout.pull_to_refresh_header, null);
		mHeaderText = (TextView) mHeaderLayout.findViewById(R.id.pull_to_refresh_text);
		mHeaderProgress = (ProgressBar) mHeaderLayout.findViewById(R.id.pull_to_refresh_progress);
		// Measured without constraints before it is attached, because its getHeight would still be
		// 0 at this point.
		mHeaderLayout.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
				MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
		mHeaderHeight = mHeaderLayout.getMeasuredHeight();
		// A negative top padding equal to the full height pushes the content out of view, so the
		// header starts hidden.
		setHeaderHeight(0);

		// Called from this constructor, before subclass field initialisers have run, so
		// implementations may rely only on mHeaderLayout and their arguments; this is why the
		// header is built first.
		mRefreshableView = createRefreshableView(context, attrs);
		addView(mRefreshableView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
	}

	protected abstract T createRefreshableView(Context context, AttributeSet attrs);

	/**
	 * True when the view shows its top, so a pull down reveals the header.
	 */
	protected abstract boolean isReadyForPull();

	public final T getRefreshableView() {
		return mRefreshableView;
	}

	public void setOnRefreshListener(OnRefreshListener<T> listener) {
		mOnRefreshListener = listener;
	}

	/**
	 * Hides the header again. Does nothing when no refresh is running.
	 */
	public void onRefreshComplete() {
		// Going back to PULL_TO_REFRESH also hides the progress bar and lets onInterceptTouchEvent
		// start new pulls.
		if (mState == REFRESHING) {
			setState(PULL_TO_REFRESH);
			setHeaderHeight(0);
		}
	}

	/**
	 * Places the empty view over the refreshable view, which shows it while its adapter is empty.
	 */
	public void setEmptyView(View emptyView) {
		// A view can have only one parent, so it is detached first; added after the refreshable
		// view, it is drawn on top of it in this FrameLayout.
		if (emptyView.getParent() != null) {
			((ViewGroup) emptyView.getParent()).removeView(emptyView);
		}
		// The refreshable view must implement EmptyViewMethodAccessor, or the cast below throws
		// ClassCastException.
		addView(emptyView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
		((EmptyViewMethodAccessor) mRefreshableView).setEmptyViewInternal(emptyView);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		// While refreshing, every touch goes to the child, so the list scrolls normally and no
		// second pull can start.
		if (mState == REFRESHING) {
			return false;
		}
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mLastMotionY = event.getY();
			mIsBeingDragged = false;
			break;
		case MotionEvent.ACTION_MOVE:
			// mLastMotionY still holds the down point here, so dy is the whole distance moved
			// since ACTION_DOWN, not since the previous move.
			float dy = event.getY() - mLastMotionY;
			// Only a downward move beyond the touch slop counts, and only at the top. Example:
			// slop 16, down at y=100 and a move to y=120 give dy=20, so the drag starts and the
			// pull is measured from y=120.
			if (dy > mTouchSlop && isReadyForPull()) {
				mInitialMotionY = mLastMotionY = event.getY();
				mIsBeingDragged = true;
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			mIsBeingDragged = false;
			break;
		}
		// Returning true takes this and later events from the child, which receives ACTION_CANCEL,
		// and sends them to onTouchEvent.
		return mIsBeingDragged;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Touches not taken through onInterceptTouchEvent are left unconsumed.
		if (!mIsBeingDragged) {
			return false;
		}
		switch (event.getAction()) {
		case MotionEvent.ACTION_MOVE:
			mLastMotionY = event.getY();
			// Moving back above the start clamps to 0. Example with a 60 px header: a finger 100
			// px below the start gives a pull of 50, still PULL_TO_REFRESH; at 130 px the pull is
			// 65 and the state becomes RELEASE_TO_REFRESH.
			int pull = Math.round(Math.max(0, mLastMotionY - mInitialMotionY) / FRICTION);
			setHeaderHeight(pull);
			// Checked on every move, so sliding back under the threshold disarms the refresh
			// before release.
			setState(pull >= mHeaderHeight ? RELEASE_TO_REFRESH : PULL_TO_REFRESH);
			return true;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			mIsBeingDragged = false;
			// Released past the threshold, the header snaps to its natural height and the listener
			// runs once; otherwise the header is hidden and nothing runs.
			if (mState == RELEASE_TO_REFRESH) {
				setState(REFRESHING);
				setHeaderHeight(mHeaderHeight);
				if (mOnRefreshListener != null) {
					mOnRefreshListener.onRefresh(this);
				}
			} else {
				setHeaderHeight(0);
			}
			return true;
		}
		// Other actions during a drag, such as extra pointers, are consumed with no effect.
		return true;
	}

	/**
	 * Updates only the header's text and progress bar; RELEASE_TO_REFRESH leaves the bar as it is,
	 * which is hidden because that state is reached only from PULL_TO_REFRESH.
	 */
	private void setState(int state) {
		mState = state;
		switch (state) {
		case PULL_TO_REFRESH:
			mHeaderText.setText(R.string.pull_to_refresh_pull_label);
			mHeaderProgress.setVisibility(View.GONE);
			break;
		case RELEASE_TO_REFRESH:
			mHeaderText.setText(R.string.pull_to_refresh_release_label);
			break;
		case REFRESHING:
			mHeaderText.setText(R.string.pull_to_refresh_refreshing_label);
			mHeaderProgress.setVisibility(View.VISIBLE);
			break;
		}
	}

	/**
	 * Makes the header height pixels tall, showing the lower part of its content; 0 hides it.
	 */
	private void setHeaderHeight(int height) {
		// The top padding is height minus the natural height: 0 gives -mHeaderHeight and hides it,
		// mHeaderHeight gives 0 and shows it fully, and a larger pull adds empty space above, e.g.
		// 90 with a 60 px header gives 30 px.
		mHeaderLayout.setPadding(0, height - mHeaderHeight, 0, 0);
	}

	/**
	 * Gets the view itself, so one listener can serve several lists; the refresh ends only when
	 * onRefreshComplete is called.
	 */
	public static interface OnRefreshListener<V extends View> {
		public void onRefresh(PullToRefreshBase<V> refreshView);
	}

	/**
	 * Declared here but fired only by subclasses; PullToRefreshListView fires it when a scroll
	 * stops at the last row.
	 */
	public static interface OnLastItemVisibleListener {
		public void onLastItemVisible();
	}
}
