/*
 * Presents a two-level list of labels as one flat list split into sections. Each top-level Label
 * is a section whose sticky header shows its name, and each of its child labels is a row with a
 * check mark. A flat position is mapped to a label and a child by walking the labels and adding up
 * their child counts. Checked state lives on the child objects themselves, so setClassList,
 * setItemChecked and getCheckedItemList all read and write the same Label instances.
 */
package com.talbetec.adapter;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.talbetec.R;
import com.talbetec.modle.Label;
import com.talbetec.view.StickyListHeadersAdapter;

import java.util.ArrayList;
import java.util.List;

public class InterestedAreaAdapter extends BaseAdapter implements StickyListHeadersAdapter, SectionIndexer {
    private List<Label> labelList;
    private LayoutInflater inflater;
    public InterestedAreaAdapter(Context context) {
    	inflater = LayoutInflater.from(context);
    	labelList = new ArrayList<Label>();
    }
    
    public List<Label> getClassList() {
		return labelList;
	}

	/**
	 * Keeps the caller's list, not a copy, and marks a child checked when its id occurs anywhere
	 * inside checkedId as a substring; children not matched keep the checked flag they already
	 * had.
	 */
	public void setClassList(List<Label> labelList,String checkedId) {
		this.labelList = labelList;
		if(checkedId != null && checkedId.length()>0){
			for(int i =0;i<this.labelList.size();i++){
				for(int j=0;j<this.labelList.get(i).getChildLabel().size();j++){
					Label.ChildLabel child = this.labelList.get(i).getChildLabel().get(j);
					if(checkedId.contains(child.getId())){
						this.labelList.get(i).getChildLabel().get(j).setChecked(true);
					}
				}
			}
		}
		notifyDataSetChanged();
	}

	/**
	 * The row count is the sum of every label's child count; headers are not counted as rows.
	 */
	public int getCount() {
    	int res =0;
    	for(int i=0;i<labelList.size();i++){
    		res += labelList.get(i).getChildLabel().size();
    	}
		return res;
	}

	/**
	 * Walks the labels while offset holds the number of rows before label i. With child counts 3
	 * and 2, position 4 skips the first label (offset becomes 3) and returns child 4 - 3 = 1 of
	 * the second label. Positions past the last row give null.
	 */
	public Label.ChildLabel getItem(int position) {
		int offset = 0;
		for (int i = 0; i < labelList.size(); i++) {
			if (position >= offset && labelList.get(i).getChildLabel() != null && position <  labelList.get(i).getChildLabel().size() + offset) {
				return labelList.get(i).getChildLabel().get(position - offset);
			}
			if( labelList.get(i).getChildLabel() != null){
				offset +=  labelList.get(i).getChildLabel().size();
			}
		}
		return null;
	}
	
	/**
	 * Toggles the checked flag of the child at the flat position, using the same offset walk as
	 * getItem, and returns that child; an out-of-range position returns null after still
	 * requesting a redraw.
	 */
	public Label.ChildLabel setItemChecked(int position) {
		int offset = 0;
		for (int i = 0; i < labelList.size(); i++) {
			if (position >= offset && labelList.get(i).getChildLabel() != null && position <  labelList.get(i).getChildLabel().size() + offset) {
				if(labelList.get(i).getChildLabel().get(position - offset).isChecked()){
					labelList.get(i).getChildLabel().get(position - offset).setChecked(false);
				}else{
					labelList.get(i).getChildLabel().get(position - offset).setChecked(true);
				}
				notifyDataSetChanged();
				return labelList.get(i).getChildLabel().get(position - offset);
			}
			if( labelList.get(i).getChildLabel() != null){
				offset +=  labelList.get(i).getChildLabel().size();
			}
		}
		notifyDataSetChanged();
		return null;
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = inflater.inflate(R.layout.multi_list_child_item_check, parent, false);
			holder.text = (TextView) convertView.findViewById(R.id.text);
			holder.count = (TextView) convertView.findViewById(R.id.count);
			holder.checked = (ImageView) convertView.findViewById(R.id.check);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// A null child makes the setText call throw; the catch logs the error and the row is
		// returned with its previous contents.
		Label.ChildLabel child = getItem(position);
		try{
			holder.text.setText(child.getName());
			if(child.isChecked()){
				holder.checked.setVisibility(View.VISIBLE);
			}else{
				holder.checked.setVisibility(View.INVISIBLE);
			}
		}catch(Exception e){
			Log.v("TAG", "getView ===="+e.getMessage());
		}
		return convertView;
	}

	public View getHeaderView(int position, View convertView, ViewGroup parent) {
		HeaderViewHolder holder;
		if (convertView == null) {
			holder = new HeaderViewHolder();
			convertView = inflater.inflate(R.layout.resources_class_header, parent, false);
			holder.text = (TextView) convertView.findViewById(R.id.text);
			convertView.setTag(holder);
		} else {
			holder = (HeaderViewHolder) convertView.getTag();
		}
		try{
		// getSectionForPosition returns -1 for a position past the last row, so the array lookup
		// throws and the catch leaves the header's previous text in place.
		String headerText = "" + getSections()[getSectionForPosition(position)];
		holder.text.setText(headerText);
		}catch(Exception e){
			Log.v("TAG", "getHeaderView ===="+e.getMessage());
		}
		return convertView;
	}

	public long getHeaderId(int position) {
		return getSectionForPosition(position);
	}

	/**
	 * Clamps the section into range, then returns the flat position of that label's first child:
	 * with child counts 3 and 2, section 1 maps to position 3. An empty label list clamps the
	 * section to -1 and falls through to 0.
	 */
	public int getPositionForSection(int section) {
		if (section < 0)
			section = 0;
		if (section >= labelList.size())
			section = labelList.size() - 1;
		int offset = 0;
		for (int i = 0; i < labelList.size(); i++) {
			if (section == i) {
				return offset;
			}
			offset += labelList.get(i).getChildLabel().size();
		}
		return 0;
	}


	public int getSectionForPosition(int position) {
		int offset = 0;
		for (int i = 0; i < labelList.size(); i++) {
			if (position >= offset && position <  labelList.get(i).getChildLabel().size() + offset) {
				return i;
			}
			offset +=  labelList.get(i).getChildLabel().size();
		}
		return -1;
	}

	public String[] getSections() {
		String[] res = new String[labelList.size()];
		for (int i = 0; i < labelList.size(); i++) {
			res[i] = labelList.get(i).getName();
		}
		return res;
	}

	class HeaderViewHolder {
		TextView text;
	}

	class ViewHolder {
		TextView text;
		TextView count;
		ImageView checked;
	}
	
	/**
	 * Collects the checked children in section order, then child order, skipping labels that have
	 * no children.
	 */
	public List<Label.ChildLabel> getCheckedItemList(){
		List<Label.ChildLabel> checkedList = new ArrayList<Label.ChildLabel>();
		for(int i=0;i<labelList.size();i++){
			if(labelList.get(i).getChildLabel() != null){
				for(int k=0;k<labelList.get(i).getChildLabel().size();k++){
					if(labelList.get(i).getChildLabel().get(k).isChecked()){
						checkedList.add(labelList.get(i).getChildLabel().get(k));
					}
				}
			}
		}
		return checkedList;
	}

}
