/*
 * Holds storage paths, broadcast actions, request codes and other fixed values. The absolute paths
 * are built from the external storage directory once, when the class loads. The sound folder here
 * is apart from AudioTool's own fixed "/sdcard" path, so the two agree only where external storage
 * is mounted there.
 */
package com.talbetec.tool;

import android.os.Environment;

/***
 * 设置参数
 */
public class Config {
	// 分享存储文件地址
	public static String SHARE_FILE = "talbetec.accout";
	// 头像存储文件地址
	public static final String CAMERA_DIR = "talbetec/avatar/";
	/**
	 * CAMERA_DIR names the same folder with no root; this one has the external storage root in
	 * front.
	 */
	public static final String AVATAR_DIR = Environment.getExternalStorageDirectory() + "/talbetec/avatar/";
	// 声音存储地址
	public static final String TALKSOUND_FILE = Environment.getExternalStorageDirectory() + "/talbetec/sound/";
	// 图片存储地址
	public static final String IMAGE_FILE = Environment.getExternalStorageDirectory() + "/talbetec/image/";
	// 下载地址
	public static final String DOWNLOAD_FILE = Environment.getExternalStorageDirectory() + "/talbetec/download/";
	// 图片缓存
	public static final String IMAGE_CACHE_DIR = "thumbs";

	// 用户数据
	public static String USER_DATA = "User";
	
	/**
	 * 广播用的常量 - 新消息来了
	 */
	public static final String NEW_MESSAGE_ACTION = "com.talbetec.chat";
	/**
	 * 广播用的常量 - 新的群消息来了
	 */
	public static final String NEW_GROUP_MESSAGE_ACTION = "com.talbetec.group.chat";

	/**
	 * Distinct request codes, so a result handler can tell camera capture, album pick and crop
	 * results apart.
	 */
	public static final int CAPTURE_CODE = 7;
	public static final int ALBUM_CODE = 8;
	public static final int CROP_CODE = 9;
	
	/**
	 * 广播用的常量 - RosterListener
	 */
	public static final String ROSTER_UPDATED = "roster.updated";
	public static final String ROSTER_DELETED = "roster.deleted";
	public static final String ROSTER_ADDED = "roster.added";
	public static final String ROSTER_ADDED_KEY = "roster.added.key";
	public static final String ROSTER_UPDATED_KEY = "roster.updated.key";
	public static final String ROSTER_DELETED_KEY = "roster.deleted.key";
	public static final String ROSTER_PRESENCE_CHANGED = "presence.changed";
	public static final String ROSTER_PRESENCE_CHANGED_KEY = "presence.changed.key";
	/**
	 * 广播用的常量 - SubscriproListener
	 */
	public static final String ROSTER_SUBSCRIPTION = "presence.subscribe";
	public static final String ROSTER_SUB_FROM = "presence.subscribe.from";
	
	/**
	 * Four codes, one for each direction of a first and a second key.
	 */
	public static final int  KEY_FIRST_INVERSE = 1;
	public static final int  KEY_FIRST_CLOCKWISE = 2;
	public static final int  KEY_SECOND_INVERSE = 3;
	public static final int  KEY_SECOND_CLOCKWISE = 4;
	
	public static final String BACKKEY_ACTION = "com.talbetecIm.backKey";
	
	/**
	 * Page size held as the text "10" rather than as a number.
	 */
	public static final String PAGECOUNT = "10";
	
	/**
	 * Not final, like SHARE_FILE and USER_DATA, so it can be reassigned at run time.
	 */
	public static String EXPRESSION_PATH =  Environment.getExternalStorageDirectory() + "/talbetec/thumb/";
}
