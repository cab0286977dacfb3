/*
 * Boots the app with AppRun.start under Robolectric and prints which screen the launcher reached.
 * The test passes only when that screen is the guide pages or the login screen.
 */
package com.talbetec;

import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.talbetec.ui.GuidePage;
import com.talbetec.ui.LoginActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The README's start: the app from its launcher, printing the screen it reaches. */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

	@Test
	public void startsOnGuideOrLogin() throws Exception {
		Activity reached = AppRun.start();
		System.out.println(AppRun.screen(reached));
		// Either screen counts, since the test accepts both the guide pages and the login screen
		// as the launcher's first stop.
		assertTrue(reached instanceof GuidePage || reached instanceof LoginActivity);
	}
}
