/*
 * Reply holder; eduClassList stays null when the reply omits it.
 */
package com.talbetec.modle;

import java.util.List;

/**
 * 教师班级列表返回结果
 */
public class ListEduClass {
	private List<EduClass> eduClassList;

	public List<EduClass> getEduClassList() {
		return eduClassList;
	}
}
