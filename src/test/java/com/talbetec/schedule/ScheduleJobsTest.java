/*
 * Drives the timetable's jobs through the real screens: each test seeds course times at the
 * schedule server through ScheduleRun, logs in a seed account, and checks the week grid, today's
 * list, the detail screen or the add and edit screens. Times are day-begin-end triples, with days
 * 1 to 7 counted as ScheduleRun.today counts them, so seeds built from today land in today's list
 * on any weekday. The helpers at the end wait for, or read, the screen a click led to.
 */
package com.talbetec.schedule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.talbetec.AppRun;
import com.talbetec.R;
import com.talbetec.ui.AddCourse;
import com.talbetec.ui.CourseSchedule;
import com.talbetec.ui.DetailCourse;
import com.talbetec.ui.EditCourse;
import com.talbetec.ui.MainActivity;
import com.talbetec.view.WheelView;

import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Issue 11's jobs, each run from the app's start as a teacher or a student. */
@RunWith(RobolectricTestRunner.class)
public class ScheduleJobsTest {

	static final String[] WEEK = { "周一", "周二", "周三", "周四", "周五", "周六", "周日" };
	/**
	 * Read once per test, so seeds and expected texts agree: on a Monday it is 1, and today +
	 * "-1-2" becomes "1-1-2".
	 */
	int today = ScheduleRun.today();

	@Before
	public void emptyTimetable() throws Exception {
		// Runs before every test so that times saved by an earlier test cannot show in this one.
		ScheduleRun.reset();
	}

	@Test
	public void weekGridDrawsTheStudentsCourses() throws Exception {
		// Course 102 gets two times on day 1, periods 5-6 and 9-9, and 103 gets one each on days 3
		// and 5; column 2 must stay empty.
		ScheduleRun.times("102", "1-5-6,1-9-9");
		ScheduleRun.times("103", "3-1-1,5-2-3");
		CourseSchedule week = ScheduleRun.week(ScheduleRun.login(ScheduleRun.STUDENT, 1));
		// one span per time, also for the same course twice a day or on two days
		assertEquals("数学\n数学\n", ScheduleRun.day(week, 1));
		assertEquals("品德与生活\n", ScheduleRun.day(week, 3));
		assertEquals("品德与生活\n", ScheduleRun.day(week, 5));
		assertEquals("", ScheduleRun.day(week, 2));
	}

	@Test
	public void todaysListOpensTheDetailFromRowAndArrow() throws Exception {
		// 101 is seeded at 3-4 before 102 at 1-2, so the rows follow begin period, not seeding
		// order: 102 is row 0 numbered 1, and 101 is row 1 numbered 2.
		ScheduleRun.times("101", today + "-3-4");
		ScheduleRun.times("102", today + "-1-2");
		MainActivity main = ScheduleRun.login(ScheduleRun.STUDENT, 1);
		ListView list = ScheduleRun.today(main);
		assertEquals(2, list.getAdapter().getCount());
		assertEquals("1\n数学\n王老师\n", AppRun.texts(ScheduleRun.row(list, 0)));
		assertEquals("2\n语文\n王老师\n", AppRun.texts(ScheduleRun.row(list, 1)));
		// The row tap and the row arrow must both start the detail; detail() takes each started
		// intent off the queue, so each assert sees its own start.
		ScheduleRun.tap(list, 1);
		assertEquals("101", detail(main).getStringExtra("courseId"));
		ScheduleRun.row(list, 0).findViewById(R.id.day_couse_item_arrow).performClick();
		assertEquals("102", detail(main).getStringExtra("courseId"));
	}

	@Test
	public void detailShowsNameTeacherAndTimes() throws Exception {
		// The day after today, wrapping Sunday to Monday: today 7 gives 7 % 7 + 1 = 1, and today 3
		// gives 4.
		int tomorrow = today % 7 + 1;
		ScheduleRun.times("101", tomorrow + "-5-6," + today + "-1-2");
		MainActivity main = ScheduleRun.login(ScheduleRun.STUDENT, 1);
		ScheduleRun.tap(ScheduleRun.today(main), 0);
		Activity detail = shown(AppRun.next(main));
		assertEquals("语文", text(detail, R.id.course_name));
		assertEquals("王老师", text(detail, R.id.course_teacher));
		// The detail lists times by weekday, earlier day first: with today 7 and tomorrow 1, first
		// is Monday's label with 5-6 and second is Sunday's with 1-2.
		String first = WEEK[Math.min(today, tomorrow) - 1] + " 第" + (today < tomorrow ? "1-2" : "5-6") + "节";
		String second = WEEK[Math.max(today, tomorrow) - 1] + " 第" + (today < tomorrow ? "5-6" : "1-2") + "节";
		assertEquals(first + "，" + second, text(detail, R.id.course_time));
	}

