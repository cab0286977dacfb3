/*
 * Callback taking an int that identifies the newly shown view.
 */
package com.talbetec.base;

/**
 * View切换时触发
 *
 */
public interface OnViewChangeListener {
	public void OnViewChange(int view);
}
