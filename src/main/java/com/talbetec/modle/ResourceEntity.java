/*
 * Read-only resource list entry filled from the parsed reply; any field the reply omits is null.
 */
package com.talbetec.modle;

/**
 * 学习资源列表项
 */
public class ResourceEntity {
	private String id;// 资源id
	private String sourceName;// 资源名称
	/**
	 * Kept as a String, so callers must parse it for arithmetic; a missing value stays null.
	 */
	private String favorCount;// 收藏数
	private String uploadTime;// 上传时间 yyyy-MM-dd HH:mm:ss
	private String picPath;// 资源图片路径

	public String getId() {
		return id;
	}

	public String getSourceName() {
		return sourceName;
	}

	public String getFavorCount() {
		return favorCount;
	}

	public String getUploadTime() {
		return uploadTime;
	}

	public String getPicPath() {
		return picPath;
	}
}
