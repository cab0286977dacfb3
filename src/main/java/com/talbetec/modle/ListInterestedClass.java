/*
 * Reply holder; iClassList stays null when the reply has no list.
 */
package com.talbetec.modle;

import java.util.List;

/**
 * 兴趣班级列表
 */
public class ListInterestedClass {
	private List<InterestedClass> iClassList;

	public List<InterestedClass> getIClassList() {
		return iClassList;
	}
}
