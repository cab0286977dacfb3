/*
 * Reply holder; the info object is mapped into userEntity by @SerializedName, and userEntity is
 * null and success false when the reply lacks them.
 */
package com.talbetec.modle;

import com.google.gson.annotations.SerializedName;

/**
 * 个人信息接口返回：{"success":true,"info":{...}}
 */
public class UserEntityResponse {

	private boolean success;

	@SerializedName("info")
	private UserEntity userEntity;

	public boolean isSuccess() {
		return success;
	}

	public UserEntity getUserEntity() {
		return userEntity;
	}
}
