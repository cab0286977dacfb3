/*
 * Single-method callback receiving the WheelViewSimple together with its old and new values.
 */
package com.talbetec.view;

/**
 * WheelViewSimple 当前条目改变的监听
 */
public interface OnSimpleWheelChangedListener {
	void onChanged(WheelViewSimple wheel, int oldValue, int newValue);
}
