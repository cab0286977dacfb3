/*
 * Mutable course record that Gson fills from schedule rows. Its setters let code build or adjust
 * one by hand.
 */
package com.talbetec.modle;

import com.google.gson.annotations.SerializedName;

/**
 * 课程。Gson 的键与课表(act 300)每行的键相同：col 为星期几(1-7)，courseID，name 为教师。
 * timeBegin、timeEnd 为开始、结束节次(1-12)。
 */
public class Course {
	private String id;
	private String time;// 上课时间的显示文字
	@SerializedName("col")
	private String dayofWeek;
	@SerializedName("courseID")
	private String courseId;
	private String courseName;
	@SerializedName("name")
	private String teaName;
	/**
	 * A row without these keys leaves them at 0, below the 1-12 period range.
	 */
	private int timeBegin;
	private int timeEnd;

	public void setId(String id) {
		this.id = id;
	}

	public String getTime() {
		return time;
	}

	public void setTime(String time) {
		this.time = time;
	}

	public String getDayofWeek() {
		return dayofWeek;
	}

	public void setDayofWeek(String dayofWeek) {
		this.dayofWeek = dayofWeek;
	}

	public String getCourseId() {
		return courseId;
	}

	public void setCourseId(String courseId) {
		this.courseId = courseId;
	}

	public String getCourseName() {
		return courseName;
	}

	public void setCourseName(String courseName) {
		this.courseName = courseName;
	}

	public String getTeaName() {
		return teaName;
	}

	public void setTeaName(String teaName) {
		this.teaName = teaName;
	}

	public int getTimeBegin() {
		return timeBegin;
	}

	public void setTimeBegin(int timeBegin) {
		this.timeBegin = timeBegin;
	}

	public int getTimeEnd() {
		return timeEnd;
	}

	public void setTimeEnd(int timeEnd) {
		this.timeEnd = timeEnd;
	}
}
