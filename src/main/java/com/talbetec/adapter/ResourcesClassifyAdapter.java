/*
 * Flattens a list of resource categories into one run of child rows for a sticky-header list. Each
 * category's children follow one another, and each category is one section whose name is its
 * header. getItem, getSectionForPosition and getPositionForSection map between flat positions and
 * categories by walking the categories and summing their child counts. Every lookup therefore
 * grows with the number of categories. setClassList replaces the categories and redraws.
 */
package com.talbetec.adapter;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.talbetec.R;
import com.talbetec.modle.ClassResource;
import com.talbetec.view.StickyListHeadersAdapter;

import java.util.ArrayList;
import java.util.List;

public class ResourcesClassifyAdapter extends BaseAdapter implements
		StickyListHeadersAdapter, SectionIndexer {

	private List<ClassResource> classList;
	private LayoutInflater inflater;

	public ResourcesClassifyAdapter(Context context) {
		inflater = LayoutInflater.from(context);
		this.classList = new ArrayList<ClassResource>();
	}

	public List<ClassResource> getClassList() {
		return classList;
	}

	public void setClassList(List<ClassResource> classList) {
		this.classList = classList;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		// The row total is the sum of child counts, so sizes 2, 0 and 3 give 5. Categories add no
		// rows of their own.
		int res = 0;
		for (int i = 0; i < classList.size(); i++) {
			res += classList.get(i).getChildList().size();
		}
		return res;
	}

	@Override
	public ClassResource.CategoryChild getItem(int position) {
		// offset is the first flat position of category i. With sizes 2, 0 and 3, position 3 maps to
		// category 2, child 1. A position out of range gives null.
		int offset = 0;
		ClassResource.CategoryChild child = null;
		for (int i = 0, j = classList.size(); i < j; i++) {
			if (position >= offset
					&& position < offset + classList.get(i).getChildList().size()) {
				child = classList.get(i).getChildList().get(position - offset);
				break;
			}
			offset += classList.get(i).getChildList().size();
		}
		return child;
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
			convertView = inflater.inflate(R.layout.resources_class_item,
					parent, false);
			holder.text = (TextView) convertView.findViewById(R.id.text);
			holder.count = (TextView) convertView.findViewById(R.id.count);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// getItem gives null for a position outside every category. The try block below then logs
		// the exception and leaves the row's old text.
		ClassResource.CategoryChild child = getItem(position);
		try {
			holder.text.setText(child.getName());
			holder.count.setText("(" + child.getCount() + ")");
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
			// The header shows the name of the category holding this row. A position outside all
			// categories gives section -1, whose array access throws and is only logged, leaving
			// the header text unchanged.
			String headerText = "" + getSections()[getSectionForPosition(position)];
			holder.text.setText(headerText);
		} catch (Exception e) {
			Log.v("TAG", "getHeaderView ====" + e.getMessage());
		}
		return convertView;
	}


	class ViewHolder {
		TextView text;
		TextView count;
	}

	class HeaderViewHolder {
		TextView text;
	}

	@Override
	public long getHeaderId(int position) {
		// All rows of one category share a header id, so one header is drawn per category. With
		// sizes 2, 0 and 3, positions 0 and 1 get id 0, and positions 2 to 4 get id 2.
		return getSectionForPosition(position);
	}

	@Override
	public int getPositionForSection(int section) {
		// The section is first clamped into 0 to size-1, so with 3 categories section 7 becomes 2.
		// With no categories the clamp gives -1, the loop never runs and 0 is returned.
		if (section < 0) {
			section = 0;
		}
		if (section >= classList.size()) {
			section = classList.size() - 1;
		}
		int offset = 0;
		// Returns the flat position of the section's first row. With sizes 2, 0 and 3, sections 1
		// and 2 both start at 2, because an empty category starts where the next one does.
		for (int i = 0, j = classList.size(); i < j; i++) {
			if (section == i) {
				return offset;
			}
			offset += classList.get(i).getChildList().size();
		}
		return 0;
	}

	@Override
	public int getSectionForPosition(int position) {
		int offset = 0;
		for (int i = 0, j = classList.size(); i < j; i++) {
			if (position >= offset
					&& position < offset + classList.get(i).getChildList().size()) {
				return i;
			}
			offset += classList.get(i).getChildList().size();
		}
		// -1 means the position lies past the last row or there are no categories.
		return -1;
	}

	@Override
	public String[] getSections() {
		// Names are rebuilt on every call, one per category in list order, so index i matches the
		// section number that getSectionForPosition returns.
		String[] res = new String[classList.size()];
		for (int i = 0, j = classList.size(); i < j; i++) {
			res[i] =classList.get(i).getName();
		}
		return res;
	}
}
