/*
 * Reports whether the active network is a connected mobile (cellular) link, using
 * ConnectivityManager.
 */
package com.talbetec.tool;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * 网络状态
 */
public class Connectivity {

	/**
	 * 当前是否连接在移动网络上
	 */
	public static boolean isConnectedMobile(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		// getActiveNetworkInfo is null when no network is active, so that case returns false; a
		// connected Wi-Fi link also returns false because its type is not TYPE_MOBILE.
		return info != null && info.isConnected()
				&& info.getType() == ConnectivityManager.TYPE_MOBILE;
	}
}
