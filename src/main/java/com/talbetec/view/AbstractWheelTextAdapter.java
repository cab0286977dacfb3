/*
 * Base wheel adapter that turns each index into a single-line, centred TextView showing
 * getItemText, reusing the recycled view when it is a TextView; subclasses supply the text and the
 * item count, and only the text size can be changed.
 */
package com.talbetec.view;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * 文字滚轮适配器：每个条目是一个显示 getItemText 的 TextView。
 */
public abstract class AbstractWheelTextAdapter implements WheelViewAdapter {

	private static final int TEXT_COLOR = 0xFF222222;
	private static final int DEFAULT_TEXT_SIZE = 24;
	private static final int ITEM_PADDING = 6;

	private Context context;
	/**
	 * Size in scaled pixels (sp), applied by getTextView each time a view is styled.
	 */
	private int textSize = DEFAULT_TEXT_SIZE;
	private List<DataSetObserver> observers;

	protected AbstractWheelTextAdapter(Context context) {
		this.context = context;
	}

	public void setTextSize(int textSize) {
		this.textSize = textSize;
	}

	/**
	 * 获取条目的文字，可为 null
	 */
	protected abstract CharSequence getItemText(int index);

	@Override
	public View getItem(int index, View convertView, ViewGroup parent) {
		// Indexes outside 0..getItemsCount()-1 yield null instead of a view.
		if (index < 0 || index >= getItemsCount()) {
			return null;
		}
		TextView view = getTextView(convertView);
		CharSequence text = getItemText(index);
		// A null text from the subclass is shown as an empty row.
		view.setText(text == null ? "" : text);
		return view;
	}

	@Override
	public View getEmptyItem(View convertView, ViewGroup parent) {
		TextView view = getTextView(convertView);
		view.setText("");
		return view;
	}

	/**
	 * Every style property is reapplied even to a recycled view, so a changed text size takes
	 * effect on rows reused later.
	 */
	private TextView getTextView(View convertView) {
		TextView view;
		if (convertView instanceof TextView) {
			view = (TextView) convertView;
		} else {
			view = new TextView(context);
		}
		// ITEM_PADDING is in dp; at density 2.0 it becomes 12 pixels above and below.
		int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, ITEM_PADDING,
				context.getResources().getDisplayMetrics());
		view.setPadding(0, padding, 0, padding);
		view.setGravity(Gravity.CENTER);
		view.setSingleLine(true);
		view.setTextColor(TEXT_COLOR);
		view.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
		return view;
	}

	@Override
	public void registerDataSetObserver(DataSetObserver observer) {
		// The list is created on first registration; registering the same observer twice keeps two
		// entries.
		if (observers == null) {
			observers = new ArrayList<DataSetObserver>();
		}
		observers.add(observer);
	}

	@Override
	public void unregisterDataSetObserver(DataSetObserver observer) {
		if (observers != null) {
			observers.remove(observer);
		}
	}
}
