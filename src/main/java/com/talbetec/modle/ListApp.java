/*
 * Reply holder with no setters; success is false and appList is null unless the parsed reply sets
 * them.
 */
package com.talbetec.modle;

import java.util.List;

/**
 * 推荐应用列表
 */
public class ListApp {
	private boolean success;
	private List<Application> appList;

	public boolean isSuccess() {
		return success;
	}

	public List<Application> getAppList() {
		return appList;
	}
}
