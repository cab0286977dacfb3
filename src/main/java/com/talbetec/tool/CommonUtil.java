/*
 * Two static helpers: a time-stamped .jpg name and the user part of a mail address.
 */
package com.talbetec.tool;

import java.text.SimpleDateFormat;
import java.util.Date;

/***
 * 公共类
 */
public class CommonUtil {

	/***
	 * 获得当前系统时间
	 * @return
	 */
	public static synchronized String getFileName() {
		Date curDate = new Date(System.currentTimeMillis());
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
		String date = simpleDateFormat.format(curDate);
		return date + ".jpg";
	}

	/***
	 * 从邮箱地址分割用户名
	 * @param userMail
	 * @return
	 */
	public static String getUserName(String userMail) {
		// Keeps the text before the first '@', so "abc@def" gives "abc"; with no '@', indexOf is
		// -1 and substring throws.
		return userMail.substring(0, userMail.indexOf('@'));
	}
}
