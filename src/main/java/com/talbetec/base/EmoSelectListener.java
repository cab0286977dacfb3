/*
 * Callback taking a pager int and an untyped object on emoticon selection.
 */
package com.talbetec.base;

public interface EmoSelectListener {
	void onEmoSelect(int pager, Object backObject);
}
