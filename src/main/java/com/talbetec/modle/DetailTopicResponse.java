/*
 * A success flag plus the topic, which stay false and null until filled.
 */
package com.talbetec.modle;

/**
 * Reply of act 200.
 */
public class DetailTopicResponse {

	private boolean success;
	private DetailTopicEntity topic;

	public boolean isSuccess() {
		return success;
	}

	public DetailTopicEntity getTopic() {
		return topic;
	}
}
