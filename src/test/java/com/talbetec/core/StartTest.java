/*
 * Tests start-up from the launcher intent: the guide on a first run and login after it, the jump
 * to the main screen for a stored login, a stored password the server refuses, and the closes for
 * no network and no server. Each test begins with AppRun.fresh(). tearDown puts back the default
 * port and closes the shared connection, so a changed port or an open session never reaches the
 * next test.
 */
package com.talbetec.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.talbetec.AppRun;
import com.talbetec.R;
import com.talbetec.service.BaseXmpp;
import com.talbetec.service.Configuration;
import com.talbetec.tool.SharePreferenceUtil;
import com.talbetec.ui.GuidePage;
import com.talbetec.ui.LoginActivity;
import com.talbetec.ui.MainActivity;
import com.talbetec.ui.Splash;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Start-up from the launcher: guide on a first run, login, auto-login, and the error paths. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Before
	public void setUp() {
		AppRun.fresh();
	}

	@After
	public void tearDown() {
		// Restores the port that the no-server case changes, so later tests connect again.
		Configuration.SERVER_PORT = 5222;
		BaseXmpp.closeConnection();
	}

	/** Jobs 1 and 3: the first start shows the guide, whose last page leads to login; the next start goes to login. */
	@Test
	public void firstRunShowsGuideThenLogin() throws Exception {
		Activity a = AppRun.reach(AppRun.start(), GuidePage.class, LoginActivity.class);
		assertTrue(a instanceof GuidePage);
		assertTrue(AppRun.throughGuide(a) instanceof LoginActivity);

		// Closing the connection between the two starts makes the second one begin without a
		// session, as a new process would.
		BaseXmpp.closeConnection();
		assertTrue(CoreRun.start(GuidePage.class, LoginActivity.class) instanceof LoginActivity);
	}

	/** Job 1: an account that logged in before goes from the launcher straight to the main screen. */
	@Test
	public void loggedInAccountStartsOnMain() throws Exception {
		AppRun.login("liming");
		BaseXmpp.closeConnection(); // the app's process ends

		Activity a = CoreRun.start(MainActivity.class, LoginActivity.class);
		assertTrue(a instanceof MainActivity);
		assertTrue(BaseXmpp.getConnection(a).isAuthenticated());
	}

	/** Job 1 rule: a stored login that Prosody refuses (password changed) leads to the login screen, filled in. */
	@Test
	public void refusedStoredLoginGoesToLogin() throws Exception {
		SharePreferenceUtil share = SharePreferenceUtil.getInstance(RuntimeEnvironment.getApplication());
		// Stores a login with a wrong password and the logged-in flag, so the start tries to log
		// in automatically and is refused.
		share.setId("liming");
		share.setPasswd("changed");
		share.setLogined(true);
		Activity a = CoreRun.start(MainActivity.class, LoginActivity.class);
		assertTrue(a instanceof LoginActivity);
		assertFalse(BaseXmpp.getConnection(a).isAuthenticated());
		assertEquals("liming", CoreRun.text(a.getWindow().getDecorView(), R.id.login_edit_account));
	}

	/** Job 1 errors: no network shows its toast and closes after 5 s; Prosody down shows server_cannot_connent. */
	@Test
	public void noNetworkOrNoServerClosesWithToast() throws Exception {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo network = cm.getActiveNetworkInfo();
		// With no active network the splash shows its toast but does not close until the main
		// looper advances 5 s.
		shadowOf(cm).setActiveNetworkInfo(null);
		Activity splash = AppRun.open(AppRun.launcher());
		assertTrue(AppRun.toast(R.string.no_network_exiting));
		assertFalse(splash.isFinishing());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		assertTrue(splash.isFinishing());

		// Network is restored, so only the unreachable port makes the start fail.
		shadowOf(cm).setActiveNetworkInfo(network);
		Configuration.SERVER_PORT = 5299; // nothing listens there
		// AppRun.follow runs for up to 15 s, and the start must end back on a finishing Splash.
		Activity down = AppRun.follow(AppRun.open(AppRun.launcher()), 15000);
		assertTrue(down instanceof Splash);
		assertTrue(down.isFinishing());
		assertTrue(AppRun.toast(R.string.server_cannot_connent));
	}
}
