package com.talbetec.schedule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.ListView;

import com.talbetec.AppRun;
import com.talbetec.R;
import com.talbetec.ui.MainActivity;
import com.talbetec.view.WheelView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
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
		ShadowToast.reset();
		detail.findViewById(R.id.delete_course).performClick();
		assertEquals("只有老师才能添加或修改课程", ShadowToast.getTextOfLatestToast());
		assertFalse(detail.isFinishing());
		detail.findViewById(R.id.btn_fun_next).performClick();
		Activity edit = AppRun.next(detail);
		ShadowToast.reset();
		edit.findViewById(R.id.btn_fun_next).performClick();
		ScheduleJobsTest.toast("只有老师才能添加或修改课程");
		assertTrue(ScheduleRun.post("act", "302", "id", "101", "username", ScheduleRun.STUDENT).contains("第1-2节"));
	}

	@Test
	public void addKeepsSevenTimesAndFailsWithoutAPickedCourse() throws Exception {
		MainActivity main = ScheduleRun.login(ScheduleRun.TEACHER, 2);
		ScheduleRun.week(main);
		shadowOf(main).clickMenuItem(R.id.add_course);
		Activity add = AppRun.next(main);
		for (int i = 0; i < 7; i++) {
			add.findViewById(R.id.layout_add_time).performClick();
		}
		assertEquals(7, ((ListView) add.findViewById(R.id.add_time_group)).getAdapter().getCount());
		assertEquals("最多添加7个上课时间", ShadowToast.getTextOfLatestToast());
		add.findViewById(R.id.btn_fun_next).performClick();
		ScheduleJobsTest.toast("保存失败");
		assertEquals(View.GONE, add.findViewById(R.id.layout_submit).getVisibility());
		assertEquals("{\"success\":true,\"info\":[]}", ScheduleRun.post("act", "300", "username", ScheduleRun.TEACHER));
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
		assertTrue(ScheduleRun.post("act", "302", "id", "101", "username", ScheduleRun.TEACHER).contains("第1-2节"));
	}

	@Test
	public void detailOfACourseDeletedMeanwhileSaysSo() throws Exception {
		ScheduleRun.times("101", today + "-1-2");
		MainActivity main = ScheduleRun.login(ScheduleRun.STUDENT, 1);
		ListView list = ScheduleRun.today(main);
		ScheduleRun.times("101", "");
		ScheduleRun.tap(list, 0);
		ScheduleJobsTest.shown(AppRun.next(main));
		ScheduleJobsTest.toast("获取课程详情失败");
	}
}
