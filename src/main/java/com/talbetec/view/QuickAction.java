/*
 * The popup's content is one LinearLayout track; addActionItem appends an icon-and-title view per
 * ActionItem, numbering items in insertion order, and show drops the window from the anchor. A
 * click passes the item's position and action id to the item listener, then dismisses, which fires
 * the dismiss listener through the window's own dismiss callback.
 */
package com.talbetec.view;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

/**
 * Popup of action items shown at an anchor view. Orientation 0 lays the items out in a row, any
 * other value in a column. A click on an item reports its action id and closes the popup.
 */
public class QuickAction {

	private static final int ANIM_GROW_FROM_CENTER = 3;

	private Context mContext;
	private PopupWindow mWindow;
	private LinearLayout mTrack;
	private OnActionItemClickListener mItemClickListener;
	private OnDismissListener mDismissListener;
	/**
	 * Position given to the next added item; equal to the number of items added so far.
	 */
	private int mChildPos = 0;

	public QuickAction(Context context, int orientation) {
		mContext = context;
		mTrack = new LinearLayout(context);
		mTrack.setOrientation(orientation == 0 ? LinearLayout.HORIZONTAL : LinearLayout.VERTICAL);
		// Padding values here and in addActionItem are raw pixels, not dp.
		mTrack.setPadding(6, 6, 6, 6);
		mWindow = new PopupWindow(mTrack, ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		// A background lets a touch outside close the popup.
		mWindow.setBackgroundDrawable(new ColorDrawable(0xfff2f2f2));
		// Focusable lets the popup take the back key to close.
		mWindow.setFocusable(true);
		mWindow.setOutsideTouchable(true);
		mWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
			@Override
			public void onDismiss() {
				// The field is read at dismiss time, so a listener set after construction still
				// receives the call.
				if (mDismissListener != null) {
					mDismissListener.onDismiss();
				}
			}
		});
	}

	/**
	 * The item's view is built here, so one ActionItem can be added to many popups.
	 */
	public void addActionItem(ActionItem action) {
		// Captured per item so each click reports the position the item had when added.
		final int pos = mChildPos;
		final int actionId = action.getActionId();

		LinearLayout item = new LinearLayout(mContext);
		item.setOrientation(LinearLayout.VERTICAL);
		item.setGravity(Gravity.CENTER);
		item.setPadding(16, 8, 16, 8);
		item.setClickable(true);

		ImageView icon = new ImageView(mContext);
		// A null icon or title is left out; an item with neither is an empty padded box that still
		// responds to clicks.
		if (action.getIcon() != null) {
			icon.setImageDrawable(action.getIcon());
			item.addView(icon);
		}
		TextView title = new TextView(mContext);
		title.setTextColor(0xff333333);
		if (action.getTitle() != null) {
			title.setText(action.getTitle());
			item.addView(title);
		}

		item.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mItemClickListener != null) {
					mItemClickListener.onItemClick(QuickAction.this, pos, actionId);
				}
				// The popup closes on every item click, whether or not a listener is set.
				mWindow.dismiss();
			}
		});
		mTrack.addView(item);
		mChildPos++;
	}

	public void setOnActionItemClickListener(OnActionItemClickListener listener) {
		mItemClickListener = listener;
	}

	public void setOnDismissListener(OnDismissListener listener) {
		mDismissListener = listener;
	}

	/**
	 * Shows the popup below the anchor, or above it when there is no room below.
	 */
	public void show(View anchor) {
		mWindow.showAsDropDown(anchor);
	}

	/**
	 * 3 grows the popup from its centre; other values fade it in. Applies from the next show.
	 */
	public void setAnimStyle(int animStyle) {
		mWindow.setAnimationStyle(animStyle == ANIM_GROW_FROM_CENTER ? android.R.style.Animation_Dialog
				: android.R.style.Animation_Toast);
	}

	public interface OnActionItemClickListener {
		public abstract void onItemClick(QuickAction source, int pos, int actionId);
	}

	public interface OnDismissListener {
		public abstract void onDismiss();
	}
}
