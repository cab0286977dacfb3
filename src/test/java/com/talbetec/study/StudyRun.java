/*
 * Shared steps for the study-space tests: building a logged-in user, moving through the side menu
 * and the action bar's list navigation, and driving pull-to-refresh lists. Most steps act on a
 * view and then call AppRun.idle so that whatever the action posted runs before the caller reads
 * the screen. The waiting helpers (fragment, rows, refreshed) poll a Callable through AppRun until
 * the screen reaches the expected state. List positions come in two kinds: row and rows skip the
 * list's headers, while click and refreshed use raw positions where the pull header is 0.
 */
package com.talbetec.study;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.talbetec.AppRun;
import com.talbetec.R;
import com.talbetec.pulltoreflash.PullToRefreshListView;
import com.talbetec.tool.SharePreferenceUtil;
import com.talbetec.ui.HotResources;
import com.talbetec.ui.MainActivity;

import java.util.concurrent.Callable;

import org.robolectric.RuntimeEnvironment;

/** The steps the study and app centre tests repeat: a new user, the side menu, lists and their rows. */
public class StudyRun {

	/** A new user with a real name on the main screen, logged in from the launcher, its first content (the session) in place. */
	static MainActivity newUser() throws Exception {
		// Resets app state before the new user is made, so leftovers from an earlier test do not
		// leak in.
		AppRun.fresh();
		return AppRun.login(AppRun.newUser("st", "新同学"));
	}

	/** A new user who logged in before, for screens opened by their own intent. */
	static String loggedIn() throws Exception {
		AppRun.fresh();
		// The null second argument means this user is made without the name that newUser gives.
		String user = AppRun.newUser("st", null);
		// Storing the id in the shared preferences stands in for the launcher's login, so an
		// activity built directly still finds a current user.
		SharePreferenceUtil.getInstance(RuntimeEnvironment.getApplication()).setId(user);
		return user;
	}

	/** Taps a side menu row. */
	static void menu(MainActivity main, int row) {
		main.findViewById(row).performClick();
		AppRun.idle();
	}

	/** Waits until the fragment in the frame is of the class, returning it. */
	static <T extends Fragment> T fragment(final MainActivity main, final int frame, final Class<T> c) throws Exception {
		// The class's simple name labels the wait, and the fragment is looked up again after the
		// wait because the manager may have replaced it while the check polled.
		AppRun.check(c.getSimpleName(), new Callable<Boolean>() {
			public Boolean call() {
				return c.isInstance(main.getSupportFragmentManager().findFragmentById(frame));
			}
		});
		return c.cast(main.getSupportFragmentManager().findFragmentById(frame));
	}

	/** The list inside a fragment's pull-to-refresh view. */
	static ListView list(Fragment f, int id) {
		// getView must already exist, so call this only after the fragment's view is created.
		return ((PullToRefreshListView) f.getView().findViewById(id)).getRefreshableView();
	}

	/** The list inside an activity's pull-to-refresh view. */
	static ListView list(Activity a, int id) {
		return ((PullToRefreshListView) a.findViewById(id)).getRefreshableView();
	}

	/** Waits until the list holds at least n rows besides its headers. */
	static boolean rows(final ListView list, final int n) throws Exception {
		return AppRun.until(new Callable<Boolean>() {
			public Boolean call() {
				// Headers (the pull header, plus the ad strip on the hot list) are subtracted. For
				// example, 12 adapter entries with 2 headers count as 10 rows.
				return list.getAdapter() != null && list.getAdapter().getCount() - list.getHeaderViewsCount() >= n;
			}
		}, 15000);
	}

	/**
	 * Opens the study space from the side menu and picks another list at once. The hot list's ad strip
	 * flings itself every 10 s, and under Robolectric's stopped clock a fling never ends.
	 */
	static void studyAt(MainActivity main, int position) throws Exception {
		menu(main, R.id.menu_item_study);
		fragment(main, R.id.resource_content_frame, HotResources.class);
		nav(main, position);
	}

	/** Picks an entry of the action bar's list navigation, as its drop-down does. */
	static void nav(Activity a, int position) {
		AppRun.find(a.getWindow().getDecorView(), Spinner.class).setSelection(position);
		AppRun.idle();
	}

	/** Taps the view with this text (an action bar item, a button). */
	static void tap(Activity a, String text) {
		AppRun.find(a.getWindow().getDecorView(), TextView.class, text).performClick();
		AppRun.idle();
	}

	/** Pulls the list down past its header and lets go. */
	static void pull(ListView list) {
		// The touches go to the pull-to-refresh parent rather than the ListView, because the
		// parent is the view that intercepts the drag.
		View ptr = (View) list.getParent();
		long t = SystemClock.uptimeMillis();
		// The drag runs from y 10 to 600 at x 100, with one event every 20 ms on a shared down
		// time. The repeated 600 lets the release happen where the last move ended, well past the
		// header's height.
		float[] ys = { 10, 60, 200, 600, 600 };
		int[] actions = { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE,
				MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP };
		for (int i = 0; i < ys.length; i++) {
			MotionEvent e = MotionEvent.obtain(t, t + i * 20, actions[i], 100, ys[i], 0);
			ptr.dispatchTouchEvent(e);
			// Each event is returned to MotionEvent's pool once it has been dispatched.
			e.recycle();
		}
		AppRun.idle();
	}

	/** Waits until the list's pull header has stopped refreshing. */
	static boolean refreshed(ListView list) throws Exception {
		// Position 0 is the pull header. With headers, the list's adapter hands back the header
		// view itself rather than a copy, so this progress view is the live one being watched.
		final View progress = list.getAdapter().getView(0, null, list).findViewById(R.id.pull_to_refresh_progress);
		return AppRun.until(new Callable<Boolean>() {
			public Boolean call() {
				return progress.getVisibility() == View.GONE;
			}
		}, 15000);
	}

	/** A text of the row showing adapter item `item` (headers not counted), e.g. its resource name. */
	static String row(ListView list, int item, int textId) {
		// Adding the header count turns an item index into a list position. For example, item 0 on
		// the hot list is position 2.
		View v = list.getAdapter().getView(item + list.getHeaderViewsCount(), null, list);
		return ((TextView) v.findViewById(textId)).getText().toString();
	}

	/** Taps the list row at a list position (headers counted), as a touch on it does. */
	static void click(ListView list, int position) {
		// The row view passed in is built fresh by the adapter, so click listeners see a detached
		// view. Only the position and id matter to them.
		list.performItemClick(list.getAdapter().getView(position, null, list), position, list.getAdapter().getItemId(position));
		AppRun.idle();
	}

	/** The drawable resource an image button shows. */
	static int icon(Activity a, int id) {
		// Robolectric's drawable shadow records the resource id the drawable was inflated from.
		// That lets the test compare the result to R.drawable constants.
		return shadowOf(((ImageView) a.findViewById(id)).getDrawable()).getCreatedFromResId();
	}
}
