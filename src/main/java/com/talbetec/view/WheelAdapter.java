package com.talbetec.view;

/**
 * Wheel view small adapter interface.
 * 
 */
public interface WheelAdapter {
	// Count
	/**
	 * Gets items count
	 * @return the count of wheel items
	 */
	public int getItemsCount();
	
	// Items
	/**
	 * 获取具体位置的菜单选项
	 * Gets a wheel item by index.
	 * 
	 * @param index the item index
	 * @return the wheel item text
	 */
	public String getItem(int index);
	
	
	/**
	 * 获取字符的最大长度
	 * Gets maximum item length.
	 * 
	 * @return the maximum item length
	 */
	public int getMaximumLength();
}
