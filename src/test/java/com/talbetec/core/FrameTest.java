/*
 * Robolectric tests of the main frame after login: each side-menu row opening its content screen,
 * the own profile screens, screens left while background answers are pending, the search hint
 * colour, and exit. Every test begins with AppRun.fresh(). Each ends by clearing any
 * SecurityManager and closing the shared XMPP connection, so an exit trap or a live connection
 * never carries into the next test. ProfileTest and SettingsTest reuse the static helpers content,
 * shows, services and bothServices.
 */
package com.talbetec.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import com.talbetec.AppRun;
import com.talbetec.R;
import com.talbetec.service.BaseXmpp;
import com.talbetec.service.IMChatService;
import com.talbetec.service.IMContactService;
import com.talbetec.ui.MainActivity;
import com.talbetec.ui.MainAppCenter;
import com.talbetec.ui.MainSchedule;
import com.talbetec.ui.MainSession;
import com.talbetec.ui.MainStudySpace;
import com.talbetec.ui.MainTopic;
import com.talbetec.ui.MainYunKe;
import com.talbetec.ui.MyInfo;
import com.talbetec.ui.PersonalInfomation;
import com.talbetec.ui.Setting;

import java.security.Permission;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.jivesoftware.smack.XMPPConnection;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The main frame after login: side menu, own profile, exit. */
@RunWith(RobolectricTestRunner.class)
public class FrameTest {

	@Before
	public void setUp() {
		AppRun.fresh();
	}

	@After
	public void tearDown() {
		// The exit test installs NoExit. Clearing it here keeps System.exit from staying refused
		// in later tests if that test stops midway.
		System.setSecurityManager(null);
		BaseXmpp.closeConnection();
	}

	static Fragment content(MainActivity main) {
		// Idles the main looper first, so pending fragment transactions have committed before
		// content_frame is looked up.
		AppRun.idle();
		return main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
	}

	static boolean shows(final View root, final int id, final String text) throws Exception {
		// Polls for up to 15 s until the TextView's text equals text exactly, and returns false
		// when the time runs out. Profile texts arrive from background answers, so a single read
		// could come too early.
		return AppRun.until(new Callable<Boolean>() {
			public Boolean call() {
				return text.equals(CoreRun.text(root, id));
			}
		}, 15000);
	}

	static Set<String> services(boolean stopped) {
		Application app = RuntimeEnvironment.getApplication();
		Set<String> names = new HashSet<String>();
		Intent i;
		// Drains Robolectric's queue of started or stopped service intents into a set of class
		// names. The queue is consumed, so a later call sees only intents recorded after this one.
		// A service started twice gives one entry.
		while ((i = stopped ? shadowOf(app).getNextStoppedService() : shadowOf(app).getNextStartedService()) != null) {
			names.add(i.getComponent().getClassName());
		}
		return names;
	}

	static Set<String> bothServices() {
		// The two services the app must start after login and stop on exit or logout.
		Set<String> both = new HashSet<String>();
		both.add(IMContactService.class.getName());
		both.add(IMChatService.class.getName());
		return both;
	}

	/** Job 6: the header shows act 110's name and signature, contacts come first, both services start, each row opens its screen. */
	@Test
	public void menuRowsOpenTheirScreens() throws Exception {
		MainActivity main = AppRun.login("liming");
		View menu = main.findViewById(R.id.menu_frame);
		assertTrue(shows(menu, R.id.user_name, "李明"));
		assertEquals("好好学习", CoreRun.text(menu, R.id.user_sign));
		assertTrue(content(main) instanceof MainSession);
		assertEquals(bothServices(), services(false));

		int[] rows = { R.id.menu_item_study, R.id.menu_item_topic, R.id.menu_item_yunke, R.id.menu_item_schedule,
				R.id.menu_item_app, R.id.menu_item_setting, R.id.menu_item_friends, R.id.avatar_info };
		Class<?>[] screens = { MainStudySpace.class, MainTopic.class, MainYunKe.class, MainSchedule.class,
				MainAppCenter.class, Setting.class, MainSession.class, PersonalInfomation.class };
		// rows[i] and screens[i] are paired by position. The menu is reopened before each click
		// because each click must close it, which the last assertion of the loop checks.
		for (int i = 0; i < rows.length; i++) {
			main.getSlidingMenu().showMenu();
			menu.findViewById(rows[i]).performClick();
			assertTrue(screens[i].getSimpleName(), screens[i].isInstance(content(main)));
			assertFalse(main.getSlidingMenu().isMenuShowing());
		}
	}

	/** Job 7: the menu header's profile and Settings' "my info" show act 110's fields. */
	@Test
	public void profileScreensShowAct110() throws Exception {
		MainActivity main = AppRun.login("wanglaoshi");
		main.findViewById(R.id.menu_frame).findViewById(R.id.avatar_info).performClick();
		View info = content(main).getView();
		assertTrue(shows(info, R.id.user_real_name, "王老师"));
		assertEquals("教书育人", CoreRun.text(info, R.id.user_sigin));
		assertEquals("云家校实验小学", CoreRun.text(info, R.id.user_school));
		assertEquals("一年级一班", CoreRun.text(info, R.id.user_class));

		main.findViewById(R.id.menu_frame).findViewById(R.id.menu_item_setting).performClick();
		content(main).getView().findViewById(R.id.layout_my_info).performClick();
		Activity my = AppRun.reach(main, MyInfo.class);
		View v = my.getWindow().getDecorView();
		assertTrue(shows(v, R.id.user_name, "王老师"));
		assertEquals("教书育人", CoreRun.text(v, R.id.user_sigin));
		assertEquals("云家校实验小学", CoreRun.text(v, R.id.user_school));
		assertEquals("一年级一班", CoreRun.text(v, R.id.user_class));
	}

