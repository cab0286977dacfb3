/*
 * Helpers shared by the yunke tests, in two groups. Some post forms straight to the yunke server
 * to seed and read data: lessons, comments, favourites and avatars. The others drive the app's
 * screens as a user would and wait up to 10 s for the result through AppRun.until. List helpers
 * count data rows without the pull header at position 0 and the end row after the last, so
 * position 1 is always the first data row. Tests seed data first, then log in or mark the account
 * as signed in, then open screens.
 */
package com.talbetec.yunke;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.talbetec.AppRun;
import com.talbetec.R;
import com.talbetec.pulltoreflash.PullToRefreshListView;
import com.talbetec.tool.Config;
import com.talbetec.tool.SharePreferenceUtil;
import com.talbetec.ui.DetailYunke;
import com.talbetec.ui.MainActivity;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;
import java.util.concurrent.Callable;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The yunke tests' way in: a new account logged in through the app, the side menu's yunke row, and what a user does there. */
class YunkeRun {

	static final String YUNKE = "http://127.0.0.1:18080/yunke";

	/** A new account on Prosody, for the app to log in with. */
	static String newUser() throws Exception {
		// The remainder keeps at most 8 digits, so names run from yk0 to yk99999999 and vary from
		// run to run.
		String user = "yk" + System.nanoTime() % 100000000L;
		return AppRun.register(user, name(user));
	}

	/** The real name a new account registers with. */
	static String name(String user) {
		// Drops the "yk" prefix: yk12345678 gets 学员12345678.
		return "学员" + user.substring(2);
	}

	/** Starts the app, goes through the guide to the login screen and logs the user in: the main screen. */
	static MainActivity login(String user) throws Exception {
		AppRun.fresh();
		return AppRun.login(user);
	}

	/** The account a login stores, for a rule test that opens one screen by its own intent. */
	static void signedIn(String user) {
		AppRun.servers();
		// Stores the user's id where the app reads its signed-in account, without going through
		// the login screen.
		new SharePreferenceUtil(RuntimeEnvironment.getApplication(), Config.SHARE_FILE).setId(user);
	}

	/** From the main screen to the detail of the user's only lesson: yunke row, mine, tap. */
	static DetailYunke detailOfMine(MainActivity main, String title) throws Exception {
		open(main);
		ListView mine = pick(main, 2);
		// Precondition: the user has exactly one lesson in mine; with more, this wait fails.
		rows(mine, 1);
		tap(mine, 1);
		DetailYunke detail = (DetailYunke) AppRun.next(main);
		// Waits for the title, because the detail loads the lesson after it opens.
		shows((TextView) detail.findViewById(R.id.yunke_title), title);
		return detail;
	}

	/** The detail's comment list. */
	static ListView comments(Activity detail) {
		// The view with this id is the pull-to-refresh wrapper; rows and pulls work on the
		// ListView inside it.
		return ((PullToRefreshListView) detail.findViewById(R.id.comment_list)).getRefreshableView();
	}

	/** The side menu's yunke row: the hot list. */
	static ListView open(MainActivity main) throws Exception {
		main.findViewById(R.id.menu_item_yunke).performClick();
		AppRun.idle();
		return list(main);
	}

	/** Picks an entry of the yunke list navigation (0 hot, 1 recommended, 2 mine, 3 favourites). */
	static ListView pick(MainActivity main, int navigation) throws Exception {
		((SherlockFragmentActivity) main).getSupportActionBar().setSelectedNavigationItem(navigation);
		AppRun.idle();
		return list(main);
	}

	static ListView list(Activity a) {
		// The search starts at the yunke content frame, so only the current yunke list is found.
		return (ListView) a.findViewById(R.id.yunke_content_frame).findViewById(android.R.id.list);
	}

