/*
 * Read-only chat row holding a time, an avatar resource id, a sender name, the content and an
 * image flag. It has getters only, with no setters or constructor.
 */
package com.talbetec.modle;

/**
 * One row of GroupChatAdapter. When isImage is true the content is an image file path.
 */
public class ChatEntity {
	private boolean comeMsg;
	private String chatTime;
	private int userImage;
	private String userName;
	private String content;
	private boolean image;

	public boolean isComeMsg() {
		return comeMsg;
	}

	public String getChatTime() {
		return chatTime;
	}

	public int getUserImage() {
		return userImage;
	}

	public String getUserName() {
		return userName;
	}

	public String getContent() {
		return content;
	}

	public boolean isImage() {
		return image;
	}
}
