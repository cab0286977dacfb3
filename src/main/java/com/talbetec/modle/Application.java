/*
 * Read-only record of a recommended app, with a name, intro, icon path and download link exposed
 * through getters only.
 */
package com.talbetec.modle;

/**
 * 推荐应用
 */
public class Application {
	private String name;// 应用名称
	private String intro;// 应用简介
	private String pic;// 应用图标路径
	private String link;// 下载链接

	public String getName() {
		return name;
	}

	public String getIntro() {
		return intro;
	}

	public String getPic() {
		return pic;
	}

	public String getLink() {
		return link;
	}
}
