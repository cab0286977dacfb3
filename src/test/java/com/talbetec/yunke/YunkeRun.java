package com.talbetec.yunke;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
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
import com.talbetec.service.BaseXmpp;
import com.talbetec.service.Configuration;
import com.talbetec.tool.Config;
import com.talbetec.tool.SharePreferenceUtil;
import com.talbetec.ui.DetailYunke;
import com.talbetec.ui.LoginActivity;
import com.talbetec.ui.MainActivity;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;
import java.util.Scanner;
import java.util.concurrent.Callable;

import org.jivesoftware.smack.AccountManager;
import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.XMPPConnection;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The yunke tests' way in: a new account logged in through the app, the side menu's yunke row, and what a user does there. */
class YunkeRun {

	static final String YUNKE = "http://127.0.0.1:18080/yunke";

	/** A new account on Prosody, for the app to log in with. */
	static String newUser() throws Exception {
		String user = "yk" + System.nanoTime() % 100000000L;
		ConnectionConfiguration config = new ConnectionConfiguration("127.0.0.1", Configuration.SERVER_PORT,
				Configuration.SERVER_NAME);
		config.setSecurityMode(ConnectionConfiguration.SecurityMode.disabled);
		XMPPConnection conn = new XMPPConnection(config);
		conn.connect();
		Map<String, String> attributes = new HashMap<String, String>();
		attributes.put("name", name(user));
		new AccountManager(conn).createAccount(user, "123456", attributes);
		conn.disconnect();
		return user;
	}

	/** The real name a new account registers with. */
	static String name(String user) {
		return "学员" + user.substring(2);
	}

	/** Starts the app, goes through the guide to the login screen and logs the user in: the main screen. */
	static MainActivity login(String user) throws Exception {
		BaseXmpp.closeConnection();
		Activity a = AppRun.start();
		for (int i = 0; i < 10 && !(a instanceof LoginActivity); i++) {
			a.findViewById(R.id.btn_guide_next).performClick();
			a = AppRun.follow(a, 3000);
		}
		((EditText) a.findViewById(R.id.login_edit_account)).setText(user);
		((EditText) a.findViewById(R.id.password)).setText("123456");
		a.findViewById(R.id.login).performClick();
		Activity login = a;
		a = AppRun.follow(a, 15000);
		if (!(a instanceof MainActivity)) {
			throw new AssertionError("not logged in: " + AppRun.screen(login));
		}
		return (MainActivity) a;
	}

	/** The account a login stores, for a rule test that opens one screen by its own intent. */
	static void signedIn(String user) {
		AppRun.servers();
		new SharePreferenceUtil(RuntimeEnvironment.getApplication(), Config.SHARE_FILE).setId(user);
	}

	/** From the main screen to the detail of the user's only lesson: yunke row, mine, tap. */
	static DetailYunke detailOfMine(MainActivity main, String title) throws Exception {
		open(main);
		ListView mine = pick(main, 2);
		rows(mine, 1);
		tap(mine, 1);
		DetailYunke detail = (DetailYunke) next(main);
		shows((TextView) detail.findViewById(R.id.yunke_title), title);
		return detail;
	}

	/** The detail's comment list. */
	static ListView comments(Activity detail) {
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
		return (ListView) a.findViewById(R.id.yunke_content_frame).findViewById(android.R.id.list);
	}

	/** Waits until the list shows this many rows of data (besides the pull header and the end row). */
	static void rows(final ListView list, final int count) throws Exception {
		boolean shown = AppRun.until(new Callable<Boolean>() {
			public Boolean call() {
				return list.getAdapter() != null && list.getAdapter().getCount() - 2 == count;
			}
		}, 10000);
		if (!shown) {
			throw new AssertionError("rows: " + (list.getAdapter().getCount() - 2) + ", expected " + count);
		}
	}

	/** The texts a list row shows (position 1 is the first data row). */
	static String row(ListView list, int position) {
		return texts(list.getAdapter().getView(position, null, list));
	}

	/** A row's view on screen. */
	static View shown(ListView list, int position) {
		return list.getChildAt(position - list.getFirstVisiblePosition());
	}

	/** Taps a list row. */
	static void tap(ListView list, int position) {
		list.performItemClick(shown(list, position), position, list.getAdapter().getItemId(position));
		AppRun.idle();
	}

