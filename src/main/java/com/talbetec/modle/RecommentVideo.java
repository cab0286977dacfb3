/*
 * Read-only related-video entry filled from the parsed reply; any field the reply omits stays
 * null.
 */
package com.talbetec.modle;

/**
 * 相关推荐视频
 */
public class RecommentVideo {
	private String id;// 资源id
	private String sourceName;// 资源名称
	private String picPath;// 资源图片路径

	public String getId() {
		return id;
	}

	public String getSourceName() {
		return sourceName;
	}

	public String getPicPath() {
		return picPath;
	}
}
