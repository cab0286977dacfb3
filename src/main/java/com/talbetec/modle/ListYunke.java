/*
 * Reply holder with no setters; success is false and yunkeList is null unless the reply sets them.
 */
package com.talbetec.modle;

import java.util.List;

/**
 * 云课列表返回结果
 */
public class ListYunke {
	private boolean success;
	private List<Yunke> yunkeList;

	public boolean isSuccess() {
		return success;
	}

	public List<Yunke> getYunkeList() {
		return yunkeList;
	}
}
