/*
 * Read-only cloud course entry parsed from the reply. commentCount and favorCount arrive as
 * Strings, so they need parsing for arithmetic, and any field the reply omits is null.
 */
package com.talbetec.modle;

/**
 * 云课列表条目（Gson 解析）
 */
public class Yunke {
	private String id;
	private String title;
	private String content;
	private String author;// 作者显示名
	private String portrait;// 作者头像路径
	private String inputTime;// yyyy-MM-dd HH:mm
	private String commentCount;
	private String favorCount;

	public String getId() {
		return id;
	}

	public String getTitle() {
		return title;
	}

	public String getContent() {
		return content;
	}

	public String getAuthor() {
		return author;
	}

	public String getPortrait() {
		return portrait;
	}

	public String getInputTime() {
		return inputTime;
	}

	public String getCommentCount() {
		return commentCount;
	}

	public String getFavorCount() {
		return favorCount;
	}
}
