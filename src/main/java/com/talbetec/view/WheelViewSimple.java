/*
 * Adapts a WheelAdapter, which supplies a count and a text per index, to the view adapter
 * WheelView needs. It wraps the adapter in an AbstractWheelTextAdapter that forwards both calls,
 * and wraps simple listeners so they receive this WheelViewSimple as the wheel.
 */
package com.talbetec.view;

import android.content.Context;
import android.util.AttributeSet;

/**
 * 使用旧的文字适配器 WheelAdapter 的滚轮：把它包装成 WheelViewAdapter 交给 WheelView 显示。
 */
public class WheelViewSimple extends WheelView {

	public WheelViewSimple(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setAdapter(final WheelAdapter adapter) {
		setViewAdapter(new AbstractWheelTextAdapter(getContext()) {
			@Override
			public int getItemsCount() {
				return adapter.getItemsCount();
			}

			@Override
			protected CharSequence getItemText(int index) {
				return adapter.getItem(index);
			}
		});
	}

	/**
	 * Each call adds a new wrapper, so a listener added twice is notified twice.
	 */
	public void addChangingListener(final OnSimpleWheelChangedListener listener) {
		addChangingListener(new OnWheelChangedListener() {
			@Override
			public void onChanged(WheelView wheel, int oldValue, int newValue) {
				listener.onChanged(WheelViewSimple.this, oldValue, newValue);
			}
		});
	}
}
