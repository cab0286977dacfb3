/*
 * Feeds a list view of chat messages, choosing an incoming or outgoing row layout for each
 * message. Messages live in a list owned by the adapter: setChatList refills it and addMessage
 * appends to it, and both then request a redraw. getView fills in the sender's name, the time and
 * the avatar. It then shows either text converted by ParseMsgUtil or, for image messages, a bitmap
 * decoded by readBitmap from the file path held in the content. Tapping the avatar starts the
 * FriendInfo screen.
 */
package com.talbetec.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.talbetec.R;
import com.talbetec.modle.ChatEntity;
import com.talbetec.tool.ParseMsgUtil;
import com.talbetec.ui.FriendInfo;

import java.util.ArrayList;
import java.util.List;

public class GroupChatAdapter extends BaseAdapter {

	private Context mContext = null;
	private List<ChatEntity> chatList = null;
	private LayoutInflater inflater = null;
	/**
	 * Row type codes returned by getItemViewType; they must stay within 0 to getViewTypeCount()
	 * minus one, so only 0 and 1 are valid.
	 */
	private int COME_MSG = 0;
	private int TO_MSG = 1;

	public GroupChatAdapter(Context context) {
		this.mContext = context;
		chatList = new ArrayList<ChatEntity>();
		this.inflater = LayoutInflater.from(mContext);
	}

	public List<ChatEntity> getChatList() {
		return chatList;
	}

	/**
	 * Copies the given messages into the adapter's own list rather than keeping the caller's list;
	 * a null argument leaves the current messages as they are but still requests a redraw.
	 */
	public void setChatList(List<ChatEntity> chatList) {
		if (chatList != null) {
			this.chatList.clear();
			this.chatList.addAll(chatList);
		}
		notifyDataSetChanged();
	}

	public void addMessage(ChatEntity msg) {
		if (msg != null) {
			this.chatList.add(msg);
		}
		notifyDataSetChanged();
	}

	public int getCount() {
		return this.chatList.size();
	}

	public Object getItem(int position) {
		return this.chatList.get(position);
	}

	public long getItemId(int position) {
		return position;
	}
	
	@Override
	public int getItemViewType(int position) {
		ChatEntity entity = chatList.get(position);
		if(entity.isComeMsg()){
			return COME_MSG;
		}
		return TO_MSG;
	}

	@Override
	public int getViewTypeCount() {
		return 2;
	}
    
	/**
	 * A new row is inflated on every call, replacing any recycled convertView, so each row always
	 * gets the layout that matches its message direction.
	 */
	public View getView(int position, View convertView, ViewGroup parent) {
		Log.v("TAG", "getView ---------position=" + position);
		if (position <= chatList.size()) {
			if (chatList.get(position) != null) {
				if (chatList.get(position).isComeMsg()) {
					convertView = inflater.inflate(R.layout.chat_from_item, null);
				} else {
					convertView = inflater.inflate(R.layout.chat_to_item, null);
				}
				TextView timeTextView = (TextView) convertView.findViewById(R.id.tv_time);
				TextView contentTextView = (TextView) convertView.findViewById(R.id.tv_content);
				TextView userName = (TextView) convertView.findViewById(R.id.user_name);
				ImageView userImageView = (ImageView) convertView.findViewById(R.id.iv_user_image);
				timeTextView.setText(chatList.get(position).getChatTime());
				userImageView.setImageResource(chatList.get(position).getUserImage());
				userName.setText(chatList.get(position).getUserName());
				String str = chatList.get(position).getContent();
				if(!chatList.get(position).isImage()){
				   contentTextView.setText(ParseMsgUtil.convetToHtml(str,mContext));
				}else{
					// For image messages the content string is a file path; the decoded picture
					// becomes the bubble's background and the text is blanked.
					Bitmap bm = readBitmap(mContext,str);
					BitmapDrawable drawable = new BitmapDrawable(bm);
					contentTextView.setBackgroundDrawable(drawable);
					contentTextView.setText("");
				}
		        userImageView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// The intent carries no extras, so FriendInfo opens without any data about
						// the sender.
						Intent info = new Intent(mContext,FriendInfo.class);
						mContext.startActivity(info);
					}
				});
			}
		}
		return convertView;
	}
	
	/**
	 * With inSampleSize 4 the bitmap comes back at a quarter of the width and height, so a
	 * 1600x1200 photo is decoded as 400x300, and RGB_565 stores it at 2 bytes per pixel.
	 * BitmapFactory.decodeFile returns null when the file can't be decoded.
	 */
	public Bitmap readBitmap(Context context, String path) {
		BitmapFactory.Options opt = new BitmapFactory.Options();
		opt.inPreferredConfig = Bitmap.Config.RGB_565;
		opt.inInputShareable = true;
		opt.inPurgeable = true;
		opt.inJustDecodeBounds = false;
		opt.inSampleSize = 4;
		return BitmapFactory.decodeFile(path, opt);
	}
	
	class ChatHolder {
		private TextView timeTextView;
		private TextView contentTextView;
		private ImageView userImageView;
	}
}
