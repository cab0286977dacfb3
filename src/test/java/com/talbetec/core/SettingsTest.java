/*
 * Tests the Settings screen reached from the side menu's settings row. One test clicks each
 * checkbox and checks both the stored preference and the toast. It then drags the two notify-time
 * wheels with synthetic touch events and compares their labels with the hour array. The other test
 * logs out and checks that the connection and services have ended. It then logs in as another
 * account and checks that the stored id and role change.
 */
package com.talbetec.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;

import com.talbetec.AppRun;
import com.talbetec.R;
import com.talbetec.service.BaseXmpp;
import com.talbetec.tool.SharePreferenceUtil;
import com.talbetec.ui.LoginActivity;
import com.talbetec.ui.MainActivity;
import com.talbetec.view.WheelView;

import org.jivesoftware.smack.XMPPConnection;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Settings, reached from the side menu's settings row. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

	@Before
	public void setUp() {
		AppRun.fresh();
	}

	@After
	public void tearDown() {
		BaseXmpp.closeConnection();
	}

	private static SharePreferenceUtil share() {
		// The app's preference singleton, read to check what Settings wrote.
		return SharePreferenceUtil.getInstance(RuntimeEnvironment.getApplication());
	}

	private static View settings(MainActivity main) {
		// Opens Settings through the menu row and returns its fragment's view. content idles first
		// so the fragment is attached.
		main.findViewById(R.id.menu_frame).findViewById(R.id.menu_item_setting).performClick();
		return FrameTest.content(main).getView();
	}

	private static void drag(View v, float dy) {
		// A synthetic vertical drag. DOWN lands at the view's centre, then ten MOVEs follow 50 ms
		// apart, each a tenth further along dy, and UP comes at t+1000 at the full dy. For
		// example, dy -100 moves y by -10 per step. Idling afterwards lets the wheel's scroll
		// settle.
		long t = SystemClock.uptimeMillis();
		float x = v.getWidth() / 2f, y = v.getHeight() / 2f;
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		for (int i = 1; i <= 10; i++) {
			v.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 50, MotionEvent.ACTION_MOVE, x, y + dy * i / 10, 0));
		}
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 1000, MotionEvent.ACTION_UP, x, y + dy, 0));
		AppRun.idle();
	}

	/** Job 9: each checkbox is stored at once with its toast; the notify-time wheels move their labels. */
	@Test
	public void checkboxesStoredAndWheelsMoveLabels() throws Exception {
		View s = settings(AppRun.login("liming"));
		String open = RuntimeEnvironment.getApplication().getString(R.string.open);
		String closed = RuntimeEnvironment.getApplication().getString(R.string.closed);

		((CheckBox) s.findViewById(R.id.video_without_wifi)).performClick();
		assertTrue(share().getPullWifi());
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.look_video_without_wifi) + ":" + open,
				ShadowToast.getTextOfLatestToast());
		((CheckBox) s.findViewById(R.id.video_without_wifi)).performClick();
		assertFalse(share().getPullWifi());
		assertTrue(ShadowToast.getTextOfLatestToast().endsWith(":" + closed));
		((CheckBox) s.findViewById(R.id.soundSetting)).performClick();
		assertTrue(share().getPullSound());
		((CheckBox) s.findViewById(R.id.vibrateSetting)).performClick();
		assertTrue(share().getPullVibrate());
		((CheckBox) s.findViewById(R.id.groupSetting)).performClick();
		assertTrue(share().getPullGroupMsg());
		((CheckBox) s.findViewById(R.id.offlineFrinds)).performClick();
		assertTrue(share().getPullOffLineFrinds());
		((CheckBox) s.findViewById(R.id.messageNofify)).performClick();
		assertTrue(share().getPullMsgNotification());
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.message_nofification) + ":" + open,
				ShadowToast.getTextOfLatestToast());

		s.findViewById(R.id.nofify_time).performClick();
		assertEquals(View.VISIBLE, s.findViewById(R.id.layout_nofify_time).getVisibility());
		// Idles so the newly visible wheels are laid out with real heights before they are
		// dragged.
		AppRun.idle();
		String[] hours = RuntimeEnvironment.getApplication().getResources().getStringArray(R.array.hour_time);
		WheelView begin = (WheelView) s.findViewById(R.id.time_begin);
		WheelView end = (WheelView) s.findViewById(R.id.time_end);
		// Begin is dragged up and end is dragged down, each by half of begin's height. Both must
		// leave the middle item hours.length / 2, which the assertions take as the starting
		// position.
		drag(begin, -begin.getHeight() / 2f);
		drag(end, begin.getHeight() / 2f);
		assertNotEquals(hours.length / 2, begin.getCurrentItem());
		assertNotEquals(hours.length / 2, end.getCurrentItem());
		assertEquals(hours[begin.getCurrentItem()], CoreRun.text(s, R.id.txt_time_begin));
		assertEquals(hours[end.getCurrentItem()], CoreRun.text(s, R.id.txt_time_end));
		s.findViewById(R.id.btn_ok).performClick();
		assertEquals(View.GONE, s.findViewById(R.id.layout_nofify_time).getVisibility());
	}

	/** Job 9: logout ends the session and the services and opens login; another account then logs in at the first try. */
	@Test
	public void logoutThenLoginAgainAtFirstTry() throws Exception {
		MainActivity main = AppRun.login("wanglaoshi");
		// role(2) holds for the first account. After the second login role(1) holds, so the stored
		// role is replaced on login.
		assertTrue(AccountTest.role(2));
		XMPPConnection old = BaseXmpp.getConnection(main);
		// Empties the started-service queue left by login, so only stops are read after logout.
		FrameTest.services(false);
		settings(main).findViewById(R.id.logout).performClick();
		assertTrue(main.isFinishing());
		assertFalse(share().getLogined());
		assertFalse(old.isConnected());
		assertEquals(FrameTest.bothServices(), FrameTest.services(true));

		Activity login = AppRun.reach(main, LoginActivity.class);
		AppRun.typeLogin((LoginActivity) login, "liming", AppRun.PASSWORD);
		// The second account's login must lead to MainActivity at once, with no retry step.
		Activity next = AppRun.reach(login, MainActivity.class);
		assertTrue(next instanceof MainActivity);
		assertEquals("liming", share().getId());
		assertTrue(AccountTest.role(1));
	}
}
