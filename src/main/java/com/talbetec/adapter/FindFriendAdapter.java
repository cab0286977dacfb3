/*
 * Binds found users into rows of name, jid and email from find_friend_item. The three TextViews
 * are cached in a ViewHolder kept as the row's tag, so recycled rows skip findViewById.
 */
package com.talbetec.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.talbetec.R;
import com.talbetec.modle.UserEntity;

import java.util.ArrayList;
import java.util.List;

/**
 * 查找好友结果列表
 */
public class FindFriendAdapter extends BaseAdapter {
	private LayoutInflater inflater;
	private List<UserEntity> resultData;

	public FindFriendAdapter(Context context) {
		inflater = LayoutInflater.from(context);
		resultData = new ArrayList<UserEntity>();
	}

	/**
	 * Keeps the caller's list itself and does not notify. The caller must call
	 * notifyDataSetChanged after setting results, and later changes to that list show up on the
	 * next redraw.
	 */
	public void setResultData(List<UserEntity> resultData) {
		this.resultData = resultData;
	}

	@Override
	public int getCount() {
		return resultData.size();
	}

	@Override
	public UserEntity getItem(int position) {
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
			convertView = inflater.inflate(R.layout.find_friend_item, null);
			holder = new ViewHolder();
			holder.name = (TextView) convertView.findViewById(R.id.user_name);
			holder.jid = (TextView) convertView.findViewById(R.id.user_id);
			holder.email = (TextView) convertView.findViewById(R.id.user_email);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		UserEntity user = resultData.get(position);
		// 没有昵称时显示用户名
		if (user.getName() != null && user.getName().length() > 0) {
			holder.name.setText(user.getName());
		} else {
			holder.name.setText(user.getUserName());
		}
		holder.jid.setText(user.getJid());
		holder.email.setText(user.getEmail());
		return convertView;
	}

	/**
	 * Static, so it holds no reference to the adapter.
	 */
	static class ViewHolder {
		private TextView name;
		private TextView jid;
		private TextView email;
	}
}
