/*
 * Lists chat rooms from HostedRoom objects, one row per room with a title and the full room jid.
 * setList swaps in the caller's list by reference and refreshes, and views are cached in a tagged
 * ViewHolder.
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

import org.jivesoftware.smack.util.StringUtils;
import org.jivesoftware.smackx.muc.HostedRoom;

/**
 * 群聊房间列表
 */
public class GroupAdapter extends BaseAdapter {
	private LayoutInflater inflater;
	private List<HostedRoom> roomList;

	public GroupAdapter(Context context) {
		inflater = LayoutInflater.from(context);
		roomList = new ArrayList<HostedRoom>();
	}

	public void setList(List<HostedRoom> roomList) {
		this.roomList = roomList;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return roomList.size();
	}

	@Override
	public HostedRoom getItem(int position) {
		return roomList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.group_item, null);
			holder = new ViewHolder();
			holder.roomName = (TextView) convertView.findViewById(R.id.room_name);
			holder.roomId = (TextView) convertView.findViewById(R.id.room_id);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		HostedRoom room = roomList.get(position);
		// 房间没有名称时显示房间号
		if (room.getName() != null && room.getName().length() > 0) {
			holder.roomName.setText(room.getName());
		} else {
			// parseName keeps the part before '@', so a nameless room with jid room1@conference
			// shows as room1, while the second line keeps the full jid.
			holder.roomName.setText(StringUtils.parseName(room.getJid()));
		}
		holder.roomId.setText(room.getJid());
		return convertView;
	}

	/**
	 * Kept as the row's tag, so recycled rows reuse their two TextViews.
	 */
	static class ViewHolder {
		private TextView roomName;
		private TextView roomId;
	}
}
