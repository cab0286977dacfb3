/*
 * Turns message text into a CharSequence with smiley spans. It initialises the SmileyParser
 * singleton the first time, using the given context.
 */
package com.talbetec.tool;

import android.content.Context;

/**
 * 把消息里的表情文字转为图片
 */
public class ParseMsgUtil {

	public static CharSequence convetToHtml(String content, Context context) {
		// Lazy initialisation, so the first caller's context creates the parser and later contexts
		// are ignored.
		if (SmileyParser.getInstance() == null) {
			SmileyParser.init(context);
		}
		return SmileyParser.getInstance().addSmileySpans(content);
	}
}
