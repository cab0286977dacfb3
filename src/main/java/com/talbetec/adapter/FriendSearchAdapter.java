/*
 * Shows roster entries found by a search, one row per entry with its display name and jid from
 * friend_search_item. Views are cached in a ViewHolder kept as the row's tag.
 */
package com.talbetec.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.talbetec.R;

import java.util.ArrayList;
import java.util.List;

import org.jivesoftware.smack.RosterEntry;

/**
 * 好友搜索结果列表
 */
public class FriendSearchAdapter extends BaseAdapter {
	private LayoutInflater inflater;
	private List<RosterEntry> resultData;

	public FriendSearchAdapter(Context context) {
		inflater = LayoutInflater.from(context);
		resultData = new ArrayList<RosterEntry>();
	}

	/**
	 * 保存结果的副本并刷新列表
	 */
	public void setResultData(List<RosterEntry> resultData) {
		// Later changes to the caller's list do not reach the adapter until this runs again. A
		// null argument throws from the ArrayList constructor.
		this.resultData = new ArrayList<RosterEntry>(resultData);
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return resultData.size();
	}

	@Override
	public RosterEntry getItem(int position) {
		return resultData.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.friend_search_item, null);
			holder = new ViewHolder();
			holder.name = (TextView) convertView.findViewById(R.id.user_name);
			holder.jid = (TextView) convertView.findViewById(R.id.user_id);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		RosterEntry entry = resultData.get(position);
		// 没有备注名时显示jid
		if (entry.getName() != null && entry.getName().length() > 0) {
			holder.name.setText(entry.getName());
		} else {
			holder.name.setText(entry.getUser());
		}
		holder.jid.setText(entry.getUser());
		return convertView;
	}

	static class ViewHolder {
		private TextView name;
		private TextView jid;
	}
}
