/*
 * Checks the rules under the timetable's jobs: a student's add, edit and delete are refused while
 * the server keeps the times, and the add screen caps times at seven and fails without a picked
 * course. Deleting a time detaches the wheels, a stale detail reports failure, adapters replace
 * their data, and answers that arrive after a view was left are dropped. Each test starts from
 * cleared times and reuses ScheduleJobsTest's toast and shown waits; direct posts of act 300 or
 * 302 read back what the server holds.
 */
package com.talbetec.schedule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.talbetec.AppRun;
import com.talbetec.R;
import com.talbetec.adapter.DayCouseAdapter;
import com.talbetec.modle.Course;
import com.talbetec.modle.EduClass;
import com.talbetec.tool.Config;
import com.talbetec.tool.SharePreferenceUtil;
import com.talbetec.ui.AddCourse;
import com.talbetec.ui.EveryDayCouse;
import com.talbetec.ui.MainActivity;
import com.talbetec.ui.MainSchedule;
import com.talbetec.view.DropDownPopup;
import com.talbetec.view.WheelView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The rules and error paths the timetable's jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class ScheduleRulesTest {

	int today = ScheduleRun.today();

	@Before
	public void emptyTimetable() throws Exception {
		ScheduleRun.reset();
	}

	@Test
	public void studentMayNotAddEditOrDelete() throws Exception {
		ScheduleRun.times("101", today + "-1-2");
		MainActivity main = ScheduleRun.login(ScheduleRun.STUDENT, 1);
		ScheduleRun.week(main);
		shadowOf(main).clickMenuItem(R.id.add_course);
		Activity add = AppRun.next(main);
		add.findViewById(R.id.btn_fun_next).performClick();
		ScheduleJobsTest.toast("只有老师才能添加或修改课程");
		assertEquals(View.GONE, add.findViewById(R.id.layout_submit).getVisibility());
		add.finish();
		ScheduleRun.tap(ScheduleRun.today(main), 0);
		Activity detail = ScheduleJobsTest.shown(AppRun.next(main));
		// Cleared so that the delete's own toast is read, at once and without polling.
		ShadowToast.reset();
		detail.findViewById(R.id.delete_course).performClick();
		assertEquals("只有老师才能添加或修改课程", ShadowToast.getTextOfLatestToast());
		assertFalse(detail.isFinishing());
		detail.findViewById(R.id.btn_fun_next).performClick();
		Activity edit = AppRun.next(detail);
		ShadowToast.reset();
		edit.findViewById(R.id.btn_fun_next).performClick();
		ScheduleJobsTest.toast("只有老师才能添加或修改课程");
		// Act 302 for course 101 still returns the seeded periods 1-2 after all three refusals.
		assertTrue(ScheduleRun.post("act", "302", "id", "101", "username", ScheduleRun.STUDENT).contains("第1-2节"));
	}

	@Test
	public void addKeepsSevenTimesAndFailsWithoutAPickedCourse() throws Exception {
		MainActivity main = ScheduleRun.login(ScheduleRun.TEACHER, 2);
		ScheduleRun.week(main);
		shadowOf(main).clickMenuItem(R.id.add_course);
		Activity add = AppRun.next(main);
		// The screen starts with one time row, so six clicks reach seven rows and the seventh
		// click is refused with the limit toast.
		for (int i = 0; i < 7; i++) {
			add.findViewById(R.id.layout_add_time).performClick();
		}
		assertEquals(7, ((ListView) add.findViewById(R.id.add_time_group)).getAdapter().getCount());
		assertEquals("最多添加7个上课时间", ShadowToast.getTextOfLatestToast());
		add.findViewById(R.id.btn_fun_next).performClick();
		ScheduleJobsTest.toast("保存失败");
		assertEquals(View.GONE, add.findViewById(R.id.layout_submit).getVisibility());
		// Act 300 lists no course for the teacher, so the failed save stored nothing.
		assertEquals("{\"success\":true,\"info\":[]}", ScheduleRun.post("act", "300", "username", ScheduleRun.TEACHER));
	}

	@Test
	public void wheelsTurnedAfterTheirTimeWasDeletedChangeNoOtherTime() throws Exception {
		Activity add = AppRun.open(new Intent(RuntimeEnvironment.getApplication(), AddCourse.class));
		ListView rows = (ListView) add.findViewById(R.id.add_time_group);
		add.findViewById(R.id.layout_add_time).performClick();
		// Row 1 is bound to the wheels and then deleted; turning the day wheel after that must not
		// change row 0, which keeps its Monday 3-4 text.
		ScheduleRun.tap(rows, 1);
		ScheduleRun.row(rows, 1).findViewById(R.id.delete_icon).performClick();
		((WheelView) add.findViewById(R.id.day)).setCurrentItem(4);
		assertEquals(1, rows.getAdapter().getCount());
		assertEquals("每周一\n第\n3\n节 至 第\n4\n节\n", AppRun.texts(ScheduleRun.row(rows, 0)));
	}

	@Test
	public void editWithAnUnsetTimeIsRefused() throws Exception {
		ScheduleRun.times("101", today + "-1-2");
		MainActivity main = ScheduleRun.login(ScheduleRun.TEACHER, 2);
		ListView list = ScheduleRun.today(main);
		ScheduleRun.tap(list, 0);
		Activity detail = ScheduleJobsTest.shown(AppRun.next(main));
		detail.findViewById(R.id.btn_fun_next).performClick();
		Activity edit = AppRun.next(detail);
		ScheduleRun.tap((ListView) edit.findViewById(R.id.add_time_group), 0);
		((WheelView) edit.findViewById(R.id.day)).setCurrentItem(0);
		edit.findViewById(R.id.btn_fun_next).performClick();
		ScheduleJobsTest.toast("保存失败");
		// The refused save leaves the seeded 1-2 time at the server.
		assertTrue(ScheduleRun.post("act", "302", "id", "101", "username", ScheduleRun.TEACHER).contains("第1-2节"));
	}

	@Test
	public void detailOfACourseDeletedMeanwhileSaysSo() throws Exception {
		ScheduleRun.times("101", today + "-1-2");
		MainActivity main = ScheduleRun.login(ScheduleRun.STUDENT, 1);
		ListView list = ScheduleRun.today(main);
		// Cleared after the list loaded, so the tapped row names a course whose detail the server
		// no longer returns.
		ScheduleRun.times("101", "");
		ScheduleRun.tap(list, 0);
		ScheduleJobsTest.shown(AppRun.next(main));
		ScheduleJobsTest.toast("获取课程详情失败");
	}

	@Test
	public void listsShowTheirCurrentDataOnly() throws Exception {
		Activity a = Robolectric.buildActivity(Activity.class).setup().get();
		// a day's list given new courses shows those alone
		List<Course> two = new ArrayList<Course>();
		two.add(new Course());
		two.add(new Course());
		DayCouseAdapter day = new DayCouseAdapter(a);
		day.setData(two);
		day.setData(two.subList(0, 1));
		// A count of 1 after the two calls means setData replaces the rows rather than adding to
		// them.
		assertEquals(1, day.getCount());
		// the class picker with a class that has no course list before one that has
		List<EduClass> classes = new Gson().fromJson("[{'classID':'1','className':'一年级一班'},"
				+ "{'classID':'2','className':'一年级二班','eduCourseList':[{'courseID':'101','courseName':'语文'}]}]",
				new TypeToken<List<EduClass>>() {}.getType());
		// Width 480, no listener; row 0 showing the second class and its course means the class
		// without eduCourseList gets no row.
		ListView list = (ListView) new DropDownPopup(a, classes, 480, null).getContentView().findViewById(R.id.list);
		assertEquals("一年级二班\n语文\n", AppRun.texts(ScheduleRun.row(list, 0)));
	}

	@Test
	public void answersAfterTheUserLeftAScheduleViewAreDropped() throws Exception {
		MainActivity main = ScheduleRun.login(ScheduleRun.STUDENT, 1);
		ScheduleRun.week(main);
		MainSchedule schedule = (MainSchedule) main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
		// no stored account: each view's request fails, the first two after the user moved on
		new SharePreferenceUtil(main, Config.SHARE_FILE).setId(null);
		// List, grid, list: three requests start before any answers, and only the last view stays,
		// so one failure toast comes from today's list.
		schedule.onNavigationItemSelected(1, 1);
		schedule.onNavigationItemSelected(0, 0);
		schedule.onNavigationItemSelected(1, 1);
		ScheduleRun.fragment(main, EveryDayCouse.class);
		ScheduleJobsTest.toast("加载数据失败");
		// The pause and idle let the two earlier answers arrive while the test still runs, so a
		// callback writing to a view already left would throw and fail it.
		Thread.sleep(500);
		AppRun.idle();
	}
}