	/** Waits until the list shows this many rows of data (besides the pull header and the end row). */
	static void rows(final ListView list, final int count) throws Exception {
		boolean shown = AppRun.until(new Callable<Boolean>() {
			public Boolean call() {
				// Count minus 2 leaves out the pull header and the end row: 12 comments on screen
				// give an adapter count of 14.
				return list.getAdapter() != null && list.getAdapter().getCount() - 2 == count;
			}
		}, 10000);
		if (!shown) {
			// The message carries the last count seen.
			throw new AssertionError("rows: " + (list.getAdapter().getCount() - 2) + ", expected " + count);
		}
	}

	/** The texts a list row shows (position 1 is the first data row). */
	static String row(ListView list, int position) {
		// A fresh view from the adapter, with no recycled view, gives the row's current data
		// whether or not the row is on screen.
		return AppRun.texts(list.getAdapter().getView(position, null, list));
	}

	/** A row's view on screen. */
	static View shown(ListView list, int position) {
		// ListView children are only the visible rows, indexed from the first visible position;
		// for a row off screen getChildAt answers null.
		return list.getChildAt(position - list.getFirstVisiblePosition());
	}

	/** Taps a list row. */
	static void tap(ListView list, int position) {
		// Passes the adapter's own id, so the screen's click handler sees the same values as a
		// real tap.
		list.performItemClick(shown(list, position), position, list.getAdapter().getItemId(position));
		AppRun.idle();
	}

