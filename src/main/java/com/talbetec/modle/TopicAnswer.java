/*
 * Read-only row pairing a topic, by id and title, with the user's answer to it; the answer's date
 * and time arrive as two separate Strings.
 */
package com.talbetec.modle;

/**
 * A topic the user has answered, with the answer (act 214). id is the topic's id.
 */
public class TopicAnswer {

	private String id;
	private String title;
	private String answerContent;
	private String answerDate;
	private String answerTime;

	public String getId() {
		return id;
	}

	public String getTitle() {
		return title;
	}

	public String getAnswerContent() {
		return answerContent;
	}

	public String getAnswerDate() {
		return answerDate;
	}

	public String getAnswerTime() {
		return answerTime;
	}
}
