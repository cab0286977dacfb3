/*
 * Drives one PopupWindow tied to an anchor view: showLikeQuickAction first runs preShow, which
 * calls the subclass's onCreate to supply content and then sets up a wrap-content, focusable
 * window, and then measures that content to pick a screen position. The touch interceptor closes
 * the window on a touch outside it.
 */
package com.talbetec.view;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.widget.PopupWindow;

/**
 * 依附在某个控件上的弹出窗口，子类在onCreate中设置内容
 */
public abstract class BetterPopupWindow {
	protected final View anchor;
	private final PopupWindow window;
	private View root;
	private final WindowManager windowManager;

	public BetterPopupWindow(View anchor) {
		this.anchor = anchor;
		this.window = new PopupWindow(anchor.getContext());
		// 点击窗口外部时关闭
		this.window.setTouchInterceptor(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// ACTION_OUTSIDE reaches the interceptor because preShow turns on outside touches.
				if (event.getAction() == MotionEvent.ACTION_OUTSIDE) {
					BetterPopupWindow.this.window.dismiss();
					return true;
				}
				return false;
			}
		});
		this.windowManager = (WindowManager) anchor.getContext()
				.getSystemService(Context.WINDOW_SERVICE);
	}

	/**
	 * 显示之前调用，在这里设置内容
	 */
	protected abstract void onCreate();

	private void preShow() {
		// onCreate has to call setContentView; otherwise root stays null and showLikeQuickAction
		// throws when it sets the layout params.
		onCreate();
		// A background drawable is what lets PopupWindow react to the back key and to outside
		// touches.
		window.setBackgroundDrawable(new BitmapDrawable());
		window.setWidth(LayoutParams.WRAP_CONTENT);
		window.setHeight(LayoutParams.WRAP_CONTENT);
		window.setTouchable(true);
		window.setFocusable(true);
		window.setOutsideTouchable(true);
	}

	public void setContentView(View root) {
		this.root = root;
		window.setContentView(root);
	}

	/**
	 * 在控件下方居中显示，空间不够时显示在控件上方
	 */
	public void showLikeQuickAction(int xOffset, int yOffset) {
		preShow();

		int[] location = new int[2];
		anchor.getLocationOnScreen(location);
		Rect anchorRect = new Rect(location[0], location[1], location[0]
				+ anchor.getWidth(), location[1] + anchor.getHeight());

		root.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT));
		root.measure(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		int rootWidth = root.getMeasuredWidth();
		int rootHeight = root.getMeasuredHeight();

		int screenWidth = windowManager.getDefaultDisplay().getWidth();
		int screenHeight = windowManager.getDefaultDisplay().getHeight();

		// Centred on the screen, not on the anchor: screen width 720, content width 300 and
		// xOffset 0 give xPos 210.
		int xPos = ((screenWidth - rootWidth) / 2) + xOffset;
		int yPos = anchorRect.bottom + yOffset;
		// Example: anchor bottom 1200, content height 200, screen height 1280 and yOffset 0
		// overflow, so the popup is placed with its bottom at the anchor's top; yOffset is
		// subtracted there so the gap is mirrored.
		if (yPos + rootHeight > screenHeight) {
			yPos = anchorRect.top - rootHeight - yOffset;
		}

		window.showAtLocation(anchor, Gravity.NO_GRAVITY, xPos, yPos);
	}

	public void dismiss() {
		window.dismiss();
	}
}
