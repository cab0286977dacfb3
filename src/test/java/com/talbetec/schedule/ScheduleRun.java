package com.talbetec.schedule;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.talbetec.AppRun;
import com.talbetec.R;
import com.talbetec.service.BaseXmpp;
import com.talbetec.tool.Config;
import com.talbetec.tool.SharePreferenceUtil;
import com.talbetec.ui.CourseSchedule;
import com.talbetec.ui.EveryDayCouse;
import com.talbetec.ui.GuidePage;
import com.talbetec.ui.LoginActivity;
import com.talbetec.ui.MainActivity;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Calendar;
import java.util.Scanner;
import java.util.concurrent.Callable;

import org.robolectric.RuntimeEnvironment;

/** The timetable tests' way in: a seed account logged in through the app, and the side menu's schedule row. */
class ScheduleRun {

	static final String SCHEDULE = "http://127.0.0.1:18080/schedule";
	static final String TEACHER = "wanglaoshi";
	static final String STUDENT = "liming";

	/** Today as the timetable counts days: 1 Monday .. 7 Sunday. */
	static int today() {
		return (Calendar.getInstance().get(Calendar.DAY_OF_WEEK) + 5) % 7 + 1;
	}

	/** Starts the app, goes through the guide to the login screen and logs the user in: the main screen. */
	static MainActivity login(String user, final int role) throws Exception {
		AppRun.servers();
		BaseXmpp.closeConnection();
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
		Activity a = reach(AppRun.open(launch), GuidePage.class, LoginActivity.class);
		while (a instanceof GuidePage) {
			// the guide's last page turns its button off and goes on
			View next = a.findViewById(R.id.btn_guide_next);
			next.performClick();
			AppRun.idle();
			if (!next.isEnabled()) {
				a = reach(a, LoginActivity.class);
			}
		}
		((EditText) a.findViewById(R.id.login_edit_account)).setText(user);
		((EditText) a.findViewById(R.id.password)).setText("123456");
		a.findViewById(R.id.login).performClick();
		final Activity login = a;
		a = reach(a, MainActivity.class);
		if (!(a instanceof MainActivity)) {
			throw new AssertionError("not logged in: " + AppRun.screen(login));
		}
		final SharePreferenceUtil share = new SharePreferenceUtil(a, Config.SHARE_FILE);
		if (!AppRun.until(new Callable<Boolean>() {
			public Boolean call() {
				return share.getRole() == role;
			}
		}, 10000)) {
			throw new AssertionError("stored role " + share.getRole() + " after logging in as " + user);
		}
		return (MainActivity) a;
	}

	/** Follows started screens until one of the given classes is open. */
	static Activity reach(Activity a, Class<?>... targets) throws Exception {
		long end = System.currentTimeMillis() + 20000;
		while (System.currentTimeMillis() < end) {
			for (Class<?> t : targets) {
				if (t.isInstance(a) && !a.isFinishing() && shadowOf(a).peekNextStartedActivity() == null) {
					return a;
				}
			}
			AppRun.idle();
			Intent next = shadowOf(a).getNextStartedActivity();
			if (next != null && next.getComponent() != null) {
				a = AppRun.open(next);
				continue;
			}
			Thread.sleep(50);
		}
		return a;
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
				return c.isInstance(main.getSupportFragmentManager().findFragmentById(R.id.schedule_content_frame))
						&& main.getSupportFragmentManager().findFragmentById(R.id.schedule_content_frame).getView() != null;
			}
		}, 10000);
		return main.getSupportFragmentManager().findFragmentById(R.id.schedule_content_frame);
	}

	/** The texts of the spans drawn in a day column of the week grid, one per line. */
	static String day(CourseSchedule week, int day) {
		int[] ids = { R.id.day_1, R.id.day_2, R.id.day_3, R.id.day_4, R.id.day_5, R.id.day_6, R.id.day_7 };
		return texts(week.getView().findViewById(ids[day - 1]));
	}

	/** The next screen the activity started, opened. */
	static Activity next(Activity from) throws Exception {
		Intent next = shadowOf(from).getNextStartedActivity();
		if (next == null) {
			throw new AssertionError("nothing started from " + from.getClass().getSimpleName());
		}
		return AppRun.open(next);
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
		StringBuilder body = new StringBuilder();
		for (int i = 0; i < fields.length; i += 2) {
			body.append(i > 0 ? "&" : "").append(fields[i]).append('=').append(URLEncoder.encode(fields[i + 1], "UTF-8"));
		}
		HttpURLConnection c = (HttpURLConnection) new URL(SCHEDULE).openConnection();
		c.setDoOutput(true);
		OutputStream out = c.getOutputStream();
		out.write(body.toString().getBytes("UTF-8"));
		out.close();
		InputStream in = c.getInputStream();
		String answer = new Scanner(in, "UTF-8").useDelimiter("\\A").next();
		in.close();
		return answer;
	}

	/** The texts a view and its children show, one per line. */
	static String texts(View v) {
		StringBuilder sb = new StringBuilder();
		if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
			sb.append(((TextView) v).getText()).append('\n');
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				sb.append(texts(((ViewGroup) v).getChildAt(i)));
			}
		}
		return sb.toString();
	}
}
