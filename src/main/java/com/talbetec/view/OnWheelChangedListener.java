package com.talbetec.view;

/**
 * 滚轮当前条目改变的监听
 */
public interface OnWheelChangedListener {
	/**
	 * @param wheel 当前条目改变的滚轮
	 * @param oldValue 原来的条目序号
	 * @param newValue 新的条目序号
	 */
	void onChanged(WheelView wheel, int oldValue, int newValue);
}
