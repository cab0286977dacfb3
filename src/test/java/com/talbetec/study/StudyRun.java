package com.talbetec.study;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.widget.EditText;
import android.widget.ListView;

import com.talbetec.AppRun;
import com.talbetec.R;
import com.talbetec.service.BaseXmpp;
import com.talbetec.ui.GuidePage;
import com.talbetec.ui.LoginActivity;
import com.talbetec.ui.MainActivity;

import java.util.concurrent.Callable;

import org.jivesoftware.smack.AccountManager;
import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.XMPPConnection;
import org.robolectric.RuntimeEnvironment;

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
			a = reach(a, LoginActivity.class, GuidePage.class);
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
