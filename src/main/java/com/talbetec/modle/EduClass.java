/*
 * Read-only class record with the class id, the name and a course list, each course a nested
 * id-and-name pair. The list stays null unless filled.
 */
package com.talbetec.modle;

import java.util.List;

/**
 * 教师所教的班级及该班级的课程
 */
public class EduClass {
	private String classID;
	private String className;
	private List<EduCourse> eduCourseList;

	public String getClassID() {
		return classID;
	}

	public String getClassName() {
		return className;
	}

	public List<EduCourse> getEduCourseList() {
		return eduCourseList;
	}

	public static class EduCourse {
		private String courseID;
		private String courseName;

		public String getCourseID() {
			return courseID;
		}

		public String getCourseName() {
			return courseName;
		}
	}
}