	/** Pulls the list down past its header and lets go. */
	static void pull(ListView list) {
		// The touches go to the list's parent, the pull-to-refresh frame, which decides whether a
		// drag is a pull.
		View frame = (View) list.getParent();
		long t = SystemClock.uptimeMillis();
		// Down at y 10, then moves to 60, 300 and 900 at 20 ms steps: an 890 px drag, far past the
		// header, before the release at 100 ms.
		float[] ys = { 10, 60, 300, 900 };
		frame.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, ys[0], 0));
		for (int i = 1; i < ys.length; i++) {
			frame.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, MotionEvent.ACTION_MOVE, 50, ys[i], 0));
		}
		frame.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 50, ys[ys.length - 1], 0));
		AppRun.idle();
	}

	/** The list screen shown under the yunke navigation. */
	static Object screen(MainActivity main) {
		// Returned as Object because offline also takes the DetailYunke activity, not only this
		// fragment.
		return main.getSupportFragmentManager().findFragmentById(R.id.yunke_content_frame);
	}

	/** Points a screen's requests at a port where nothing answers (no network), or back at the stand-in. */
	static void offline(Object screen, boolean off) throws Exception {
		// CLOSED makes every request of that screen fail, which exercises the load-error paths;
		// passing false restores the app's own yunke address.
		AppRun.url(screen, off ? AppRun.CLOSED : RuntimeEnvironment.getApplication().getString(R.string.http_yunke));
	}

	/** Opens the row's "+" menu and picks the item at this place (0 the first). */
	static void rowMenu(ListView list, int position, int item) {
		shown(list, position).findViewById(R.id.add_icon).performClick();
		AppRun.idle();
		// The row menu is a PopupWindow, found as the latest one the app opened.
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		if (popup == null || !popup.isShowing()) {
			throw new AssertionError("no row menu");
		}
		((ViewGroup) popup.getContentView()).getChildAt(item).performClick();
		AppRun.idle();
	}

	/** Waits for this toast. */
	static void toast(final int text) throws Exception {
		final String expected = RuntimeEnvironment.getApplication().getString(text);
		boolean shown = AppRun.until(new Callable<Boolean>() {
			public Boolean call() {
				// Only the latest toast counts, so tests reset ShadowToast before waiting for a
				// toast whose text may already have been shown.
				return expected.equals(ShadowToast.getTextOfLatestToast());
			}
		}, 10000);
		if (!shown) {
			throw new AssertionError("toast: " + ShadowToast.getTextOfLatestToast() + ", expected " + expected);
		}
	}

	/** Waits until the text view shows this text. */
	static void shows(final TextView view, final String text) throws Exception {
		boolean shown = AppRun.until(new Callable<Boolean>() {
			public Boolean call() {
				return text.equals(view.getText().toString());
			}
		}, 10000);
		if (!shown) {
			throw new AssertionError("shows: " + view.getText() + ", expected " + text);
		}
	}

	/** The drawable an image view was last given. */
	static int image(ImageView view) {
		// Icons are compared by the resource id Robolectric recorded when the drawable was
		// created.
		return shadowOf(view.getDrawable()).getCreatedFromResId();
	}

	/** Posts a form straight to the stand-in (data a test needs before the app runs): the JSON answer. */
	static JsonObject post(String... fields) throws Exception {
		// Fields come as name, value pairs in order; the answer must parse as a JSON object.
		return JsonParser.parseString(AppRun.post(YUNKE, fields)).getAsJsonObject();
	}

	/** Gives the user an avatar the way the profile screen uploads it (act 113 at http_person_info). */
	static void avatar(String user) throws Exception {
		// The PNG is read by a path relative to the working directory, so the tests must run from
		// the module root.
		byte[] png = java.nio.file.Files.readAllBytes(new java.io.File("src/main/res/drawable/stu_man.png").toPath());
		// A time-based boundary keeps the separator distinct from any fixed text in the body.
		String boundary = "yunke" + System.nanoTime();
		java.io.ByteArrayOutputStream body = new java.io.ByteArrayOutputStream();
		// The multipart body is written by hand: act and username as plain parts, then the file
		// part, whose raw PNG bytes follow unencoded.
		body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"act\"\r\n\r\n113\r\n"
				+ "--" + boundary + "\r\nContent-Disposition: form-data; name=\"username\"\r\n\r\n" + user + "\r\n"
				+ "--" + boundary + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\"me.png\"\r\n"
				+ "Content-Type: image/png\r\n\r\n").getBytes("UTF-8"));
		body.write(png);
		// The closing boundary ends with two extra dashes.
		body.write(("\r\n--" + boundary + "--\r\n").getBytes("UTF-8"));
		HttpURLConnection c = (HttpURLConnection) new URL(RuntimeEnvironment.getApplication().getString(R.string.http_person_info)).openConnection();
		c.setDoOutput(true);
		c.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
		OutputStream out = c.getOutputStream();
		out.write(body.toByteArray());
		out.close();
		// The "\\A" delimiter makes Scanner read the whole answer as one token.
		String answer = new Scanner(c.getInputStream(), "UTF-8").useDelimiter("\\A").next();
		// Any answer without success true fails the test, with the answer in the message.
		if (!answer.contains("\"success\":true")) {
			throw new AssertionError("avatar: " + answer);
		}
	}

	/** Publishes a lesson as the user (act 501) and answers its id. */
	static String lesson(String user, String title) throws Exception {
		post("act", "501", "title", title, "content", "内容 " + title, "username", user);
		// The new id is found by exact title in page 1 of the user's lessons (act 521). Titles
		// must be unique for the user, and the new lesson must be on page 1, which holds because
		// lists come newest first.
		for (JsonElement e : post("act", "521", "username", user, "pageid", "1").getAsJsonArray("yunkeList")) {
			if (e.getAsJsonObject().get("title").getAsString().equals(title)) {
				return e.getAsJsonObject().get("id").getAsString();
			}
		}
		throw new AssertionError("not published: " + title);
	}

	/** How many rows a list act's page has at the stand-in. */
	static int count(String... fields) throws Exception {
		// Counts only page 1 of the act, so at most one page of rows.
		return post(fields).getAsJsonArray("yunkeList").size();
	}

	/** The titles of a list act's page as the stand-in answers it. */
	static String titles(String... fields) throws Exception {
		StringBuilder sb = new StringBuilder();
		JsonArray list = post(fields).getAsJsonArray("yunkeList");
		// One title per line with a trailing newline, the same format YunkeListsTest builds from
		// the rows' first lines.
		for (JsonElement e : list) {
			sb.append(e.getAsJsonObject().get("title").getAsString()).append('\n');
		}
		return sb.toString();
	}
}
