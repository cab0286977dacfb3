/*
 * Keeps one process-wide XMPP connection under the class lock: getConnection reuses it while it is
 * connected and otherwise replaces it, logging in again with the saved credentials when the user
 * had logged in. Callers get null when the server cannot be reached and must check for it.
 */
package com.talbetec.service;

import android.content.Context;
import android.util.Log;

import com.talbetec.tool.Config;
import com.talbetec.tool.LogUtils;
import com.talbetec.tool.SharePreferenceUtil;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;

/**
 * 全局共享的 XMPP 连接，登录过的帐号自动登录
 */
public class BaseXmpp {
	private static final String TAG = LogUtils.makeLogTag(BaseXmpp.class);
	/**
	 * Guarded by the class lock that both getConnection and closeConnection hold.
	 */
	private static XMPPConnection connection = null;

	/**
	 * 返回已连接的连接，没有则新建；连不上返回 null
	 */
	public static synchronized XMPPConnection getConnection(Context context) {
		if (connection != null && connection.isConnected()) {
			return connection;
		}
		// A stale or dropped connection is disconnected and cleared before a new one is made.
		closeConnection();
		connection = connect();
		if (connection == null) {
			return null;
		}
		// 自动登录
		SharePreferenceUtil share = new SharePreferenceUtil(context, Config.SHARE_FILE);
		// Without saved credentials, the connection is returned connected but not logged in.
		if (share.getLogined() && share.getId() != null && share.getPasswd() != null) {
			try {
				connection.login(share.getId(), share.getPasswd());
			} catch (XMPPException e) {
				Log.v(TAG, "auto login XMPPException " + e.getMessage());
				// 登录失败后的连接不能再登录，换一个新连接
				closeConnection();
				// The returned connection is then not logged in, or is null if the reconnect fails
				// too.
				connection = connect();
			}
		}
		return connection;
	}

	private static XMPPConnection connect() {
		ConnectionConfiguration config = new ConnectionConfiguration(
				Configuration.SERVER_ADDRESS, Configuration.SERVER_PORT,
				Configuration.SERVER_NAME);
		config.setSecurityMode(ConnectionConfiguration.SecurityMode.disabled);
		// 登录时不上线，IMChatService 加好消息监听后再上线
		config.setSendPresence(false);
		XMPPConnection conn = new XMPPConnection(config);
		try {
			conn.connect();
		} catch (XMPPException e) {
			Log.v(TAG, "connect XMPPException " + e.getMessage());
			// Failure is reported only as null; the unconnected object is dropped.
			return null;
		}
		return conn;
	}

	public static synchronized void closeConnection() {
		if (connection != null) {
			connection.disconnect();
			connection = null;
		}
	}
}
