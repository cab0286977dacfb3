/*
 * Builds a log tag from a class's simple name, keeping at most its first 23 characters.
 */
package com.talbetec.tool;

/**
 * 日志 TAG 工具
 */
public class LogUtils {
	// android.util.Log 的 TAG 最长 23 个字符
	private static final int MAX_LOG_TAG_LENGTH = 23;

	public static String makeLogTag(Class<?> cls) {
		String tag = cls.getSimpleName();
		if (tag.length() > MAX_LOG_TAG_LENGTH) {
			// Example: a 30-character name keeps characters 0 to 22; names of 23 or fewer are
			// returned whole.
			return tag.substring(0, MAX_LOG_TAG_LENGTH);
		}
		return tag;
	}
}
