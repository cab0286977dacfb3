/*
 * Reply holder; success is false and schools is null unless the reply sets them.
 */
package com.talbetec.modle;

import java.util.List;

/**
 * 组织机构返回结果
 */
public class OrgStructResponse {
	private boolean success;
	private List<OrgStructEntity> schools;

	public boolean isSuccess() {
		return success;
	}

	public List<OrgStructEntity> getSchools() {
		return schools;
	}
}
