/*
 * Helpers that drive the account screens the way a user does: opening the launcher through AppRun,
 * reaching registration from the login screen, filling in the register form, reading view text and
 * waiting for dialogs. Every wait goes through AppRun.until with a 15 s limit. It polls a
 * condition instead of sleeping for a fixed time.
 */
package com.talbetec.core;

import android.app.Activity;
import android.app.Dialog;
import android.widget.EditText;
import android.widget.TextView;

import com.talbetec.AppRun;
import com.talbetec.R;
import com.talbetec.ui.LoginActivity;
import com.talbetec.ui.Register;

import java.util.concurrent.Callable;

import org.robolectric.shadows.ShadowDialog;

/** The account screens driven as a user drives them, from the launcher on. */
public class CoreRun {
	static String newName() {
		// Builds "c" plus nanoTime modulo 100000000, so two calls in one run differ. For example,
		// nanoTime 123456789012 gives "c56789012". The suffix repeats every 100000000 ns.
		return "c" + (System.nanoTime() % 100000000);
	}

	/** The launcher intent, followed until one of the targets stays. */
	static Activity start(Class<?>... targets) throws Exception {
		// AppRun.servers() runs before the launcher intent is opened, so whatever it prepares is
		// ready when the first screen starts.
		AppRun.servers();
		return AppRun.reach(AppRun.open(AppRun.launcher()), targets);
	}

	/** The register screen from the login screen's register button, connected. */
	static Register registerScreen(LoginActivity login) throws Exception {
		login.findViewById(R.id.btn_regist).performClick();
		final Register r = (Register) AppRun.reach(login, Register.class);
		// Reads Register's private field conn by reflection and treats the screen as connected
		// once it is non-null. The result of until is ignored, so r is returned even if 15 s pass.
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
		// roleId is the id of a role radio button, such as R.id.radio_student. It is clicked
		// rather than set, so the screen's own listener records the choice before the next button
		// submits.
		r.findViewById(roleId).performClick();
		r.findViewById(R.id.btn_fun_next).performClick();
	}

	/** The text a view of the menu (left) or the content shows. */
	static String text(android.view.View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	/** Waits for a shown dialog holding the given view id and returns it. */
	static Dialog dialogWith(final int id) throws Exception {
		// Polls the latest dialog until it is showing and contains the id. The last line reads the
		// latest dialog again, so after a timeout it may be null or lack the id.
		AppRun.until(new Callable<Boolean>() {
			public Boolean call() {
				Dialog d = ShadowDialog.getLatestDialog();
				return d != null && d.isShowing() && d.findViewById(id) != null;
			}
		}, 15000);
		return ShadowDialog.getLatestDialog();
	}
}
