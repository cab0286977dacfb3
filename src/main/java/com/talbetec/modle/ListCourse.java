/*
 * Reply holder with no setters; success is false and courseList is null unless the reply sets
 * them.
 */
package com.talbetec.modle;

import java.util.List;

/**
 * 当天课程返回结果
 */
public class ListCourse {
	private boolean success;
	private List<Course> courseList;

	public boolean isSuccess() {
		return success;
	}

	public List<Course> getCourseList() {
		return courseList;
	}
}
