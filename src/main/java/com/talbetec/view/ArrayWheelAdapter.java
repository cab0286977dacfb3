/*
 * Adapts a List to the WheelAdapter interface and returns each element's toString text. The list
 * is held by reference, so setItems swaps it and later changes to the list show on the next call.
 */
package com.talbetec.view;

import java.util.List;

public class ArrayWheelAdapter<T> implements WheelAdapter {

	// items
	private List<T> itemList;
	// length
	private int length;

	/**
	 * -1 is the maximum length the one-argument constructor passes on.
	 */
	public static final int DEFAULT_LENGTH = -1;

	public ArrayWheelAdapter(List<T> itemList, int length) {
		this.itemList = itemList;
		this.length = length;
	}

	public ArrayWheelAdapter(List<T> itemList) {
		this(itemList, DEFAULT_LENGTH);
	}

	@Override
	public String getItem(int index) {
		// An index outside the list gives null instead of throwing.
		if (index >= 0 && index < itemList.size()) {
			return itemList.get(index).toString();
		}
		return null;
	}

	@Override
	public int getItemsCount() {
		return itemList.size();
	}

	@Override
	public int getMaximumLength() {
		return length;
	}

	public List<T> getItems() {
		return itemList;
	}

	public void setItems(List<T> items) {
		this.itemList = items;
	}
}
