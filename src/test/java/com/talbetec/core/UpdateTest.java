/*
 * Robolectric tests of the self-update flow. Each test writes an update.json under
 * target/backend/data that advertises version 9.9 with code 99, starts the backend and the
 * launcher, and drives the dialog that appears. updateDialog writes that setting and deletes it in
 * a finally block, and tearDown deletes it again and closes the shared BaseXmpp connection, so no
 * test leaves state for the next. A separate test drives UpdateManager directly through its
 * callback interface to check that a download cancelled and then restarted still completes.
 */
package com.talbetec.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;

import com.talbetec.AppRun;
import com.talbetec.R;
import com.talbetec.service.BaseXmpp;
import com.talbetec.tool.Config;
import com.talbetec.tool.UpdateManager;
import com.talbetec.ui.GuidePage;
import com.talbetec.ui.LoginActivity;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Self-update: the stand-in's latest version is set above the manifest's for the check, then set back. */
@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
	/**
	 * Resolved against user.dir, so the path depends on the directory the tests are run from.
	 */
	private static final File SETTING = new File(System.getProperty("user.dir"), "target/backend/data/update.json");

	@Before
	public void setUp() throws Exception {
		AppRun.fresh();
	}

	@After
	public void tearDown() {
		// Deleting a file that is already gone only returns false, so this has no effect after
		// updateDialog's own delete.
		SETTING.delete();
		// Closes the connection kept in BaseXmpp so the next test starts without it.
		BaseXmpp.closeConnection();
	}

	/** Starts the launcher with a newer version at the stand-in and returns the update dialog. */
	private static Dialog updateDialog(Activity[] splash) throws Exception {
		// The name field becomes the saved file name, which updateDownloadsAndInstalls checks
		// under Config.DOWNLOAD_FILE.
		Files.write(SETTING.toPath(), "{\"versionCode\": 99, \"versionName\": \"9.9\", \"name\": \"talbetec.apk\", \"path\": \"talbetec-9.9.apk\"}"
				.getBytes(StandardCharsets.UTF_8));
		// The file is removed as soon as the dialog is found, so only the check made while the
		// launcher starts sees the newer version.
		try {
			AppRun.servers();
			splash[0] = AppRun.open(AppRun.launcher());
			// Returns the dialog that holds a dialog_positive button; both tests then click one of
			// its buttons.
			return CoreRun.dialogWith(R.id.dialog_positive);
		} finally {
			SETTING.delete();
		}
	}

	/** Job 2: "update" downloads the package with the 0-100 progress dialog and hands it to the installer. */
	@Test
	public void updateDownloadsAndInstalls() throws Exception {
		// A one-element array lets updateDialog hand back the launcher activity while it returns
		// the dialog, and lets the anonymous Callable read it.
		final Activity[] splash = new Activity[1];
		Dialog dialog = updateDialog(splash);
		assertTrue(CoreRun.text(dialog.getWindow().getDecorView(), R.id.dialog_message).contains("9.9"));
		dialog.findViewById(R.id.dialog_positive).performClick();
		// Clicking update shows a ProgressDialog; a max of 100 means progress is counted as a
		// percentage.
		final ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
		assertEquals(100, progress.getMax());
		// Polls for up to 15000 ms until the launcher has started another activity, which is the
		// installer intent sent when the download ends.
		assertTrue(AppRun.until(new Callable<Boolean>() {
			public Boolean call() {
				return shadowOf(splash[0]).peekNextStartedActivity() != null;
			}
		}, 15000));
		Intent install = shadowOf(splash[0]).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());
		// Canonical paths are compared below so that relative and absolute forms of the same file
		// match.
		File apk = new File(install.getData().getPath());
		assertEquals(new File(Config.DOWNLOAD_FILE, "talbetec.apk").getCanonicalPath(), apk.getCanonicalPath());
		assertEquals("package 9.9", new String(Files.readAllBytes(apk.toPath()), StandardCharsets.UTF_8));
		// Progress above zero shows the dialog received at least one progress update before the
		// install.
		assertTrue(progress.getProgress() > 0);
		// The launcher must finish itself once it hands the package to the installer.
		assertTrue(splash[0].isFinishing());
	}

	/** Job 2 rule: a download cancelled, then started again on the same manager, runs to its end. */
	@Test
	public void downloadAgainAfterCancel() throws Exception {
		// Collects each end-of-step callback in order; the Callable below treats any entry as the
		// end of the current step.
		final List<String> ends = new ArrayList<String>();
		UpdateManager m = new UpdateManager(RuntimeEnvironment.getApplication(), new UpdateManager.UpdateCallback() {
			public void checkUpdateCompleted(Boolean hasNewVersion, CharSequence newVersion) {
				ends.add("checked");
			}

			public void downloadProgressChanged(int progress) {
			}

			public void downloadCompleted(Boolean success, CharSequence message) {
				ends.add(success ? "completed" : "failed");
			}

			public void downloadCanceled() {
				ends.add("canceled");
			}

			public void checkUpdatTimeOut() {
			}
		});
		Callable<Boolean> ended = new Callable<Boolean>() {
			public Boolean call() {
				return !ends.isEmpty();
			}
		};
		// The first wait ends on "checked", so the download starts only after the check has
		// completed.
		m.checkUpdate();
		assertTrue(AppRun.until(ended, 15000));
		m.downloadPackage();
		// Cancel comes right after the start; the wait ends on whichever callback arrives first.
		m.cancelDownload();
		assertTrue(AppRun.until(ended, 15000));
		// The pause and the idle let callbacks still posted by the cancelled run arrive before
		// ends is cleared, so they cannot be taken for the second run's result.
		Thread.sleep(500);
		AppRun.idle();
		ends.clear();
		m.downloadPackage();
		assertTrue(AppRun.until(ended, 15000));
		// The restarted download on the same manager must end in completed, not in canceled or
		// failed.
		assertEquals("completed", ends.get(0));
	}

	/** Job 2: "later" goes on to the connection and the usual next screen. */
	@Test
	public void laterGoesOnToConnection() throws Exception {
		Activity[] splash = new Activity[1];
		Dialog dialog = updateDialog(splash);
		dialog.findViewById(R.id.dialog_negative).performClick();
		// reach follows the activities started from the launcher until one of the listed classes
		// opens; here it must be the guide page, not the login screen.
		Activity next = AppRun.reach(splash[0], GuidePage.class, LoginActivity.class);
		assertTrue(next instanceof GuidePage);
	}
}
