/*
 * One class time, kept as three strings and joined by toString for submission.
 */
package com.talbetec.modle;

/**
 * 一条上课时间：星期几(1-7)、开始节次、结束节次。
 */
public class CourseTime {
	/**
	 * Fields start null, and string joining turns an unset one into the text null, giving for
	 * example "1-null-4".
	 */
	private String week;
	private String time_start;
	private String time_end;

	public String getWeek() {
		return week;
	}

	public String getTime_start() {
		return time_start;
	}

	public String getTime_end() {
		return time_end;
	}

	public void setWeek(String week) {
		this.week = week;
	}

	public void setTime_start(String time_start) {
		this.time_start = time_start;
	}

	public void setTime_end(String time_end) {
		this.time_end = time_end;
	}

	/**
	 * 提交格式 "星期-开始-结束"，如 "1-3-4"；多条由 AddTimeAdapter 以逗号连接。
	 */
	@Override
	public String toString() {
		return week + "-" + time_start + "-" + time_end;
	}
}
