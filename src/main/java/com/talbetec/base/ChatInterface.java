package com.talbetec.base;

/**
 * 
 * @Description: 聊天内容初始化相关的接口
 *
 */
public interface ChatInterface {
	/**
	 * 初始化消息列表
	 */
	void initMessageList();
	
	/**
	 * 发送文件接口
	 * @param filePath 文件路径
	 */
	void sendFile(String filePath);
	
	/**
	 * 发送消息接口
	 * @param msg 消息内容
	 */
	void sendMessage(String msg);
}
