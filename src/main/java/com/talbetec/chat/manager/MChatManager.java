/*
 * Builds MessageEntity objects for chat messages, stamping the current time and choosing a
 * list-row layout from the message type and direction. It also holds a static message pool and a
 * JID-to-thread map shared by every caller, while getMessages returns a new empty list on each
 * call.
 */
package com.talbetec.chat.manager;

import android.content.Context;

import com.talbetec.R;
import com.talbetec.modle.MessageEntity;
import com.talbetec.tool.DateUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MChatManager {

	protected static final int FROM_ME = 0;
	protected static final int FROM_HE = 1;
	/**
	 * 消息池
	 */
	public static List<MessageEntity> message_pool = new ArrayList<MessageEntity>();
	/**
	 * 会话连接映射
	 * key-sessionID,用JID表示,value-threadID
	 */
	public static Map<String, String> chatThreads = new HashMap<String, String>();
	
	private static String TAG=MChatManager.class.getSimpleName();
	
	/**
	 * 获取聊天记录，当前总是返回空列表
	 * @param subJid 
	 */
	public static List<MessageEntity> getMessages(String subJid) {
		return new ArrayList<MessageEntity>();
	}

	public static MessageEntity saveDetail(Context context,String fromID,String toID,String msg,int type,int from) {
		// The timestamp comes from DateUtil at build time.
		MessageEntity detail = new MessageEntity(msg,DateUtil.getCurrentTiem());	
		detail.setMsgType(type);
		
		// Both branches store fromID and toID unchanged, so direction affects only the layout.
		if (from == FROM_ME) {
			detail.setMsgFrom(fromID);
			detail.setMsgTo(toID);
		}else{
			detail.setMsgFrom(fromID);
			detail.setMsgTo(toID);
		}
		
		// 根据消息类型和发送方选择对应的布局
		switch (type) {
		case MessageEntity.TYPE_TEXT:
			if (from == FROM_ME) {
				detail.setMsgLayoutID(R.layout.list_say_me_item);
			} else {
				detail.setMsgLayoutID(R.layout.list_say_he_item);
			}
			break;
		case MessageEntity.TYPE_VOICE:
			if (from == FROM_ME) {
				detail.setMsgLayoutID(R.layout.list_say_me_voice);
			} else {
				detail.setMsgLayoutID(R.layout.list_say_he_voice);
			}
			break;
		case MessageEntity.TYPE_IMAGE:
			if (from == FROM_ME) {
				detail.setMsgLayoutID(R.layout.list_say_me_image);
			} else {
				detail.setMsgLayoutID(R.layout.list_say_he_image);
			}
			break;
		case MessageEntity.TYPE_LOCATION:
			if (from == FROM_ME) {
				detail.setMsgLayoutID(R.layout.list_say_me_location);
			} else {
				detail.setMsgLayoutID(R.layout.list_say_he_location);
			}
			break;
			// Other types get no layout ID set here.
			default:
				break;
		}
		return detail;
	}
	
}
