/*
 * Shows a list of group names as checkboxes whose checked state is kept apart from the views, in
 * the static isSelected map keyed by position. setGroupList stores the caller's list itself, then
 * init rebuilds the map with every position unchecked before the redraw, so the map always matches
 * the current list size.
 */
package com.talbetec.adapter;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;

import com.talbetec.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class GroupListAdapter extends BaseAdapter {

	private LayoutInflater mInflate;
	// 记录每个item的选中状态
	public static HashMap<Integer, Boolean> isSelected;
	private List<String> groupList;

	public GroupListAdapter(Context mContext) {
		this.mInflate = LayoutInflater.from(mContext);
		groupList = new ArrayList<String>();
	}
	
	// 初始化每个item的选中状态
	public void init() {
		isSelected = new HashMap<Integer, Boolean>();
		for(int i=0;i<getCount();i++){
			isSelected.put(i, false);
		}
		
	}
	
	public List<String> getGroupList() {
		return groupList;
	}

	public void setGroupList(List<String> groupList) {
		if(groupList != null){
			this.groupList = groupList;
		}
		init();
		notifyDataSetChanged();
	}

	public int getCount() {
		return groupList.size();
	}

	public Object getItem(int position) {
		return groupList.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = mInflate.inflate(R.layout.group_list_item, null);
			holder.groupCheck = (CheckBox) convertView
					.findViewById(R.id.group_check);
			// 将设置好的布局保存到缓存中，并将其设置在Tag里，以便后面方便取出Tag
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// 把点击事件交由item处理
		holder.groupCheck.setClickable(false);
		// 转移焦点，焦点由item抢占
		holder.groupCheck.setFocusable(false);
		// 根据isSelected来设置checkbox的选中状况
		Log.v("TAG", "position ==" + position + " isSelected= "+String.valueOf(isSelected.get(position)));
		// The map entry is unboxed here, so every shown position needs an entry created by init; a
		// position missing from the map throws a NullPointerException.
		holder.groupCheck.setChecked(isSelected.get(position));
		if(position <groupList.size()){
		   holder.groupCheck.setText(groupList.get(position));
		}
		return convertView;
	}

	/**
	* ListView内元素
	*/
	static class ViewHolder {
	   private CheckBox groupCheck;
	}

}
