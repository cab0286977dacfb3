/*
 * Application subclass for the whole process: on startup it prepares the shared request queue and
 * then the image cache built on it, and it keeps an unread-message count in memory.
 */
package com.talbetec.ui;

import android.app.Application;

import com.bridatix.util.RequestManager;
import com.talbetec.util.image.ImageCacheManager;

public class TalbeTecIm extends Application {
	// 新消息数
	private int newMsgNum = 0;

	@Override
	public void onCreate() {
		super.onCreate();
		RequestManager.init(this);
		ImageCacheManager.getInstance().init(this);
	}

	public int getNewMsgNum() {
		return newMsgNum;
	}

	public void setNewMsgNum(int newMsgNum) {
		this.newMsgNum = newMsgNum;
	}
}
