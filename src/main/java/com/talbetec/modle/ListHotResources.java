/*
 * Shared reply holder for several list kinds; resourceList stays null when absent.
 */
package com.talbetec.modle;

import java.util.List;

/**
 * 资源列表（热门、最新、收藏、上传记录、搜索结果）
 */
public class ListHotResources {
	private List<ResourceEntity> resourceList;

	public List<ResourceEntity> getResourceList() {
		return resourceList;
	}
}
