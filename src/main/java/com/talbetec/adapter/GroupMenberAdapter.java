/*
 * Lists room members by nickname and opens a one-to-one chat when one is tapped, with the adapter
 * itself acting as the item click listener. Rows are inflated once and reused, but the name view
 * is looked up on every bind because no holder is kept.
 */
package com.talbetec.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.talbetec.R;
import com.talbetec.ui.SingleChatActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * 群成员列表，点击成员打开单聊
 */
public class GroupMenberAdapter extends BaseAdapter implements
		AdapterView.OnItemClickListener {
	private Context mContext;
	private LayoutInflater inflater;
	// 成员昵称，即成员jid的用户名部分
	private List<String> menberList;

	public GroupMenberAdapter(Context context) {
		mContext = context;
		inflater = LayoutInflater.from(context);
		menberList = new ArrayList<String>();
	}

	/**
	 * Keeps the caller's list by reference, and the click handler reads the same list, so taps and
	 * rows stay in step.
	 */
	public void setList(List<String> menberList) {
		this.menberList = menberList;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return menberList.size();
	}

	@Override
	public String getItem(int position) {
		return menberList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.group_member_item, null);
		}
		TextView name = (TextView) convertView.findViewById(R.id.user_name);
		name.setText(menberList.get(position));
		return convertView;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Intent chat = new Intent(mContext, SingleChatActivity.class);
		// The same member string goes into both extras, so SingleChatActivity receives the
		// nickname as userId as well as userName.
		chat.putExtra("userId", menberList.get(position));
		chat.putExtra("userName", menberList.get(position));
		mContext.startActivity(chat);
	}
}
