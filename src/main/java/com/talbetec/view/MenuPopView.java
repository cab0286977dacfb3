/*
 * Popup menu: the layout is inflated once into a focusable PopupWindow, and setItemOnClickListener
 * walks the whole inflated tree, handing the same listener to every view that is clickable at that
 * moment, so the listener tells items apart by the view it receives.
 */
package com.talbetec.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

/**
 * Popup menu built from a layout. The clickable views of the layout are its items.
 */
public class MenuPopView {

	private View contentView;
	private PopupWindow popupWindow;

	public MenuPopView(Context context, int layoutRes) {
		this(context, layoutRes, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
	}

	public MenuPopView(Context context, int layoutRes, int width, int height) {
		contentView = LayoutInflater.from(context).inflate(layoutRes, null);
		// Focusable, so the popup takes key input and the back key closes it.
		popupWindow = new PopupWindow(contentView, width, height, true);
		// 点击外部关闭
		popupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		popupWindow.setOutsideTouchable(true);
	}

	public void setItemOnClickListener(View.OnClickListener listener) {
		setItemOnClickListener(contentView, listener);
	}

	private void setItemOnClickListener(View view, View.OnClickListener listener) {
		// Views that are not clickable are skipped, yet their children are still visited, so
		// clickable items nested inside a plain group also get the listener.
		if (view.isClickable()) {
			view.setOnClickListener(listener);
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				setItemOnClickListener(group.getChildAt(i), listener);
			}
		}
	}

	public boolean isShowing() {
		return popupWindow.isShowing();
	}

	public void showPopView(View anchor) {
		popupWindow.showAsDropDown(anchor);
	}

	public void showPopViewAsDropDown(View anchor, int xoff, int yoff) {
		popupWindow.showAsDropDown(anchor, xoff, yoff);
	}

	public void dismissPopView() {
		popupWindow.dismiss();
	}
}
