/*
 * Callback receiving a MessageInfo and returning a boolean result.
 */
package com.talbetec.base;

import com.talbetec.modle.MessageInfo;

public interface ReceiveInfoListener {
	boolean receive(MessageInfo msg);
}
