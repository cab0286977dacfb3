package com.talbetec.modle;

/**
 * ReceiveInfoListener 收到的消息
 */
public class MessageInfo {
}
