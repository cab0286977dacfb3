/*
 * Plain mutable holder for one recent session row, built and updated by other code through its
 * setters. It checks nothing, so any agreement between fields such as msgIsRead and unReadCount
 * rests with the callers.
 */
package com.talbetec.modle;

/**
 * A row of the recent sessions list (table RecentContact in talbetec.db). viewType 1 is a chat
 * contact, 3 a friend request.
 */
public class RecentContact {
	private String userId;
	private String userName;
	private String mesageReply;
	private String msgContent;
	private String msgTime;
	/**
	 * Defaults to 0 until set; the shown code gives no meaning to its values.
	 */
	private int msgType;
	/**
	 * msgIsRead, msgIsReply and friend are independent flags, all false until set; unReadCount is
	 * a separate int and is not derived from them.
	 */
	private boolean msgIsRead;
	private boolean msgIsReply;
	private boolean friend;
	/**
	 * Defaults to 0 until set, which is neither of the two kinds the class comment describes, so
	 * callers must always set it.
	 */
	private int viewType;
	private int unReadCount;

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getMesageReply() {
		return mesageReply;
	}

	public void setMesageReply(String mesageReply) {
		this.mesageReply = mesageReply;
	}

	public String getMsgContent() {
		return msgContent;
	}

	public void setMsgContent(String msgContent) {
		this.msgContent = msgContent;
	}

	public String getMsgTime() {
		return msgTime;
	}

	public void setMsgTime(String msgTime) {
		this.msgTime = msgTime;
	}

	public int getMsgType() {
		return msgType;
	}

	public void setMsgType(int msgType) {
		this.msgType = msgType;
	}

	public boolean isMsgIsRead() {
		return msgIsRead;
	}

	public void setMsgIsRead(boolean msgIsRead) {
		this.msgIsRead = msgIsRead;
	}

	public boolean isMsgIsReply() {
		return msgIsReply;
	}

	public void setMsgIsReply(boolean msgIsReply) {
		this.msgIsReply = msgIsReply;
	}

	public boolean isFriend() {
		return friend;
	}

	public void setFriend(boolean friend) {
		this.friend = friend;
	}

	public int getViewType() {
		return viewType;
	}

	public void setViewType(int viewType) {
		this.viewType = viewType;
	}

	public int getUnReadCount() {
		return unReadCount;
	}

	public void setUnReadCount(int unReadCount) {
		this.unReadCount = unReadCount;
	}
}
