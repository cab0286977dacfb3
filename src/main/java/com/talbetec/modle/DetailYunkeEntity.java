/*
 * Read-only detail of one yunke, with author name and portrait, a comment count kept as text, and
 * a nested comment type for its comment list.
 */
package com.talbetec.modle;

import java.util.List;

/**
 * 云课详情及一页点评
 */
public class DetailYunkeEntity {
	private String title;
	private String content;
	private String inputTime;
	private String name;// 作者显示名
	private String portrait;
	private String commentCount;
	/**
	 * This favourite flag is a boolean that defaults to false, not the "1"/"0" string used by
	 * DetailTopicEntity.
	 */
	private boolean isFavor;// 当前用户是否已收藏
	/**
	 * Null until filled, because no empty list is created.
	 */
	private List<YunkeComment> comments;

	public String getTitle() {
		return title;
	}

	public String getContent() {
		return content;
	}

	public String getInputTime() {
		return inputTime;
	}

	public String getName() {
		return name;
	}

	public String getPortrait() {
		return portrait;
	}

	public String getCommentCount() {
		return commentCount;
	}

	public boolean getIsFavor() {
		return isFavor;
	}

	public List<YunkeComment> getComments() {
		return comments;
	}

	/**
	 * 云课点评
	 */
	public static class YunkeComment {
		private String author;
		private String inputTime;
		private String content;
		private String portrait;

		public String getAuthor() {
			return author;
		}

		public String getInputTime() {
			return inputTime;
		}

		public String getContent() {
			return content;
		}

		public String getPortrait() {
			return portrait;
		}
	}
}
