/*
 * Lists roster groups as single-choice check boxes, each showing an online/total member count. The
 * host sets the group list, the roster and the selected index, and each setter refreshes the list.
 * The check state is worked out from selectIndex on every bind rather than stored in the rows.
 */
package com.talbetec.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.talbetec.R;

import java.util.ArrayList;
import java.util.List;

import org.jivesoftware.smack.Roster;
import org.jivesoftware.smack.RosterEntry;
import org.jivesoftware.smack.RosterGroup;

/**
 * 好友分组列表，单选
 */
public class FriendGroupAdapter extends BaseAdapter {
	private LayoutInflater inflater;
	private List<RosterGroup> groupList;
	private Roster roster;
	/**
	 * Starts at 0, so the first group shows as checked until another index is set. An index
	 * outside the list checks no row.
	 */
	private int selectIndex = 0;

	public FriendGroupAdapter(Context context) {
		inflater = LayoutInflater.from(context);
		groupList = new ArrayList<RosterGroup>();
	}

	public void setList(List<RosterGroup> groupList) {
		this.groupList = groupList;
		notifyDataSetChanged();
	}

	public void setRoster(Roster roster) {
		this.roster = roster;
		notifyDataSetChanged();
	}

	public void setSelectIndex(int selectIndex) {
		this.selectIndex = selectIndex;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return groupList.size();
	}

	@Override
	public RosterGroup getItem(int position) {
		return groupList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.friend_group_item, null);
			holder = new ViewHolder();
			holder.groupCheck = (CheckBox) convertView.findViewById(R.id.group_check);
			holder.onlineno = (TextView) convertView.findViewById(R.id.onlineno);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		RosterGroup group = groupList.get(position);
		holder.groupCheck.setText(group.getName());
		// Must be set on every bind, otherwise a row recycled from the selected position would
		// stay checked.
		holder.groupCheck.setChecked(position == selectIndex);
		// 在线人数/总人数
		int online = 0;
		// Counted afresh on each bind by asking the roster for every entry's presence. Without a
		// roster the row reads 0/total, and a group of 5 with 2 available members reads 2/5.
		if (roster != null) {
			for (RosterEntry entry : group.getEntries()) {
				if (roster.getPresence(entry.getUser()).isAvailable()) {
					online++;
				}
			}
		}
		holder.onlineno.setText(online + "/" + group.getEntryCount());
		return convertView;
	}

	static class ViewHolder {
		private CheckBox groupCheck;
		private TextView onlineno;
	}
}
