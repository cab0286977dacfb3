/*
 * Represents one chat message (sender, recipient, content, time, type, layout id and several int
 * flags) and makes it Parcelable so it can travel between Android components. Constructors fill
 * different subsets of the fields, and any field not passed stays null or 0. writeToParcel and
 * CREATOR.createFromParcel must read and write the same fields in the same order, since a Parcel
 * carries no field names.
 */
package com.talbetec.modle;

import android.os.Parcel;
import android.os.Parcelable;

public class MessageEntity implements Parcelable {
	
	/**
	 * FROM_ME and FROM_HE are direction codes and the TYPE_ values are message-type codes. The two
	 * sets overlap, for example FROM_HE and TYPE_TEXT are both 1, so the value alone does not say
	 * which set it belongs to.
	 */
	public final static int FROM_ME=0;//消息来自我
	public final static int FROM_HE=1;//消息来自Ta
	public static final int TYPE_TEXT = 1;
	public static final int TYPE_IMAGE = 2;
	public static final int TYPE_VOICE = 3;
	public static final int TYPE_VIDEO = 5;
	public static final int TYPE_LOCATION = 6;
	private String msgContent;// 消息内容
	private String msgTime;// 发送时间
	private String msgFrom;// 消息来自谁
	private String msgTo;//消息发往
	private int msgLayoutID;// 布局ID
	private int msgType;
	public static final String IMMESSAGE_KEY = "msg.key";
	public static final String KEY_TIME = "immessage.time";
	public static final String MSG_GROUP_KEY = "msg.group.key";
	
	/**
	 * Sets only layout id, content and time; sender, recipient and type are left at null and 0.
	 */
	public MessageEntity(String content, int layoutID,  String imageId,
			String time) {
		msgLayoutID = layoutID;
		msgContent = content;
		msgTime = time;
	}
	public int getMsgLayoutID() {
		return msgLayoutID;
	}

	public void setMsgLayoutID(int layoutID) {
		msgLayoutID = layoutID;
	}
	/**
	 * Used by CREATOR, which then fills every field through setters.
	 */
	public MessageEntity(){
		
	}
	public MessageEntity(String content, String time) {
		msgContent = content;
		msgTime = time;
	}
	
	public MessageEntity(String from,String content,String time)
	{
		this.msgFrom=from;
		this.msgContent=content;
		this.msgTime=time;
	}

	public MessageEntity(String from, String to,
			String content, int layoutID, String imageId,
		 int type,String time) {
		 
		this.msgFrom = from;
		this.msgTo = to;
		this.msgContent = content;
		this.msgLayoutID = layoutID;
		this.msgType = type;
		this.msgTime = time;
	}
	
	/**
	 * None of the constructors sets msgIsSendImg; it is filled only by its setter or when read
	 * back from a Parcel.
	 */
	private int msgIsRead;
	
	private int msgIsReplyLocation;
	private int msgIsSendImg;
	
	/**
	 * Sets every field except msgIsSendImg.
	 */
	public MessageEntity(int msgType,int layoutID,String msgFrom,String msgTo,String msgContent,String msgTime,int isRead,int isReplyLocation){
		this.msgType=msgType;
		this.msgLayoutID=layoutID;
		this.msgFrom=msgFrom;
		this.msgTo=msgTo;
		this.msgContent=msgContent;
		this.msgTime=msgTime;
		this.msgIsRead=isRead;
		this.msgIsReplyLocation=isReplyLocation;
	}
	public int getMsgType() {
		return msgType;
	}
	public void setMsgType(int type) {
		this.msgType = type;
	}
	public String getMsgFrom() {
		return msgFrom;
	}
	public void setMsgFrom(String from) {
		this.msgFrom = from;
	}
	public String getMsgTo() {
		return msgTo;
	}
	public void setMsgTo(String to) {
		this.msgTo = to;
	}
	public String getMsgContent() {
		return msgContent;
	}
	public void setMsgContent(String content) {
		this.msgContent = content;
	}
	public String getMsgTime() {
		return msgTime;
	}
	public void setMsgTime(String time) {
		this.msgTime = time;
	}
	public int getMsgIsRead() {
		return msgIsRead;
	}
	public void setMsgIsRead(int isRead) {
		this.msgIsRead = isRead;
	}
	public int getMsgIsReplyLocation() {
		return msgIsReplyLocation;
	}
	public void setMsgIsReplyLocation(int isReplyLocation) {
		this.msgIsReplyLocation = isReplyLocation;
	}
	public int getMsgIsSendImg() {
		return msgIsSendImg;
	}
	public void setMsgIsSendImg(int isSendImg) {
		this.msgIsSendImg = isSendImg;
	}
	
	@Override
	public int describeContents() {
		// Returns 0 because the parcel holds no file descriptors.
		return 0;
	}
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Write order is layout id, type, from, to, content, time, isRead, isReplyLocation,
		// isSendImg. Adding a field means inserting it at the same position here and in
		// createFromParcel.
		dest.writeInt(this.msgLayoutID);
		dest.writeInt(this.msgType);
		dest.writeString(this.msgFrom);
		dest.writeString(this.msgTo);
		dest.writeString(this.msgContent);
		dest.writeString(this.msgTime);
		dest.writeInt(this.msgIsRead);
		dest.writeInt(this.msgIsReplyLocation);
		dest.writeInt(this.msgIsSendImg);
		
	}
	public static final Parcelable.Creator<MessageEntity> CREATOR=  
        new Parcelable.Creator<MessageEntity>() {  
  
            @Override  
            public MessageEntity createFromParcel(Parcel source) {  
                // Each read must mirror the matching write in writeToParcel; a swapped pair of
                // ints would load silently into the wrong fields.
                MessageEntity message=new MessageEntity();  
                message.setMsgLayoutID(source.readInt());
                message.setMsgType(source.readInt());
                message.setMsgFrom(source.readString());
                message.setMsgTo(source.readString());
                message.setMsgContent(source.readString());
                message.setMsgTime(source.readString());
                message.setMsgIsRead(source.readInt());
                message.setMsgIsReplyLocation(source.readInt());
                message.setMsgIsSendImg(source.readInt());
                return message;  
            }  
  
            @Override  
            public MessageEntity[] newArray(int size) {  
                return new MessageEntity[size];  
            }  
        };  

}
