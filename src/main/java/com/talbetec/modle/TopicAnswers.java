/*
 * Holds one answer or reply as parsed from the reply; only agreeCount has a setter.
 */
package com.talbetec.modle;

/**
 * One answer (comment) of a topic, or one reply of an answer.
 */
public class TopicAnswers {

	private String id;
	private String answerName;
	private String content;
	private String updateTime;
	private int agreeCount;

	public String getId() {
		return id;
	}

	public String getAnswerName() {
		return answerName;
	}

	public String getContent() {
		return content;
	}

	public String getUpdateTime() {
		return updateTime;
	}

	public int getAgreeCount() {
		return agreeCount;
	}

	/**
	 * The only setter, so the shown count can be changed locally without reloading, for example
	 * from 4 to 5 after an agree.
	 */
	public void setAgreeCount(int agreeCount) {
		this.agreeCount = agreeCount;
	}
}
