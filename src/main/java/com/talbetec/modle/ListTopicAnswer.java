/*
 * Read-only reply holder; answerList is null when the reply carries no answers.
 */
package com.talbetec.modle;

import java.util.List;

/**
 * Reply of act 214: one page of the user's answers.
 */
public class ListTopicAnswer {

	private List<TopicAnswer> answerList;

	public List<TopicAnswer> getAnswerList() {
		return answerList;
	}
}
