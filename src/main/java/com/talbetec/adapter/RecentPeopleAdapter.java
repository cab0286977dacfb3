/*
 * Backs the recent-contacts list, where each row is a RecentContact whose stored view type picks
 * the layout. Contact and group rows share one layout with avatar, name, smiley-parsed last
 * message, time and unread count. Friend-request rows use a validation-message layout. Rows are
 * only appended, through addContactList or addMessage, and each append refreshes the list. Tapping
 * an avatar or balloon on a contact or group row goes through ClickListener to profile, chat or
 * room screens, and tapping a request row opens the request list.
 */
package com.talbetec.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.talbetec.R;
import com.talbetec.modle.RecentContact;
import com.talbetec.tool.SmileyParser;
import com.talbetec.ui.AuthMsgList;
import com.talbetec.ui.FriendInfo;
import com.talbetec.ui.MultiRoomActivity;
import com.talbetec.ui.SingleChatActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * 最近联系人列表数据
 */
public class RecentPeopleAdapter extends BaseAdapter {
	
	private Context mContext;
	
	protected LayoutInflater inflater;
	protected List<RecentContact> contactList;
	/**
	 * Shared smiley parser, taken in the constructor right after SmileyParser.init. It turns
	 * message text into spanned text with smiley images.
	 */
	private  SmileyParser parser;
	
	/**
	 * These values are compared with RecentContact.getViewType() both when binding rows and when
	 * handling clicks.
	 */
	public final static int TYPE_CONTACT = 0x1;     //联系人
	public static final int TYPE_GROUP = 0x2;     //群组
	public final static int TYPE_MESSAGE = 0x3;    //验证消息
	public final static int TYPE_RECOMMEND = 0x4;    //推荐列表 
	
	/**
	 * Number of row types reported to the list, which keeps recycled views apart by type.
	 */
	private static int VIEW_TYPE_COUNT = 4;
	
	
	
	/**
	 * 列表项
	 */
	public class ViewHolderContact {
		/**
		 * Each view is looked up once when the row is inflated and reused from the tag when the
		 * row is recycled.
		 */
		private ImageView userAvatar;
		private ImageView listItem;
		private TextView userName;
		private TextView msgContent;
		private TextView msgTime;
		private TextView count;
	}

	/**
	 * 好友请求验证消息
	 */
	public class ViewHolderMessage {
		/**
		 * A request row has no avatar, name or unread count, so this holder keeps only three
		 * views.
		 */
		private ImageView listItem;
		private TextView msgContent;
		private TextView msgTime;
	}
	
	public RecentPeopleAdapter(Context context) {
		this.mContext = context;
		inflater = LayoutInflater.from(context);
		contactList = new ArrayList<RecentContact>();
		// init runs with this context before the shared instance is read.
		SmileyParser.init(mContext);
		parser = SmileyParser.getInstance();
	}

	public List<RecentContact> getContactList() {
		return contactList;
	}
	
	/**
	 * Appends rather than replaces. A null list is ignored and causes no redraw. The items are
	 * added to the adapter's own list, so later changes to the argument list itself do not show.
	 */
	public void addContactList(List<RecentContact> contactList) {
		if(contactList!=null) {
			this.contactList.addAll(contactList);
			notifyDataSetChanged();
		}
	}
	
	/**
	 * 向当前的列表中添加一条消息
	 * 适用于当前会话的列表，有新消息来的时候
	 * @param msg
	 */
	public void addMessage(RecentContact msg) {
		if(msg!=null){
			contactList.add(msg);
		    notifyDataSetChanged();
		}
	}

	@Override
	public int getCount() {
		return contactList.size();
	}