	/** Pulls the list down past its header and lets go. */
	static void pull(ListView list) {
		View frame = (View) list.getParent();
		long t = SystemClock.uptimeMillis();
		float[] ys = { 10, 60, 300, 900 };
		frame.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, ys[0], 0));
		for (int i = 1; i < ys.length; i++) {
			frame.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, MotionEvent.ACTION_MOVE, 50, ys[i], 0));
		}
		frame.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 50, ys[ys.length - 1], 0));
		AppRun.idle();
	}

	/** Opens the row's "+" menu and picks the item at this place (0 the first). */
	static void rowMenu(ListView list, int position, int item) {
		shown(list, position).findViewById(R.id.add_icon).performClick();
		AppRun.idle();
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		if (popup == null || !popup.isShowing()) {
			throw new AssertionError("no row menu");
		}
		((ViewGroup) popup.getContentView()).getChildAt(item).performClick();
		AppRun.idle();
	}

	/** The next screen the activity started, opened. */
	static Activity next(Activity from) throws Exception {
		Intent next = shadowOf(from).getNextStartedActivity();
		if (next == null) {
			throw new AssertionError("nothing started from " + from.getClass().getSimpleName());
		}
		return AppRun.open(next);
	}

	/** Waits for this toast. */
	static void toast(final int text) throws Exception {
		final String expected = RuntimeEnvironment.getApplication().getString(text);
		boolean shown = AppRun.until(new Callable<Boolean>() {
			public Boolean call() {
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
		return shadowOf(view.getDrawable()).getCreatedFromResId();
	}

	/** Posts a form straight to the stand-in (data a test needs before the app runs): the JSON answer. */
	static JsonObject post(String... fields) throws Exception {
		StringBuilder body = new StringBuilder();
		for (int i = 0; i < fields.length; i += 2) {
			body.append(i > 0 ? "&" : "").append(fields[i]).append('=').append(URLEncoder.encode(fields[i + 1], "UTF-8"));
		}
		HttpURLConnection c = (HttpURLConnection) new URL(YUNKE).openConnection();
		c.setDoOutput(true);
		OutputStream out = c.getOutputStream();
		out.write(body.toString().getBytes("UTF-8"));
		out.close();
		InputStream in = c.getInputStream();
		String answer = new Scanner(in, "UTF-8").useDelimiter("\\A").next();
		in.close();
		return JsonParser.parseString(answer).getAsJsonObject();
	}

	/** Gives the user an avatar the way the profile screen uploads it (act 113 at http_person_info). */
	static void avatar(String user) throws Exception {
		byte[] png = java.nio.file.Files.readAllBytes(new java.io.File("src/main/res/drawable/stu_man.png").toPath());
		String boundary = "yunke" + System.nanoTime();
		java.io.ByteArrayOutputStream body = new java.io.ByteArrayOutputStream();
		body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"act\"\r\n\r\n113\r\n"
				+ "--" + boundary + "\r\nContent-Disposition: form-data; name=\"username\"\r\n\r\n" + user + "\r\n"
				+ "--" + boundary + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\"me.png\"\r\n"
				+ "Content-Type: image/png\r\n\r\n").getBytes("UTF-8"));
		body.write(png);
		body.write(("\r\n--" + boundary + "--\r\n").getBytes("UTF-8"));
		HttpURLConnection c = (HttpURLConnection) new URL(RuntimeEnvironment.getApplication().getString(R.string.http_person_info)).openConnection();
		c.setDoOutput(true);
		c.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
		OutputStream out = c.getOutputStream();
		out.write(body.toByteArray());
		out.close();
		String answer = new Scanner(c.getInputStream(), "UTF-8").useDelimiter("\\A").next();
		if (!answer.contains("\"success\":true")) {
			throw new AssertionError("avatar: " + answer);
		}
	}

	/** Publishes a lesson as the user (act 501) and answers its id. */
	static String lesson(String user, String title) throws Exception {
		post("act", "501", "title", title, "content", "内容 " + title, "username", user);
		for (JsonElement e : post("act", "521", "username", user, "pageid", "1").getAsJsonArray("yunkeList")) {
			if (e.getAsJsonObject().get("title").getAsString().equals(title)) {
				return e.getAsJsonObject().get("id").getAsString();
			}
		}
		throw new AssertionError("not published: " + title);
	}

	/** How many rows a list act's page has at the stand-in. */
	static int count(String... fields) throws Exception {
		return post(fields).getAsJsonArray("yunkeList").size();
	}

	/** The titles of a list act's page as the stand-in answers it. */
	static String titles(String... fields) throws Exception {
		StringBuilder sb = new StringBuilder();
		JsonArray list = post(fields).getAsJsonArray("yunkeList");
		for (JsonElement e : list) {
			sb.append(e.getAsJsonObject().get("title").getAsString()).append('\n');
		}
		return sb.toString();
	}

	/** The texts a view and its children show, one per line. */
	static String texts(View v) {
		StringBuilder sb = new StringBuilder();
		if (v.getVisibility() != View.VISIBLE) {
			return "";
		}
		if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
			sb.append(((TextView) v).getText()).append('\n');
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				sb.append(texts(((ViewGroup) v).getChildAt(i)));
			}
		}
		return sb.toString();
	}
}
