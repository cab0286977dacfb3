/*
 * Read-only topic detail, in which the counts and the input time are kept as strings exactly as
 * received.
 */
package com.talbetec.modle;

import java.util.List;

/**
 * A topic with its answers and labels (act 200). isFavor is "1" when the user keeps it as a favourite.
 */
public class DetailTopicEntity {

	private String name;
	private String title;
	private String content;
	private String inputTime;
	private String favorCount;
	private String answerCount;
	private String isFavor;
	/**
	 * Neither list has an initializer, so answerList and labelList stay null when not filled and
	 * need a check before iterating.
	 */
	private List<TopicAnswers> answerList;
	private List<Label> labelList;

	public String getName() {
		return name;
	}

	public String getTitle() {
		return title;
	}

	public String getContent() {
		return content;
	}

	public String getInputTime() {
		return inputTime;
	}

	public String getFavorCount() {
		return favorCount;
	}

	public String getAnswerCount() {
		return answerCount;
	}

	public String getIsFavor() {
		return isFavor;
	}

	public List<TopicAnswers> getAnswerList() {
		return answerList;
	}

	public List<Label> getLabelList() {
		return labelList;
	}
}