	@Test
	public void teacherAddsACourseThatShowsInGridListAndDetail() throws Exception {
		MainActivity main = ScheduleRun.login(ScheduleRun.TEACHER, 2);
		ScheduleRun.week(main);
		shadowOf(main).clickMenuItem(R.id.add_course);
		Activity add = AppRun.next(main);
		assertTrue(add instanceof AddCourse);
		// class and course from act 320's list for this teacher
		add.findViewById(R.id.choose_class).performClick();
		final PopupWindow[] pop = new PopupWindow[1];
		// The class picker is a popup the screen gives no handle to, so the test polls the
		// application's latest popup until it is showing.
		AppRun.until(new Callable<Boolean>() {
			public Boolean call() {
				pop[0] = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
				return pop[0] != null && pop[0].isShowing();
			}
		}, 10000);
		ListView classes = (ListView) pop[0].getContentView().findViewById(R.id.list);
		classes.performItemClick(null, 1, 1);
		assertEquals("一年级一班", text(add, R.id.choose_class));
		assertEquals("数学", ((EditText) add.findViewById(R.id.course_name)).getText().toString());
		// three time rows; the second set with the wheels to today 7-8; then the first deleted
		ListView rows = (ListView) add.findViewById(R.id.add_time_group);
		// A second time row is added and tapped so the wheels edit it; wheel items count from 0,
		// so day today - 1 is today, and begin 6 and end 7 are periods 7 and 8.
		add.findViewById(R.id.layout_add_time).performClick();
		ScheduleRun.tap(rows, 1);
		((WheelView) add.findViewById(R.id.day)).setCurrentItem(today - 1);
		((WheelView) add.findViewById(R.id.time_begin)).setCurrentItem(6);
		((WheelView) add.findViewById(R.id.time_end)).setCurrentItem(7);
		// A third row is added and row 0 deleted, leaving the wheel-set row first and a new Monday
		// 3-4 row second.
		add.findViewById(R.id.layout_add_time).performClick();
		ScheduleRun.row(rows, 0).findViewById(R.id.delete_icon).performClick();
		assertEquals(2, rows.getAdapter().getCount());
		assertEquals("每" + WEEK[today - 1] + "\n第\n7\n节 至 第\n8\n节\n", AppRun.texts(ScheduleRun.row(rows, 0)));
		assertEquals("每周一\n第\n3\n节 至 第\n4\n节\n", AppRun.texts(ScheduleRun.row(rows, 1)));
		add.findViewById(R.id.btn_fun_next).performClick();
		toast("保存成功");
		// Closed only after the success toast, so the saved course is at the server before the
		// grid reloads.
		add.finish();
		// the grid, today's list and the detail show it
		CourseSchedule week = ScheduleRun.week(main);
		assertTrue(ScheduleRun.day(week, today).contains("数学"));
		assertTrue(ScheduleRun.day(week, 1).contains("数学"));
		ListView list = ScheduleRun.today(main);
		assertEquals("1\n数学\n王老师\n", AppRun.texts(ScheduleRun.row(list, 0)));
		ScheduleRun.tap(list, 0);
		Activity detail = shown(AppRun.next(main));
		assertEquals("周一 第3-4节，" + WEEK[today - 1] + " 第7-8节", text(detail, R.id.course_time));
	}

	@Test
	public void teacherEditsACoursesTimesFromTheDetail() throws Exception {
		ScheduleRun.times("101", today + "-1-2");
		MainActivity main = ScheduleRun.login(ScheduleRun.TEACHER, 2);
		ListView list = ScheduleRun.today(main);
		ScheduleRun.tap(list, 0);
		Activity detail = shown(AppRun.next(main));
		detail.findViewById(R.id.btn_fun_next).performClick();
		Activity edit = AppRun.next(detail);
		assertTrue(edit instanceof EditCourse);
		ListView rows = (ListView) edit.findViewById(R.id.add_time_group);
		// The wheels now edit the seeded time: day item 5 is Saturday, and begin 8 and end 9 are
		// periods 9 and 10.
		ScheduleRun.tap(rows, 0);
		((WheelView) edit.findViewById(R.id.day)).setCurrentItem(5);
		((WheelView) edit.findViewById(R.id.time_begin)).setCurrentItem(8);
		((WheelView) edit.findViewById(R.id.time_end)).setCurrentItem(9);
		assertEquals("每周六\n第\n9\n节 至 第\n10\n节\n", AppRun.texts(ScheduleRun.row(rows, 0)));
		edit.findViewById(R.id.btn_fun_next).performClick();
		toast("保存成功");
		edit.finish();
		detail.finish();
		// This is the list loaded before the edit, so row 0 still names 101; the detail fetches
		// the course anew and shows only the saved time.
		ScheduleRun.tap(list, 0);
		assertEquals("周六 第9-10节", text(shown(AppRun.next(main)), R.id.course_time));
	}

	@Test
	public void teacherDeletesACourseFromTheDetail() throws Exception {
		ScheduleRun.times("103", today + "-3-3");
		MainActivity main = ScheduleRun.login(ScheduleRun.TEACHER, 2);
		ScheduleRun.tap(ScheduleRun.today(main), 0);
		Activity detail = shown(AppRun.next(main));
		assertEquals("品德与生活", text(detail, R.id.course_name));
		detail.findViewById(R.id.delete_course).performClick();
		toast("删除成功");
		assertTrue(detail.isFinishing());
		CourseSchedule week = ScheduleRun.week(main);
		assertEquals("", ScheduleRun.day(week, today));
		ListView list = ScheduleRun.today(main);
		assertEquals(0, list.getAdapter().getCount());
		assertEquals(View.VISIBLE, ((View) list.getParent()).findViewById(R.id.notify).getVisibility());
	}

	/** The detail screen the main screen started: its intent. */
	static Intent detail(MainActivity main) {
		Intent next = shadowOf(main).getNextStartedActivity();
		assertEquals(DetailCourse.class.getName(), next.getComponent().getClassName());
		return next;
	}

	/** The activity once its loading view is gone. */
	static Activity shown(final Activity a) throws Exception {
		AppRun.until(new Callable<Boolean>() {
			public Boolean call() {
				return a.findViewById(R.id.loading).getVisibility() == View.GONE;
			}
		}, 10000);
		return a;
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	static void toast(final String text) throws Exception {
		// Polls for the latest toast to carry the text, then asserts it, so a wait that runs out
		// still fails with the expected and actual toast.
		AppRun.until(new Callable<Boolean>() {
			public Boolean call() {
				return text.equals(ShadowToast.getTextOfLatestToast());
			}
		}, 10000);
		assertEquals(text, ShadowToast.getTextOfLatestToast());
	}
}
