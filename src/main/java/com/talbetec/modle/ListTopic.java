/*
 * Read-only reply holder; topicList is null when the reply has no list.
 */
package com.talbetec.modle;

import java.util.List;

/**
 * Reply of the topic list acts: one page of topics.
 */
public class ListTopic {

	private List<Topic> topicList;

	public List<Topic> getTopicList() {
		return topicList;
	}
}
