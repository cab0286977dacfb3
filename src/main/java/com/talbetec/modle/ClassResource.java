/*
 * A resource category with its subcategories, where each child has an id, a name and a resource
 * count kept as a String.
 */
package com.talbetec.modle;

import java.util.List;

/**
 * 资源分类，含子分类
 */
public class ClassResource {
	private String name;// 分类名称
	private List<CategoryChild> childList;// 子分类

	public String getName() {
		return name;
	}

	public List<CategoryChild> getChildList() {
		return childList;
	}

	/**
	 * 子分类
	 */
	public static class CategoryChild {
		private String id;// 子分类id
		private String name;// 子分类名称
		private String count;// 该分类下的资源数

		public String getId() {
			return id;
		}

		public String getName() {
			return name;
		}

		public String getCount() {
			return count;
		}
	}
}
