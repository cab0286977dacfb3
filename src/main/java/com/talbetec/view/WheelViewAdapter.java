package com.talbetec.view;

import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;

/**
 * Wheel view adapter interface.
 * 
 */
public interface WheelViewAdapter {
    /**
     * 获取条目的数量
     */
    public int getItemsCount();

    /**
     * 获取没值的条目
     */
    public View getEmptyItem(View convertView, ViewGroup parent);

    /**
     * 获取条目
     */
    public View getItem(int index, View convertView, ViewGroup parent);

    
    /**
     * 注册一个监听的方法
     */
    public void registerDataSetObserver(DataSetObserver observer);

    /**
     * 取消注册
     */
    public void unregisterDataSetObserver(DataSetObserver observer);
}
