/*
 * Wraps one SharedPreferences file holding the account (id, password, jid, name, role), login and
 * first-run flags, and notification settings. Each setter writes a single key through the shared
 * editor and commits at once. Getters return a fixed default when a key was never written.
 */
package com.talbetec.tool;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 用户信息及设置的存储，保存在 Config.SHARE_FILE
 */
public class SharePreferenceUtil {
	/**
	 * Opened once per instance; getInstance builds a new instance each time it is called.
	 */
	private SharedPreferences sp;
	/**
	 * One editor reused by every setter; each setter commits straight away, so no change stays
	 * pending between calls.
	 */
	private SharedPreferences.Editor editor;

	public SharePreferenceUtil(Context context, String file) {
		// MODE_PRIVATE limits the file to this app's user id.
		sp = context.getSharedPreferences(file, Context.MODE_PRIVATE);
		editor = sp.edit();
	}

	public static SharePreferenceUtil getInstance(Context context) {
		// Not cached: each call opens the preferences and creates a new editor.
		return new SharePreferenceUtil(context, Config.SHARE_FILE);
	}

	public void putString(String key, String value) {
		editor.putString(key, value);
		// commit writes to disk synchronously on the calling thread; its boolean result is ignored
		// here.
		editor.commit();
	}

	// 用户帐号
	public String getId() {
		// Null means no account has been saved yet.
		return sp.getString("id", null);
	}

	public void setId(String id) {
		editor.putString("id", id);
		editor.commit();
	}

	// 密码
	public String getPasswd() {
		return sp.getString("password", null);
	}

	public void setPasswd(String passwd) {
		editor.putString("password", passwd);
		editor.commit();
	}

	// 名称，注册时写入
	public String getName() {
		// Read-only here; nothing in this class writes the name key.
		return sp.getString("name", null);
	}

	public String getJid() {
		return sp.getString("jid", null);
	}

	public void setJid(String jid) {
		editor.putString("jid", jid);
		editor.commit();
	}

	// 角色 1 学生 2 老师 3 家长
	public int getRole() {
		// 0 when unset, which matches none of the roles 1, 2 or 3.
		return sp.getInt("role", 0);
	}

	public void setRole(int role) {
		editor.putInt("role", role);
		editor.commit();
	}

	// 是否已登录，自动登录用
	public boolean getLogined() {
		return sp.getBoolean("logined", false);
	}

	public void setLogined(boolean logined) {
		editor.putBoolean("logined", logined);
		editor.commit();
	}

	// 是否第一次运行
	public boolean getisFirst() {
		// Defaults to true, so a fresh install counts as a first run until setIsFirst(false) is
		// stored.
		return sp.getBoolean("isFirst", true);
	}

	public void setIsFirst(boolean isFirst) {
		editor.putBoolean("isFirst", isFirst);
		editor.commit();
	}

	public int getVersionCode() {
		// 0 until something writes versionCode.
		return sp.getInt("versionCode", 0);
	}

	public void setIsStart(boolean isStart) {
		editor.putBoolean("isStart", isStart);
		editor.commit();
	}

	// 是否在聊天界面
	public boolean getIsChat() {
		return sp.getBoolean("isChat", false);
	}

	public void setIsChat(boolean isChat) {
		editor.putBoolean("isChat", isChat);
		editor.commit();
	}

	// 非 wifi 下观看视频
	public boolean getPullWifi() {
		// The Pull* settings all default to false until set.
		return sp.getBoolean("pullWifi", false);
	}

	public void setPullWifi(boolean pullWifi) {
		editor.putBoolean("pullWifi", pullWifi);
		editor.commit();
	}

	// 声音
	public boolean getPullSound() {
		return sp.getBoolean("pullSound", false);
	}

	public void setPullSound(boolean pullSound) {
		editor.putBoolean("pullSound", pullSound);
		editor.commit();
	}

	// 震动
	public boolean getPullVibrate() {
		return sp.getBoolean("pullVibrate", false);
	}

	public void setPullVibrate(boolean pullVibrate) {
		editor.putBoolean("pullVibrate", pullVibrate);
		editor.commit();
	}

	// 群消息
	public boolean getPullGroupMsg() {
		return sp.getBoolean("pullGroupMsg", false);
	}

	public void setPullGroupMsg(boolean pullGroupMsg) {
		editor.putBoolean("pullGroupMsg", pullGroupMsg);
		editor.commit();
	}

	// 显示离线好友
	public boolean getPullOffLineFrinds() {
		return sp.getBoolean("pullOffLineFrinds", false);
	}

	public void setPullOffLineFrinds(boolean pullOffLineFrinds) {
		editor.putBoolean("pullOffLineFrinds", pullOffLineFrinds);
		editor.commit();
	}

	// 消息通知
	public boolean getPullMsgNotification() {
		return sp.getBoolean("pullMsgNotification", false);
	}

	public void setPullMsgNotification(boolean pullMsgNotification) {
		editor.putBoolean("pullMsgNotification", pullMsgNotification);
		editor.commit();
	}
}
