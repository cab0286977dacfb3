/*
 * Reply holder; resourceList stays null when the reply has no list.
 */
package com.talbetec.modle;

import java.util.List;

/**
 * 资源分类列表
 */
public class ListClassResources {
	private List<ClassResource> resourceList;

	public List<ClassResource> getResourceList() {
		return resourceList;
	}
}
