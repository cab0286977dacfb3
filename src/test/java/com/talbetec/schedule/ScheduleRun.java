/*
 * Shared steps for the timetable tests: login restarts the app and signs in a seed account, week
 * and today open the schedule's grid or today's list and wait for their loading views to go, and
 * row, tap and day read or click what those screens drew. times, reset and post send form fields
 * straight to the schedule server, so tests can seed and inspect course times without the screens.
 */
package com.talbetec.schedule;

import android.view.View;
import android.widget.ListView;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.talbetec.AppRun;
import com.talbetec.R;
import com.talbetec.tool.Config;
import com.talbetec.tool.SharePreferenceUtil;
import com.talbetec.ui.CourseSchedule;
import com.talbetec.ui.EveryDayCouse;
import com.talbetec.ui.MainActivity;

import java.util.Calendar;
import java.util.concurrent.Callable;


/** The timetable tests' way in: a seed account logged in through the app, and the side menu's schedule row. */
class ScheduleRun {

	static final String SCHEDULE = "http://127.0.0.1:18080/schedule";
	/**
	 * Seed usernames; the tests log TEACHER in with role 2 and STUDENT with role 1.
	 */
	static final String TEACHER = "wanglaoshi";
	static final String STUDENT = "liming";

	/** Today as the timetable counts days: 1 Monday .. 7 Sunday. */
	static int today() {
		// Calendar counts Sunday 1 to Saturday 7, and + 5 then % 7 shifts Monday to 0: Monday 2
		// gives (2 + 5) % 7 + 1 = 1, and Sunday 1 gives (1 + 5) % 7 + 1 = 7.
		return (Calendar.getInstance().get(Calendar.DAY_OF_WEEK) + 5) % 7 + 1;
	}

	/** Starts the app, goes through the guide to the login screen and logs the user in: the main screen. */
	static MainActivity login(String user, final int role) throws Exception {
		AppRun.fresh();
		MainActivity main = AppRun.login(user);
		final SharePreferenceUtil share = new SharePreferenceUtil(main, Config.SHARE_FILE);
		// Waiting for the stored role to match ties the return to a finished login for the
		// expected kind of account; a timeout fails with the role found.
		if (!AppRun.until(new Callable<Boolean>() {
			public Boolean call() {
				return share.getRole() == role;
			}
		}, 10000)) {
			throw new AssertionError("stored role " + share.getRole() + " after logging in as " + user);
		}
		return main;
	}

	/** The side menu's schedule row: the week grid, once act 300 has answered. */
	static CourseSchedule week(MainActivity main) throws Exception {
		main.findViewById(R.id.menu_item_schedule).performClick();
		final CourseSchedule week = (CourseSchedule) fragment(main, CourseSchedule.class);
		AppRun.until(new Callable<Boolean>() {
			public Boolean call() {
				return week.getView().findViewById(R.id.loading).getVisibility() == View.GONE;
			}
		}, 10000);
		AppRun.idle();
		return week;
	}

	/** The schedule's list navigation set to today: today's list, once act 301 has answered. */
	static ListView today(MainActivity main) throws Exception {
		week(main);
		((SherlockFragmentActivity) main).getSupportActionBar().setSelectedNavigationItem(1);
		final EveryDayCouse day = (EveryDayCouse) fragment(main, EveryDayCouse.class);
		AppRun.until(new Callable<Boolean>() {
			public Boolean call() {
				return day.getView().findViewById(R.id.loading).getVisibility() == View.GONE;
			}
		}, 10000);
		return (ListView) day.getView().findViewById(R.id.course_list);
	}

	static android.support.v4.app.Fragment fragment(final MainActivity main, final Class<?> c) throws Exception {
		AppRun.until(new Callable<Boolean>() {
			public Boolean call() {
				// The view check is needed too: a fragment can be in the frame before its view
				// exists, and callers read getView() at once.
				return c.isInstance(main.getSupportFragmentManager().findFragmentById(R.id.schedule_content_frame))
						&& main.getSupportFragmentManager().findFragmentById(R.id.schedule_content_frame).getView() != null;
			}
		}, 10000);
		return main.getSupportFragmentManager().findFragmentById(R.id.schedule_content_frame);
	}

	/** The texts of the spans drawn in a day column of the week grid, one per line. */
	static String day(CourseSchedule week, int day) {
		int[] ids = { R.id.day_1, R.id.day_2, R.id.day_3, R.id.day_4, R.id.day_5, R.id.day_6, R.id.day_7 };
		// day runs from 1 to 7; 0 or 8 throws ArrayIndexOutOfBoundsException.
		return AppRun.texts(week.getView().findViewById(ids[day - 1]));
	}

	/** Clicks a list row the way a tap does. */
	static void tap(ListView list, int position) {
		list.performItemClick(row(list, position), position, list.getAdapter().getItemId(position));
	}

	/** Clears the seed courses' times at the stand-in, so a test starts from an empty timetable. */
	static void reset() throws Exception {
		for (String courseID : new String[] { "101", "102", "103", "201" }) {
			post("act", "314", "id", courseID, "username", TEACHER);
		}
	}

	/** The list's row view at a position, as the list shows it. */
	static View row(ListView list, int position) {
		AppRun.idle();
		// Children are only the rows laid out, indexed from the first visible position: with first
		// visible 0 and two children, position 1 gives child 1. Otherwise a 480 by 800 measure and
		// layout creates the children, and a row still off screen comes back null.
		if (list.getChildCount() > position - list.getFirstVisiblePosition()) {
			return list.getChildAt(position - list.getFirstVisiblePosition());
		}
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 800);
		return list.getChildAt(position - list.getFirstVisiblePosition());
	}

	/** Sets a course's times straight at the stand-in as its teacher (act 313; "" deletes them, act 314). */
	static void times(String courseID, String items) throws Exception {
		if (items.length() == 0) {
			post("act", "314", "id", courseID, "username", TEACHER);
		} else if (!post("act", "313", "id", courseID, "items", items, "username", TEACHER).contains("true")) {
			throw new AssertionError("times not set: " + courseID + " " + items);
		}
	}

	static String post(String... fields) throws Exception {
		// The fields are name and value pairs in turn.
		return AppRun.post(SCHEDULE, fields);
	}
}