	@Override
	public RecentContact getItem(int position) {
		return contactList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	
	@Override
	public int getViewTypeCount() {
		return VIEW_TYPE_COUNT;
	}               
	 
	@Override
	public int getItemViewType(int position) {
		// The stored type is returned as is. getView only builds rows for TYPE_CONTACT, TYPE_GROUP
		// and TYPE_MESSAGE.
		return contactList.get(position).getViewType();
	}         
	
	
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolderContact holderContact = null;
		ViewHolderMessage holderMeaasge = null;

		// The row type picks the layout to inflate on first use and, on reuse, which holder class
		// the view's tag is read as.
		int type = getItemViewType(position);
		
		if (convertView == null) {
			switch(type){
			case TYPE_CONTACT:  // 联系人信息和群组信息
			case TYPE_GROUP:
				convertView = inflater.inflate(R.layout.recent_list_item, null);
				holderContact = new ViewHolderContact();
				holderContact.userAvatar = (ImageView) convertView.findViewById(R.id.user_avatar);
				holderContact.listItem = (ImageView) convertView.findViewById(R.id.list_balloon);
				holderContact.userName = (TextView) convertView.findViewById(R.id.user_name);
				holderContact.msgContent = (TextView) convertView.findViewById(R.id.mesageContent);
				holderContact.msgTime = (TextView) convertView.findViewById(R.id.message_time);
				holderContact.count = (TextView) convertView.findViewById(R.id.message_count);
				convertView.setTag(holderContact);
				break;
		
			case TYPE_MESSAGE:      //系统信息
				convertView = inflater.inflate(R.layout.list_validation_msg_item, null);
				holderMeaasge = new ViewHolderMessage();
				holderMeaasge.listItem = (ImageView) convertView.findViewById(R.id.list_balloon);
				holderMeaasge.msgContent = (TextView) convertView.findViewById(R.id.mesageContent);
				holderMeaasge.msgTime = (TextView) convertView.findViewById(R.id.message_time);
				convertView.setTag(holderMeaasge);
				break;
			}
		} else {
			switch(type){
			case TYPE_CONTACT:   // 联系人信息和群组信息
			case TYPE_GROUP:
				holderContact = (ViewHolderContact) convertView.getTag();
				break;
			case TYPE_MESSAGE:      //系统信息
				holderMeaasge = (ViewHolderMessage) convertView.getTag();
				break;
			}
		}
		
		switch(type){  
		case TYPE_CONTACT:
		case TYPE_GROUP: {
			RecentContact entity = contactList.get(position);
			if(entity!=null){
				holderContact.userName.setText(contactList.get(position).getUserName());
				// A null message becomes an empty string before smiley parsing, so the text view
				// never gets null.
				String message = (contactList.get(position).getMsgContent() == null)?"":
					contactList.get(position).getMsgContent();
				CharSequence value = parser.addSmileySpans(message);
				holderContact.msgContent.setText(value);
				holderContact.msgTime.setText(contactList.get(position).getMsgTime());
				// Appending an empty string turns the unread count into a string before it is
				// shown.
				holderContact.count.setText(contactList.get(position).getUnReadCount()+"");
			}
			// The avatar is always the stu_man drawable, whatever the contact.
			holderContact.userAvatar.setImageResource(R.drawable.stu_man);
			// 点击头像跳转到好友信息的activity
			holderContact.userAvatar.setOnClickListener(new ClickListener(position));
			// 点击对话或群发项,跳转联系人或群组聊天室
			holderContact.listItem.setOnClickListener(new ClickListener(position));
			break;
		}
		case TYPE_MESSAGE: {      //系统信息
			RecentContact msg = contactList.get(position);
			if(msg!=null){
				// The request text is the stored message content followed by the
				// request_friend_tome string. By string concatenation, a null content would appear
				// as the word null.
				String message = msg.getMsgContent()+mContext.getString(R.string.request_friend_tome);
				holderMeaasge.msgContent.setText(message);
			    holderMeaasge.msgTime.setText(contactList.get(position).getMsgTime());
			}
			// Every request row shares the one messageItemListener, because all of them open the
			// same screen.
			holderMeaasge.listItem.setOnClickListener(messageItemListener);
			break;
		}
		}
		
		return convertView;
	}
	
	/**
	 * 监听联系人点击跳转好友信息和聊天室
	 */
	class ClickListener implements View.OnClickListener{
		/**
		 * The position is captured when the row is bound, and contactList is read at that position
		 * only at click time.
		 */
		int position;
		public ClickListener(int position) {
			this.position=position;
		}

		@Override
		public void onClick(View v) {
			// One listener class serves both views. The avatar opens FriendInfo with the userId,
			// and the balloon opens SingleChatActivity with the userId and userName (a group row
			// opens its room).
			switch(v.getId()){
			case R.id.user_avatar:
				Intent intent = new Intent(mContext,FriendInfo.class);
				intent.putExtra("userId", contactList.get(position).getUserId());
				mContext.startActivity(intent);
				break;
			case R.id.list_balloon:
				// Group rows leave the switch here, with the row's userId sent as roomId and its
				// userName as roomName. The single-chat code below runs only for non-group rows.
				if (contactList.get(position).getViewType() == TYPE_GROUP) {
					Intent room = new Intent(mContext, MultiRoomActivity.class);
					room.putExtra("roomId", contactList.get(position).getUserId());
					room.putExtra("roomName", contactList.get(position).getUserName());
					mContext.startActivity(room);
					break;
				}
				Intent chat = new Intent(mContext,SingleChatActivity.class);
				chat.putExtra("userId", contactList.get(position).getUserId());
				chat.putExtra("userName",  contactList.get(position).getUserName());
				mContext.startActivity(chat);
				break;
				
			}
		}
		
	}
	
	/**
	 * 点击验证消息的item项
	 */
	View.OnClickListener messageItemListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Opens the request list without passing which request was tapped.
			Intent intent = new Intent(mContext,AuthMsgList.class);
			mContext.startActivity(intent);
		}
	};

}
