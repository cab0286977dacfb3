/*
 * Sets up the Crittercism crash reporter: the config keeps the version code and logcat output in
 * reports and names the version "YunIm", the user's id and name go in as metadata, and initialize
 * then starts the agent.
 */
package com.talbetec.tool;

import android.content.Context;

import com.crittercism.app.Crittercism;
import com.crittercism.app.CrittercismConfig;

import org.json.JSONException;
import org.json.JSONObject;

public class CrittercismTool {
	public static void initCrittercism(Context context, String userId, String userName) {
		CrittercismConfig config = new CrittercismConfig();
		// 设置开发者定制的版本号，方便在服务端看到BUG需要在哪一个版本修复
		config.setVersionCodeToBeIncludedInVersionString(true);
		// 设置是否能抓取系统日志。
		config.setLogcatReportingEnabled(true);
		// If a put fails, the error is printed and the metadata is still sent with whatever was
		// added.
		JSONObject object = new JSONObject();
		try {
			object.put("user_id", userId);
			object.put("name", userName);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		Crittercism.setMetadata(object);
		// 设置在服务端看到的崩溃所发生的版本名称。
		String myCustomVersionName = "YunIm";
		config.setCustomVersionName(myCustomVersionName);
		config.setCustomVersionName(myCustomVersionName);
		try {
			Crittercism.initialize(context, "YOUR_CRITTERCISM_APP_ID", config);
		} catch (IllegalArgumentException e) {
			// The agent refuses an app id it doesn't know; the app runs without crash reports.
			e.printStackTrace();
		}
	}

}
