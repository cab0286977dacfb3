package com.talbetec.study;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.talbetec.AppRun;
import com.talbetec.R;
import com.talbetec.pulltoreflash.PullToRefreshListView;
import com.talbetec.service.BaseXmpp;
import com.talbetec.tool.SharePreferenceUtil;
import com.talbetec.ui.GuidePage;
import com.talbetec.ui.LoginActivity;
import com.talbetec.ui.MainActivity;

import java.util.concurrent.Callable;

import org.jivesoftware.smack.AccountManager;
import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.XMPPConnection;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** A new user in the app: an account on Prosody, logged in from the launcher to the main screen. */
public class StudyRun {
	static final String PWD = "123456";

	/** Registers a new account on Prosody and returns its user name. */
	static String register(String prefix) throws Exception {
		AppRun.servers();
		BaseXmpp.closeConnection();
		String user = prefix + (System.nanoTime() % 1000000);
		ConnectionConfiguration config = new ConnectionConfiguration("127.0.0.1", 5222, "yunjiaxiao");
		config.setSecurityMode(ConnectionConfiguration.SecurityMode.disabled);
		XMPPConnection c = new XMPPConnection(config);
		c.connect();
		new AccountManager(c).createAccount(user, PWD);
		c.disconnect();
		return user;
	}

	/** From the launcher through the guide and the login screen to the main screen's content. */
	static MainActivity login(String user) throws Exception {
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
		Activity a = reach(AppRun.open(launch), GuidePage.class, LoginActivity.class);
		while (a instanceof GuidePage) {
			a.findViewById(R.id.btn_guide_next).performClick();
			if (!a.findViewById(R.id.btn_guide_next).isEnabled()) {
				a = reach(a, LoginActivity.class);
			}
		}
		((EditText) a.findViewById(R.id.login_edit_account)).setText(user);
		((EditText) a.findViewById(R.id.password)).setText(PWD);
		a.findViewById(R.id.login).performClick();
		final MainActivity main = (MainActivity) reach(a, MainActivity.class);
		AppRun.until(new Callable<Boolean>() {
			public Boolean call() {
				return main.getSupportFragmentManager().findFragmentById(R.id.content_frame) != null;
			}
		}, 15000);
		return main;
	}

	/** A new user on the main screen. */
	static MainActivity newUser() throws Exception {
		return login(register("st"));
	}

	/** A user who logged in before, for screens opened by their own intent. */
	static String loggedIn() throws Exception {
		String user = register("st");
		SharePreferenceUtil.getInstance(RuntimeEnvironment.getApplication()).setId(user);
		return user;
	}

	/** Taps a side menu row and waits for the screen it puts in place. */
	static void menu(MainActivity main, int row) throws Exception {
		main.findViewById(row).performClick();
		AppRun.idle();
	}

	/** Waits until the fragment in the frame is of the class, returning it. */
	@SuppressWarnings("unchecked")
	static <T extends Fragment> T fragment(final MainActivity main, final int frame, final Class<T> c) throws Exception {
		AppRun.until(new Callable<Boolean>() {
			public Boolean call() {
				return c.isInstance(main.getSupportFragmentManager().findFragmentById(frame));
			}
		}, 10000);
		return (T) main.getSupportFragmentManager().findFragmentById(frame);
	}

	/** Waits until the list holds at least n rows besides its headers. */
	static boolean rows(final ListView list, final int n) throws Exception {
		return AppRun.until(new Callable<Boolean>() {
			public Boolean call() {
				return list.getAdapter() != null && list.getAdapter().getCount() - list.getHeaderViewsCount() >= n;
			}
		}, 10000);
	}

	/** Picks an entry of the action bar's list navigation, as its drop-down does. */
	static void nav(Activity a, int position) {
		Spinner s = find(a.getWindow().getDecorView(), Spinner.class, null);
		s.setSelection(position);
		AppRun.idle();
	}

	/** Taps the shown view with this text (a row, a button, an action bar item). */
	static void tap(Activity a, String text) {
		find(a.getWindow().getDecorView(), TextView.class, text).performClick();
		AppRun.idle();
	}

	/** Pulls the list down past its header and lets go. */
	static void pull(PullToRefreshListView ptr) {
		long t = SystemClock.uptimeMillis();
		float[] ys = { 10, 60, 200, 600, 600 };
		int[] actions = { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE,
				MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP };
		for (int i = 0; i < ys.length; i++) {
			MotionEvent e = MotionEvent.obtain(t, t + i * 20, actions[i], 100, ys[i], 0);
			ptr.dispatchTouchEvent(e);
			e.recycle();
		}
		AppRun.idle();
	}

	/** A text of the row showing adapter item `item` (headers not counted), e.g. its resource name. */
	static String row(ListView list, int item, int textId) {
		int position = item + list.getHeaderViewsCount();
		View v = list.getAdapter().getView(position, null, list);
		return ((TextView) v.findViewById(textId)).getText().toString();
	}

	/** Taps the list row at a list position, as a touch on it does. */
	static void click(ListView list, int position) {
		list.performItemClick(list.getAdapter().getView(position, null, list), position, list.getAdapter().getItemId(position));
		AppRun.idle();
	}

	/** The drawable resource an image button shows. */
	static int icon(Activity a, int id) {
		return shadowOf(((ImageView) a.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	/** Waits for a toast with this text. */
	static boolean toast(final String text) throws Exception {
		return AppRun.until(new Callable<Boolean>() {
			public Boolean call() {
				return text.equals(ShadowToast.getTextOfLatestToast());
			}
		}, 15000);
	}

	@SuppressWarnings("unchecked")
	static <T extends View> T find(View v, Class<T> c, String text) {
		if (v.getVisibility() != View.VISIBLE) {
			return null;
		}
		if (c.isInstance(v) && (text == null || text.equals(((TextView) v).getText().toString()))) {
			return (T) v;
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				T found = find(((ViewGroup) v).getChildAt(i), c, text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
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
}