	/** Job 6 rule: screens left or gone while their answers are on the way: the own profile, a main screen gone and one left (state saved) during its background login; the one left shows the contacts on return. */
	@Test
	public void leavingWhileAnswersRun() throws Exception {
		MainActivity main = AppRun.login(AppRun.newUser("c", "新同学"));
		main.findViewById(R.id.menu_frame).findViewById(R.id.avatar_info).performClick();
		// The pending transactions are run without idling the looper, so each screen's answers
		// stay queued while the next screen replaces it.
		main.getSupportFragmentManager().executePendingTransactions();
		main.findViewById(R.id.menu_frame).findViewById(R.id.menu_item_setting).performClick();
		main.getSupportFragmentManager().executePendingTransactions();
		// no idling in these steps: the logins' and act 110's answers wait on the main looper
		ActivityController<MainActivity> left = Robolectric.buildActivity(MainActivity.class).create().start().postCreate(null).resume();
		left.pause().saveInstanceState(new Bundle()).stop();
		Robolectric.buildActivity(MainActivity.class).create().start().postCreate(null).resume().pause().stop().destroy();
		final CountDownLatch logins = new CountDownLatch(1);
		// SERIAL_EXECUTOR runs tasks in order, so once this latch opens every AsyncTask queued
		// before it, the background logins among them, has finished. The await gives up after 15 s
		// without failing.
		AsyncTask.SERIAL_EXECUTOR.execute(new Runnable() {
			public void run() {
				logins.countDown();
			}
		});
		logins.await(15, TimeUnit.SECONDS);
		// A condition that is never true makes until run for the full 3 s, so queued answers reach
		// the stopped activity and the destroyed one.
		AppRun.until(new Callable<Boolean>() {
			public Boolean call() {
				return false; // the act 110 answers arrive meanwhile
			}
		}, 3000);
		left.start().resume();
		assertTrue(content(left.get()) instanceof MainSession);
	}

	/** The search boxes' hint is drawn in an opaque colour. */
	@Test
	public void searchHintIsVisible() {
		View v = LayoutInflater.from(RuntimeEnvironment.getApplication()).inflate(R.layout.find_friend, null);
		// Alpha 0xFF is fully opaque, so any transparency in the hint colour gives a smaller value
		// and fails this check.
		assertEquals(0xFF, Color.alpha(((EditText) v.findViewById(R.id.edt_friend)).getCurrentHintTextColor()));
	}

	/** Stands in for the process end: System.exit is refused and its status kept. */
	static class NoExit extends SecurityManager {
		/**
		 * The field is volatile because checkExit can run on a thread other than the test thread
		 * that polls it.
		 */
		volatile Integer status;

		/**
		 * Both permission checks are empty, so installing this manager refuses nothing but exit.
		 */
		public void checkPermission(Permission perm) {
		}

		public void checkPermission(Permission perm, Object context) {
		}

		public void checkExit(int s) {
			status = s;
			// Throwing keeps System.exit from ending the JVM, and the exit caller receives the
			// SecurityException.
			throw new SecurityException("exit " + s);
		}
	}

	/** Job 10: exit from the menu row and from a long BACK: confirm, then the connection closes, both services stop, the app ends. */
	@Test
	public void exitClosesConnectionAndServices() throws Exception {
		MainActivity main = AppRun.login("zhanghua");
		XMPPConnection conn = BaseXmpp.getConnection(main);
		// Empties the started-service queue that login filled.
		services(false);
		final NoExit exit = new NoExit();
		System.setSecurityManager(exit);

		main.findViewById(R.id.menu_frame).findViewById(R.id.menu_item_exit).performClick();
		CoreRun.dialogWith(R.id.dialog_positive).findViewById(R.id.dialog_positive).performClick();
		assertTrue(main.isFinishing());
		// Exit follows the confirm click asynchronously, so the status is polled. 0 is the
		// expected exit code.
		assertTrue(AppRun.until(new Callable<Boolean>() {
			public Boolean call() {
				return exit.status != null;
			}
		}, 15000));
		assertEquals(0, exit.status.intValue());
		assertFalse(conn.isConnected());
		assertEquals(bothServices(), services(true));

		// No SecurityManager is installed while the app restarts. It is installed again just
		// before the long BACK.
		System.setSecurityManager(null);
		main = (MainActivity) CoreRun.start(MainActivity.class); // logged in before: straight to main
		conn = BaseXmpp.getConnection(main);
		// The status is reset so the next assertion reflects only the long-press path.
		exit.status = null;
		System.setSecurityManager(exit);
		// A BACK key-down with repeat count 1 and FLAG_LONG_PRESS, with zero times, meta state,
		// device and scan code, is a held BACK for the activity.
		main.dispatchKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK, 1, 0, 0, 0,
				KeyEvent.FLAG_LONG_PRESS));
		// On this path exit can be reached inside the click itself, so performClick may throw the
		// SecurityException from NoExit.
		try {
			CoreRun.dialogWith(R.id.dialog_positive).findViewById(R.id.dialog_positive).performClick();
		} catch (SecurityException e) {
			// the process would end here
		}
		assertEquals(0, exit.status.intValue());
		assertFalse(conn.isConnected());
		assertEquals(bothServices(), services(true));
		assertTrue(main.isFinishing());
	}
}
