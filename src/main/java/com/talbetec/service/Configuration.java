/*
 * Shared constants for the messaging services: preference and intent keys, the notification id,
 * and the XMPP server settings.
 */
package com.talbetec.service;

public class Configuration {

	public final static String SAVE_USER = "saveUser";

	public static final String MSGKEY = "message";

	public static final String ACTION = "com.way.message";

	public static final int NOTIFY_ID = 2321;

	/**
	 * These are not final, so the server settings can be reassigned at runtime.
	 */
	public static String SERVER_ADDRESS = "203.0.113.10";
	public static String SERVER_ADDRESS_LOCAL = "192.168.1.107";
	public static String SERVER_ADDRESS_EXTERNAL = "203.0.113.20";
	public static int SERVER_PORT = 5222;
	public static String SERVER_NAME = "YunJiaXiao";

}
