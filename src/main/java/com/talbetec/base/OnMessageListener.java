/*
 * Callback that receives a Smack packet Message for processing.
 */
package com.talbetec.base;

import org.jivesoftware.smack.packet.Message;

public interface OnMessageListener {
	public void processMessage(Message message);
}
