/*
 * Wraps one resource detail, and getResource returns null if none was set.
 */
package com.talbetec.modle;

/**
 * 资源详情返回结果
 */
public class DetailResourceResponse {
	private DetailResourceEntity resource;

	public DetailResourceEntity getResource() {
		return resource;
	}
}
