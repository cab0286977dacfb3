/*
 * Flattens a list of groups, each holding an optional child list, into one scrolling list of
 * children with a sticky header per group, and tracks which children are checked. Each position
 * lookup walks the groups in order and adds each group's child count to a running offset, so a
 * position maps to a group and an index within it. A group with a null child list counts as zero
 * rows and never owns a position. setClassList seeds the checked flags from a comma-joined id
 * string, setItemChecked toggles one row, and getCheckedItemList collects the checked children.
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
import com.talbetec.modle.InterestedClass;
import com.talbetec.modle.InterestedClass.InterestedChild;
import com.talbetec.view.StickyListHeadersAdapter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class InterestedClassAdapter extends BaseAdapter implements
		StickyListHeadersAdapter, SectionIndexer {
	private LayoutInflater inflater;
	/**
	 * Groups in display order, replaced wholesale by setClassList; the checked flags live on the
	 * child objects inside it.
	 */
	private List<InterestedClass> classList;

	public InterestedClassAdapter(Context context) {
		inflater = LayoutInflater.from(context);
		classList = new ArrayList<InterestedClass>();
	}

	public List<InterestedClass> getClassList() {
		return classList;
	}

	public void setClassList(List<InterestedClass> classList, String checkedId) {
		// The caller's list object is kept itself, so later changes the caller makes to it show
		// through on the next refresh.
		this.classList = classList;
		// Flags are only ever set to true here, so a child that is already checked stays checked
		// even if its id is missing from checkedId; a null or empty checkedId skips the scan.
		if(checkedId != null && checkedId.length() > 0) {
			for(int i = 0; i < this.classList.size(); i++) {
				if (this.classList.get(i).getChildList() != null) {
					for (int j = 0; j < this.classList.get(i).getChildList().size(); j++) {
						InterestedChild child = this.classList.get(i).getChildList().get(j);
						// checkedId is the comma-joined list of ids; only a whole id checks a child.
						if(Arrays.asList(checkedId.split(",")).contains(child.getId())) {
							this.classList.get(i).getChildList().get(j).setChecked(true);
						}
					}
				}
			}
		}
		
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		int res = 0;
		for (int i = 0; i < classList.size(); i++) {
			if (classList.get(i).getChildList() != null)
				res += classList.get(i).getChildList().size();
		}
		return res;
	}

	@Override
	public InterestedChild getItem(int position) {
		// Example: group sizes 3, null and 2 give offsets 0, 3 and 3, so position 4 lands in the
		// third group at index 1, and any position of 5 or more returns null.
		int offset = 0;
		for (int i = 0; i < classList.size(); i++) {
			int childLenth = 0;
			if (classList.get(i).getChildList() != null) {
				childLenth = classList.get(i).getChildList().size();
				if (position >= offset && position < offset + childLenth)
					return classList.get(i).getChildList().get(position - offset);
			}
			offset += childLenth;
		}
		return null;
	}

	/**
	 * Toggles the checked flag of the child at position and returns that child, or returns null
	 * when position lies outside every group. It uses the same offset walk as getItem and advances
	 * the offset only for non-null child lists.
	 */
	public InterestedChild setItemChecked(int position) {
		int offset = 0;
		for (int i = 0; i < classList.size(); i++) {
			if (position >= offset && classList.get(i).getChildList() != null
					&& position < offset + classList.get(i).getChildList().size()) {
				if (classList.get(i).getChildList().get(position - offset)
						.isChecked()) {
					classList.get(i).getChildList().get(position - offset)
							.setChecked(false);
				} else {
					classList.get(i).getChildList().get(position - offset)
							.setChecked(true);
				}
				notifyDataSetChanged();
				return classList.get(i).getChildList().get(position - offset);
			}
			if (classList.get(i).getChildList() != null) {
				offset += classList.get(i).getChildList().size();
			}
		}
		notifyDataSetChanged();
		return null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = inflater.inflate(
					R.layout.multi_list_child_item_check, parent, false);
			holder.text = (TextView) convertView.findViewById(R.id.text);
			holder.count = (TextView) convertView.findViewById(R.id.count);
			holder.checked = (ImageView) convertView.findViewById(R.id.check);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// Exceptions while binding, such as one from a null child for a position past the end, are
		// caught and logged, and the row keeps what it showed before.
		InterestedChild child = getItem(position);
		try {
			holder.text.setText(child.getName());
			if (child.isChecked()) {
				holder.checked.setVisibility(View.VISIBLE);
			} else {
				holder.checked.setVisibility(View.INVISIBLE);
			}
		} catch (Exception e) {
			Log.v("TAG", "getView ====" + e.getMessage());
		}

		return convertView;
	}

	@Override
	public View getHeaderView(int position, View convertView, ViewGroup parent) {
		HeaderViewHolder holder;
		if (convertView == null) {
			holder = new HeaderViewHolder();
			convertView = inflater.inflate(R.layout.resources_class_header,
					parent, false);
			holder.text = (TextView) convertView.findViewById(R.id.text);
			convertView.setTag(holder);
		} else {
			holder = (HeaderViewHolder) convertView.getTag();
		}

		try {
			// getSectionForPosition returns -1 for a position outside every group, and the array
			// exception that follows is caught and logged below.
			String headerText = "" + getSections()[getSectionForPosition(position)];
			holder.text.setText(headerText);
		} catch (Exception e) {
			Log.v("TAG", "getHeaderView ====" + e.getMessage());
		}
		return convertView;
	}

	@Override
	public long getHeaderId(int position) {
		// Every row of one group shares the group index as its header id.
		return getSectionForPosition(position);
	}

	@Override
	public int getPositionForSection(int section) {
		// section is clamped into the range 0 to size-1: with groups of sizes 3 and 2, section 1
		// returns 3, and section 9 is clamped to 1 and also returns 3. With no groups the clamp
		// gives -1, the loop does not run, and 0 is returned.
		if (section < 0)
			section = 0;
		if (section >= classList.size()) {
			section = classList.size() - 1;
		}
		int offset = 0;
		for (int i = 0; i < classList.size(); i++) {
			if (section == i)
				return offset;
			if (classList.get(i).getChildList() != null) {
				offset += classList.get(i).getChildList().size();
			}
		}
		return 0;
	}

	@Override
	public int getSectionForPosition(int position) {
		int offset = 0;
		for (int i = 0; i < classList.size(); i++) {
			int childLenth = 0;
			if (classList.get(i).getChildList() != null) {
				childLenth = classList.get(i).getChildList().size();
			}
			if (position >= offset && position < offset + childLenth) {
				return i;
			} else {
				offset += childLenth;
			}
		}
		return -1;
	}

	@Override
	public String[] getSections() {

		// Each group gets one label whether or not its child list is null, so section indices
		// match the group indices from getSectionForPosition.
		String[] res = new String[classList.size()];

		for (int i = 0; i < classList.size(); i++) {
			res[i] = classList.get(i).getName();
		}
		return res;
	}

	public List<InterestedChild> getCheckedItemList() {
		// Groups and children are visited in display order, so the result keeps that order.
		List<InterestedChild> checkedList = new ArrayList<InterestedChild>();
		for (int i = 0; i < classList.size(); i++) {
			if (classList.get(i).getChildList() != null) {
				for (int k = 0; k < classList.get(i).getChildList().size(); k++) {
					if (classList.get(i).getChildList().get(k).isChecked()) {
						// A copy named with its group's name in front; the stored child keeps its name.
						InterestedChild child = new InterestedChild();
						child.setId(classList.get(i).getChildList().get(k).getId());
						child.setName(classList.get(i).getName() + classList.get(i).getChildList().get(k).getName());
						child.setChecked(true);
						checkedList.add(child);
					}
				}
			}
		}
		return checkedList;
	}

	class ViewHolder {

		TextView text, count;
		ImageView checked;

	}

	class HeaderViewHolder {
		TextView text;
	}
}
