package com.talbetec.base;

/**
 * PopupWindow接口
 * 实现该接口后可在若干个地方便捷地触发PopupWindow
 *
 */
public interface PopupWindowInterface {
	/**
	 * 设置子PopupWindow点击事件
	 */
	void setItemClickListener();
}
