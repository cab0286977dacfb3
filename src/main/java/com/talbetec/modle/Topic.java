/*
 * Read-only row of a topic list as parsed from the reply. Every field, the counts included, is a
 * String, so a missing one is null and numeric use needs parsing; date and time arrive as two
 * separate fields.
 */
package com.talbetec.modle;

/**
 * One topic row of the topic lists (acts 210, 211, 215).
 */
public class Topic {

	private String id;
	private String title;
	private String content;
	private String answerCount;
	private String favorCount;
	private String authorName;
	private String time;
	private String date;
	private String portrait;

	public String getId() {
		return id;
	}

	public String getTitle() {
		return title;
	}

	public String getContent() {
		return content;
	}

	public String getAnswerCount() {
		return answerCount;
	}

	public String getFavorCount() {
		return favorCount;
	}

	public String getAuthorName() {
		return authorName;
	}

	public String getTime() {
		return time;
	}

	public String getDate() {
		return date;
	}

	public String getPortrait() {
		return portrait;
	}
}
