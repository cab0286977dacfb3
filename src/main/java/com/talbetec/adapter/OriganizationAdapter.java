/*
 * Feeds an expandable list with one group row per school entity and, under each, child rows that
 * show a name next to a fixed head icon. updateData swaps in a new school list and triggers a
 * redraw, and every count, lookup and view call then reads that list. The child count is the sum
 * of the entity's department and class list sizes, while the child row items themselves are
 * fetched from its getShoolChild list.
 */
package com.talbetec.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.talbetec.R;
import com.talbetec.modle.OrgStructEntity;

import java.util.ArrayList;
import java.util.List;

/**
 * 组织机构 adapter
 */
public class OriganizationAdapter extends BaseExpandableListAdapter {
	
	protected Context context; 
	private List<OrgStructEntity> schools ; //学校列表
	private LayoutInflater mInflater;

	public OriganizationAdapter(Context c){
		this.context = c;
		schools = new ArrayList<OrgStructEntity>();
		mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}
	
	/**
	 * 更新数据
	 * @param schools
	 */
	public void updateData(List<OrgStructEntity> schools){
		// The list is kept by reference, not copied, so the caller's later edits show on the next
		// redraw. It must not be null, since getGroupCount calls size() on it.
		this.schools = schools;
		this.notifyDataSetChanged();
	}
	
	/**
	 * 返回学校组的数量
	 */
	@Override
	public int getGroupCount() {
		return schools.size();
	}

	/**
	 * 返回学校下的部门和班级的总数
	 */
	@Override
	public int getChildrenCount(int groupPosition) {
		// For example, a school with 2 departments and 3 classes reports 5 child rows.
		int departmentSize = schools.get(groupPosition).getDepartments().size();
		int classSize = schools.get(groupPosition).getClasses().size();
		return departmentSize + classSize;
	}

	/**
	 * 返回指定组id的组
	 */
	@Override
	public OrgStructEntity getGroup(int groupPosition) {
		return schools.get(groupPosition);
	}

	/**
	 * 返回指定组id下的指定子项
	 */
	@Override
	public OrgStructEntity.SchoolChild getChild(int groupPosition, int childPosition) {
		OrgStructEntity school = getGroup(groupPosition);
		return school.getShoolChild().get(childPosition);
	}

	@Override
	public long getGroupId(int groupPosition) {
		// Group and child ids are plain positions, so the same child id repeats in every group.
		return groupPosition;
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return childPosition;
	}

	@Override
	public boolean hasStableIds() {
		return true;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded,
			View convertView, ViewGroup parent) {
		View view = convertView;
		if(view == null){
			// A layout is inflated only when the list hands over no recycled view. A recycled view
			// already holds the groupname text view and only gets new text.
			view = mInflater.inflate(R.layout.origanization_item, null);
		}
		OrgStructEntity info = getGroup(groupPosition);
		TextView groupName = (TextView) view.findViewById(R.id.groupname);
		groupName.setText(info.getSchoolName());
		return view;
	}

	/**
	 * 返回学校子项目
	 */
	@Override
	public View getChildView(int groupPosition, int childPosition,
			boolean isLastChild, View convertView, ViewGroup parent) {
		View view = convertView;
		if(view == null){
			view = mInflater.inflate(R.layout.child_item, null);
		}
		ImageView child_head = (ImageView) view.findViewById(R.id.child_item_head);
		TextView userName = (TextView) view.findViewById(R.id.username);
		OrgStructEntity.SchoolChild child = getChild(groupPosition, childPosition);
		userName.setText(child.getName());
		// Every child row gets the same group_head image, whatever the child is.
		child_head.setImageResource(R.drawable.group_head);
		return view;
	}
	
	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}
}
