/*
 * Tests login and registration from the launcher against the XMPP server, including their error
 * toasts. Login and registration are checked through the saved account in SharePreferenceUtil (id,
 * password, JID, logged-in flag, and the role that role waits for). Each test starts from
 * AppRun.fresh, and tearDown closes the shared BaseXmpp connection so the next test starts without
 * it. registerWhenConnectedLate changes the static Configuration.SERVER_PORT to force a failed
 * connection and must set it back to 5222 before it registers.
 */
package com.talbetec.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.talbetec.AppRun;
import com.talbetec.R;
import com.talbetec.service.BaseXmpp;
import com.talbetec.service.Configuration;
import com.talbetec.tool.SharePreferenceUtil;
import com.talbetec.ui.GuidePage;
import com.talbetec.ui.LoginActivity;
import com.talbetec.ui.MainActivity;
import com.talbetec.ui.Register;

import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Log in and register, from the launcher, with their error paths. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {

	@Before
	public void setUp() {
		AppRun.fresh();
	}

	@After
	public void tearDown() {
		// The connection is static and shared by BaseXmpp, so it is closed after every test;
		// otherwise the next test would start already connected.
		BaseXmpp.closeConnection();
	}

	private static SharePreferenceUtil share() {
		// The preference store of the application under test, where login and registration save
		// the account.
		return SharePreferenceUtil.getInstance(RuntimeEnvironment.getApplication());
	}

	/** Waits until the menu's act 110 answer has stored this account's role. */
	static boolean role(final int role) throws Exception {
		// Returns false if the stored role has not become the given value within 15000 ms.
		return AppRun.until(new Callable<Boolean>() {
			public Boolean call() {
				return share().getRole() == role;
			}
		}, 15000);
	}

	/** Job 4: account and password log in on Prosody, are stored, and the main screen opens with this account's role. */
	@Test
	public void loginOpensMainAndStoresAccount() throws Exception {
		MainActivity main = AppRun.login("wanglaoshi");
		assertTrue(BaseXmpp.getConnection(main).isAuthenticated());
		assertEquals("wanglaoshi", share().getId());
		assertEquals(AppRun.PASSWORD, share().getPasswd());
		assertTrue(share().getLogined());
		// The stored JID is the account at the server's domain with the resource "Smack".
		assertEquals("wanglaoshi@yunjiaxiao/Smack", share().getJid());
		// Role 2 is the same value a registration with the teacher radio button stores.
		assertTrue(role(2));
	}

	/** Job 4 errors: wrong password, empty account, empty password each have their toast and stay on login. */
	@Test
	public void loginErrorsShowTheirToasts() throws Exception {
		LoginActivity login = AppRun.loginScreen();
		// All three attempts are made on the same login screen one after another, each with its
		// own toast.
		AppRun.typeLogin(login, "liming", "wrong");
		assertTrue(AppRun.toast(R.string.user_name_pwd_error));
		AppRun.typeLogin(login, "", AppRun.PASSWORD);
		assertTrue(AppRun.toast(R.string.error_name_null));
		AppRun.typeLogin(login, "liming", "");
		assertTrue(AppRun.toast(R.string.error_pwd_null));
		// reach returning the same login activity shows that no other screen was opened.
		assertTrue(AppRun.reach(login, LoginActivity.class) == login);
		// None of the failed attempts stores an account id.
		assertEquals(null, share().getId());
	}

	/** Job 5: in-band registration with real name and role, stored like a login, then the guide and the main screen. */
	@Test
	public void registerLogsInAndShowsGuide() throws Exception {
		String user = CoreRun.newName();
		Register r = CoreRun.registerScreen(AppRun.loginScreen());
		// Registering as a teacher with a real name; the role and the name are checked later from
		// the menu.
		CoreRun.typeRegister(r, user, AppRun.PASSWORD, "测试老师", R.id.radio_teacher);
		assertTrue(AppRun.toast(R.string.register_success));
		Activity guide = AppRun.reach(r, GuidePage.class);
		assertTrue(guide instanceof GuidePage);
		assertEquals(user, share().getId());
		assertEquals(AppRun.PASSWORD, share().getPasswd());
		assertTrue(share().getLogined());
		assertEquals(user + "@yunjiaxiao/Smack", share().getJid());

		MainActivity main = (MainActivity) AppRun.reach(AppRun.throughGuide(guide), MainActivity.class);
		final android.view.View menu = main.findViewById(R.id.menu_frame);
		// The real name appears in the menu once the server's answer has come, so it is waited for
		// up to 15000 ms.
		assertTrue(AppRun.until(new Callable<Boolean>() {
			public Boolean call() {
				return "测试老师".equals(CoreRun.text(menu, R.id.user_name));
			}
		}, 15000));
		assertTrue(role(2));

		BaseXmpp.closeConnection(); // next start: auto-login
		// With the account stored and the connection closed, a new start goes to MainActivity
		// through auto-login, not to LoginActivity.
		assertTrue(CoreRun.start(MainActivity.class, LoginActivity.class) instanceof MainActivity);
	}

	/** Job 5 errors: an empty field (no progress left up), a name that exists, a name Prosody refuses. */
	@Test
	public void registerErrorsShowTheirToasts() throws Exception {
		Register r = CoreRun.registerScreen(AppRun.loginScreen());
		CoreRun.typeRegister(r, CoreRun.newName(), AppRun.PASSWORD, "", R.id.radio_student);
		assertTrue(AppRun.toast(R.string.real_name_pwd_null));
		// After the empty-field toast no progress dialog may stay showing.
		assertFalse(ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
		CoreRun.typeRegister(r, "liming", AppRun.PASSWORD, "李明", R.id.radio_student);
		// The name of an existing account gives the user_exit toast.
		assertTrue(AppRun.toast(R.string.user_exit));
		// A name with a space is refused by the server, which gives the register_params_error
		// toast.
		CoreRun.typeRegister(r, "a b", AppRun.PASSWORD, "空格", R.id.radio_student);
		assertTrue(AppRun.toast(R.string.register_params_error));
		assertTrue(AppRun.reach(r, Register.class) == r);
		assertEquals(null, share().getId());
	}

	/** Job 5: the server unreachable when the screen opens and reachable at the tap: registered, logged in, on to the guide. */
	@Test
	public void registerWhenConnectedLate() throws Exception {
		LoginActivity login = AppRun.loginScreen();
		BaseXmpp.closeConnection();
		// Port 1 makes the connection attempt on opening the register screen fail, which is what
		// gives the not-connected toast.
		Configuration.SERVER_PORT = 1;
		login.findViewById(R.id.btn_regist).performClick();
		Register r = (Register) AppRun.reach(login, Register.class);
		assertTrue(AppRun.toast(R.string.error_login_server_not_connected));
		// 5222 is the standard XMPP client port; it must be back before the tap, and the static
		// field would otherwise stay at 1 for later tests.
		Configuration.SERVER_PORT = 5222;
		CoreRun.typeRegister(r, CoreRun.newName(), AppRun.PASSWORD, "新同学", R.id.radio_student);
		// The tap connects again, registers and logs in, and then goes on to the guide.
		assertTrue(AppRun.toast(R.string.register_success));
		assertTrue(AppRun.reach(r, GuidePage.class) instanceof GuidePage);
	}
}
