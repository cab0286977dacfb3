/*
 * Callback receiving two int values when a layout change occurs.
 */
package com.talbetec.base;

public interface LayoutChangeListener {
	void doChange(int l, int t);
}
