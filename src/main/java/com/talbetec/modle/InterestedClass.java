/*
 * A group of interest classes, each child with an id, a name and a checked flag that starts false.
 */
package com.talbetec.modle;

import java.util.List;

/**
 * 兴趣班级分组
 */
public class InterestedClass {
	private String name;// 分组名称
	private List<InterestedChild> childList;// 兴趣班级

	public String getName() {
		return name;
	}

	public List<InterestedChild> getChildList() {
		return childList;
	}

	/**
	 * 兴趣班级
	 */
	public static class InterestedChild {
		private String id;// 兴趣班级id
		private String name;// 兴趣班级名称
		private boolean checked;// 是否选中（本地状态）

		public String getId() {
			return id;
		}

		public void setId(String id) {
			this.id = id;
		}

		public String getName() {
			return name;
		}

		public void setName(String name) {
			this.name = name;
		}

		public boolean isChecked() {
			return checked;
		}

		/**
		 * Changes the child in place, so any list holding this object sees the new state.
		 */
		public void setChecked(boolean checked) {
			this.checked = checked;
		}
	}
}
