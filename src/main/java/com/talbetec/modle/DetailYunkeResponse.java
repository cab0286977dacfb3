/*
 * A success flag plus the yunke detail, which stay false and null until filled.
 */
package com.talbetec.modle;

/**
 * 云课详情返回结果
 */
public class DetailYunkeResponse {
	private boolean success;
	private DetailYunkeEntity yunkeEntity;

	public boolean isSuccess() {
		return success;
	}

	public DetailYunkeEntity getYunkeEntity() {
		return yunkeEntity;
	}
}
