package com.talbetec.core;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.talbetec.AppRun;
import com.talbetec.R;
import com.talbetec.service.BaseXmpp;
import com.talbetec.service.Configuration;
import com.talbetec.ui.GuidePage;
import com.talbetec.ui.LoginActivity;
import com.talbetec.ui.MainActivity;
import com.talbetec.ui.Register;

import java.util.concurrent.Callable;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The account screens driven as a user drives them, from the launcher on. */
public class CoreRun {
	static final String PWD = "123456";

	/** Each test is a fresh process: no shared connection left from an earlier test. */
	static void fresh() {
		AppRun.servers();
		Configuration.SERVER_PORT = 5222;
		BaseXmpp.closeConnection();
	}

	static String newName() {
		return "c" + (System.nanoTime() % 100000000);
	}

	/** Follows started screens until one of the targets is open and stays. */
	static Activity reach(Activity a, Class<?>... targets) throws Exception {
		long end = System.currentTimeMillis() + 20000;
		while (System.currentTimeMillis() < end) {
			AppRun.idle();
			Intent next = shadowOf(a).getNextStartedActivity();
			if (next != null && next.getComponent() != null) {
				a = AppRun.open(next);
				end = System.currentTimeMillis() + 20000;
				continue;
			}
			for (Class<?> t : targets) {
				if (t.isInstance(a) && !a.isFinishing()) {
					return a;
				}
			}
			Thread.sleep(50);
		}
		return a;
	}

	/** The launcher intent, as AppRun.start() opens it, followed until one of the targets stays. */
	static Activity start(Class<?>... targets) throws Exception {
		AppRun.servers();
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
		return reach(AppRun.open(launch), targets);
	}

	/** Launcher, then the guide pages on a first run, then the login screen. */
	static LoginActivity loginScreen() throws Exception {
		Activity a = start(GuidePage.class, LoginActivity.class);
		a = throughGuide(a);
		return (LoginActivity) reach(a, LoginActivity.class);
	}

	/** Taps "next" through the guide pages; the last one leaves the guide. */
	static Activity throughGuide(Activity a) throws Exception {
		while (a instanceof GuidePage && !a.isFinishing()) {
			a.findViewById(R.id.btn_guide_next).performClick();
			AppRun.idle();
			Intent next = shadowOf(a).getNextStartedActivity();
			if (next != null) {
				return AppRun.open(next);
			}
			if (!a.findViewById(R.id.btn_guide_next).isEnabled()) {
				a = reach(a, LoginActivity.class, MainActivity.class);
			}
		}
		return a;
	}

	/** Types account and password on the login screen and taps login. */
	static void typeLogin(LoginActivity login, String user, String pwd) {
		((EditText) login.findViewById(R.id.login_edit_account)).setText(user);
		((EditText) login.findViewById(R.id.password)).setText(pwd);
		login.findViewById(R.id.login).performClick();
	}

	/** From the launcher to the main screen, logged in as the user. */
	static MainActivity login(String user) throws Exception {
		LoginActivity login = loginScreen();
		typeLogin(login, user, PWD);
		return (MainActivity) reach(login, MainActivity.class);
	}

	/** The register screen from the login screen's register button, connected. */
	static Register registerScreen(LoginActivity login) throws Exception {
		login.findViewById(R.id.btn_regist).performClick();
		final Register r = (Register) reach(login, Register.class);
		AppRun.until(new Callable<Boolean>() {
			public Boolean call() throws Exception {
				java.lang.reflect.Field f = Register.class.getDeclaredField("conn");
				f.setAccessible(true);
				return f.get(r) != null;
			}
		}, 15000);
		return r;
	}

	static void typeRegister(Register r, String user, String pwd, String realName, int roleId) {
		((EditText) r.findViewById(R.id.user_name)).setText(user);
		((EditText) r.findViewById(R.id.user_pwd)).setText(pwd);
		((EditText) r.findViewById(R.id.user_real_name)).setText(realName);
		r.findViewById(roleId).performClick();
		r.findViewById(R.id.btn_fun_next).performClick();
	}

	/** Waits for a toast with the given text. */
	static boolean toast(final int res) throws Exception {
		final String text = RuntimeEnvironment.getApplication().getString(res);
		return AppRun.until(new Callable<Boolean>() {
			public Boolean call() {
				return ShadowToast.showedToast(text);
			}
		}, 15000);
	}

	/** The text a view of the menu (left) or the content shows. */
	static String text(android.view.View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	/** Waits for a shown dialog holding the given view id and returns it. */
	static Dialog dialogWith(final int id) throws Exception {
		AppRun.until(new Callable<Boolean>() {
			public Boolean call() {
				Dialog d = ShadowDialog.getLatestDialog();
				return d != null && d.isShowing() && d.findViewById(id) != null;
			}
		}, 15000);
		return ShadowDialog.getLatestDialog();
	}
}
