/*
 * Helpers for Robolectric tests that drive the app through its own screens against XMPP and HTTP
 * servers on this machine. Tests call fresh to clear static state kept between tests, and create
 * accounts and other users' clients over plain Smack connections. They then open the launcher and
 * walk the screens with reach, follow, next and throughGuide, each of which idles the main looper
 * and opens the intents the current activity started. The wait helpers poll every 50 ms while
 * idling the looper, so posted UI work and replies from background threads can land between
 * checks.
 */
package com.talbetec;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Service;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.talbetec.chat.manager.ContacterManager;
import com.talbetec.db.MessageSQLService;
import com.talbetec.db.RecentContactDao;
import com.talbetec.service.BaseXmpp;
import com.talbetec.service.Configuration;
import com.talbetec.service.IMChatService;
import com.talbetec.ui.GuidePage;
import com.talbetec.ui.LoginActivity;
import com.talbetec.ui.MainActivity;
import com.talbetec.ui.MainSession;

import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;
import java.util.Scanner;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.jivesoftware.smack.AccountManager;
import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.XMPPConnection;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/**
 * Runs the app under Robolectric as a user would: points it at this machine's servers, starts the
 * launcher intent and follows the screens it starts.
 */
public class AppRun {

	/** The password of every test account (and of the seed users). */
	public static final String PASSWORD = "123456";
	/** Prosody's XMPP domain. */
	public static final String DOMAIN = "yunjiaxiao";

	/** Points the app at Prosody on this machine; the HTTP URLs already point at the stand-in. */
	public static void servers() {
		// Only the address changes here; fresh also sets the port.
		Configuration.SERVER_ADDRESS = "127.0.0.1";
	}

	/**
	 * A fresh app process: the app's statics (shared connection, message cache, contacts, open databases,
	 * remembered contacts tab) as a new process has them. Robolectric keeps them from test to test.
	 */
	public static void fresh() {
		servers();
		Configuration.SERVER_PORT = 5222;
		// Background tasks an earlier test left on the app's queue end before the connection closes.
		CountDownLatch drained = new CountDownLatch(1);
		// The marker runs after every task queued before it on the serial executor, so the latch
		// opening means those tasks finished; after 10 s the wait gives up and the reset continues
		// anyway.
		AsyncTask.SERIAL_EXECUTOR.execute(drained::countDown);
		try {
			drained.await(10, TimeUnit.SECONDS);
		} catch (InterruptedException e) {
			throw new AssertionError(e);
		}
		BaseXmpp.closeConnection();
		IMChatService.messageMap = null;
		ContacterManager.contacters.clear();
		RecentContactDao.dbHelper = null;
		// Private statics are reset by reflection through staticField; a renamed field fails the
		// test with an AssertionError.
		staticField(MessageSQLService.class, "instance", null);
		staticField(MainSession.class, "mCurCheckPosition", 0);
	}

	/**
	 * Sets a static field by name regardless of its access modifier; any lookup or access failure
	 * becomes an AssertionError, so the test fails at once.
	 */
	private static void staticField(Class<?> c, String name, Object value) {
		try {
			Field f = c.getDeclaredField(name);
			f.setAccessible(true);
			f.set(null, value);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	/** A plain Smack connection to Prosody, not logged in. */
	public static XMPPConnection xmpp() throws Exception {
		ConnectionConfiguration config = new ConnectionConfiguration("127.0.0.1", 5222, DOMAIN);
		// Security is disabled, so the connection to the local server runs without TLS.
		config.setSecurityMode(ConnectionConfiguration.SecurityMode.disabled);
		XMPPConnection c = new XMPPConnection(config);
		c.connect();
		return c;
	}

	/** A user name not taken yet: the prefix and six digits. */
	public static String unique(String prefix) {
		// nanoTime modulo 1000000, zero-padded to six digits: a remainder of 42 gives the prefix
		// followed by 000042.
		return prefix + String.format("%06d", System.nanoTime() % 1000000);
	}

	/** A new account with a unique name (prefix and digits), registered in-band; its real name null for none. */
	public static String newUser(String prefix, String name) throws Exception {
		return register(unique(prefix), name);
	}

	/** Registers the account in-band with PASSWORD, with its real name as the Register screen sends it (or none). */
	public static String register(String user, String name) throws Exception {
		XMPPConnection c = xmpp();
		Map<String, String> attributes = new HashMap<String, String>();
		// Without a real name the attribute map stays empty.
		if (name != null) {
			attributes.put("name", name);
		}
		new AccountManager(c).createAccount(user, PASSWORD, attributes);
		// The registering connection is closed; the account is used later through client or
		// through the app.
		c.disconnect();
		return user;
	}

	/** Another person's client: a plain Smack connection logged in as the user with resource "Smack". */
	public static XMPPConnection client(String user) throws Exception {
		XMPPConnection c = xmpp();
		c.login(user, PASSWORD, "Smack");
		return c;
	}

	/** The manifest's launcher intent. */
	public static Intent launcher() {
		return RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
	}

	/** Starts the manifest's launcher activity and follows the screens it opens until one stays. */
	public static Activity start() throws Exception {
		servers();
		return follow(open(launcher()), 20000);
	}

	/**
	 * Follows started screens until one of the targets is open, stays and starts nothing more; the last screen
	 * reached if none comes within 20 s of the last one opened.
	 */
	public static Activity reach(Activity a, Class<?>... targets) throws Exception {
		// The deadline restarts each time a new screen opens. Started intents are opened before
		// the targets are checked, so a target that at once starts another screen is passed by.
		long end = System.currentTimeMillis() + 20000;
		while (System.currentTimeMillis() < end) {
			idle();
			Intent next = shadowOf(a).getNextStartedActivity();
			// Intents without a component are not opened, but they have already been taken off the
			// activity's queue.
			if (next != null && next.getComponent() != null) {
				a = open(next);
				end = System.currentTimeMillis() + 20000;
				continue;
			}
			for (Class<?> t : targets) {
				if (t.isInstance(a) && !a.isFinishing()) {
					return a;
				}
			}
			// The pause gives background threads time to answer before the looper is idled again.
			Thread.sleep(50);
		}
		return a;
	}

	/** Taps "next" through the guide pages; the last one leaves the guide. */
	public static Activity throughGuide(Activity a) throws Exception {
		// Each tap may start the next screen, which is opened and returned at once. When the next
		// button is disabled, reach follows the screens until the login or main screen opens.
		while (a instanceof GuidePage && !a.isFinishing()) {
			a.findViewById(R.id.btn_guide_next).performClick();
			idle();
			Intent next = shadowOf(a).getNextStartedActivity();
			if (next != null) {
				return open(next);
			}
			if (!a.findViewById(R.id.btn_guide_next).isEnabled()) {
				a = reach(a, LoginActivity.class, MainActivity.class);
			}
		}
		return a;
	}

	/** Launcher, then the guide pages on a first run, then the login screen. */
	public static LoginActivity loginScreen() throws Exception {
		servers();
		// A first run shows the guide and a later run may go straight to login, so reach stops at
		// whichever appears first.
		Activity a = reach(open(launcher()), GuidePage.class, LoginActivity.class);
		return (LoginActivity) reach(throughGuide(a), LoginActivity.class);
	}

	/** Types account and password on the login screen and taps login. */
	public static void typeLogin(Activity login, String user, String pwd) {
		((EditText) login.findViewById(R.id.login_edit_account)).setText(user);
		((EditText) login.findViewById(R.id.password)).setText(pwd);
		login.findViewById(R.id.login).performClick();
	}

	/** From the launcher through the guide and the login screen to the main screen, as a user. */
	public static MainActivity login(String user) throws Exception {
		return login(loginScreen(), user);
	}

	/** Logs the user in on this login screen: the main screen it leads to. */
	public static MainActivity login(Activity login, String user) throws Exception {
		typeLogin(login, user, PASSWORD);
		Activity a = reach(login, MainActivity.class);
		// reach returns the last screen it got to when the main screen never opens, so the failure
		// lists the texts still shown on the login screen.
		if (!(a instanceof MainActivity)) {
			throw new AssertionError("not logged in: " + screen(login));
		}
		// The main screen logs in again in the background, then shows the session fragment.
		final MainActivity main = (MainActivity) a;
		check("main screen content", () -> main.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof MainSession);
		return main;
	}

	/** What Android does with the app's startService calls: creates and starts each service, until it has its connection. */
	@SuppressWarnings("unchecked")
	public static void startServices() throws Exception {
		// Robolectric only records startService intents. This waits up to 15 s for the first one,
		// then builds, creates and starts each recorded service in turn and waits for its private
		// conn field to become non-null. A service class without a declared field named conn fails
		// with NoSuchFieldException.
		until(new Callable<Boolean>() {
			public Boolean call() {
				return shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService() != null;
			}
		}, 15000);
		Intent intent;
		while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
			Class<? extends Service> c = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
			// Start flags 0 and start id 1.
			final Service s = Robolectric.buildService(c, intent).create().startCommand(0, 1).get();
			final Field conn = c.getDeclaredField("conn");
			conn.setAccessible(true);
			check(c.getSimpleName(), new Callable<Boolean>() {
				public Boolean call() throws Exception {
					return conn.get(s) != null;
				}
			});
		}
	}

	/** The next screen the activity started, opened; fails if none. */
	public static Activity next(Activity from) throws Exception {
		// Idling first lets posted work start its screen before the queue is read.
		idle();
		Intent next = shadowOf(from).getNextStartedActivity();
		if (next == null) {
			throw new AssertionError("nothing started from " + from.getClass().getSimpleName());
		}
		return open(next);
	}

	@SuppressWarnings("unchecked")
	public static Activity open(Intent intent) throws Exception {
		Class<? extends Activity> c = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
		ActivityController<? extends Activity> controller = Robolectric.buildActivity(c, intent);
		// setup drives the activity through create, start, postCreate, resume and visible, so the
		// returned screen is shown and resumed.
		return controller.setup().get();
	}

	/** Idles the main looper while background work answers, opening each screen started. */
	public static Activity follow(Activity current, long millis) throws Exception {
		// Stops early only when the current screen is finishing and started nothing; otherwise it
		// runs until millis pass with no new screen, and the deadline restarts on each opened
		// screen.
		long end = System.currentTimeMillis() + millis;
		while (System.currentTimeMillis() < end) {
			idle();
			Intent next = shadowOf(current).getNextStartedActivity();
			if (next != null && next.getComponent() != null) {
				current = open(next);
				end = System.currentTimeMillis() + millis;
			} else if (current.isFinishing() && next == null) {
				break;
			}
			Thread.sleep(50);
		}
		return current;
	}

	/** An address where nothing answers: a request sent there fails as with no network. */
	public static final String CLOSED = "http://127.0.0.1:1/";

	/** Points the screen's requests (its url field) at the address: the address it had. */
	public static String url(Object screen, String address) throws Exception {
		// Only a field named url declared on the screen's own class is found, not an inherited
		// one; the old value is returned so the test can put it back.
		Field f = screen.getClass().getDeclaredField("url");
		f.setAccessible(true);
		String was = (String) f.get(screen);
		f.set(screen, address);
		return was;
	}

	/** A scroll by the user that stops with the list's last row in view (the reply is not waited for). */
	public static void end(ListView list) {
		// Calls the list's own scroll listener as a scroll would: first with one row visible, then
		// with every row visible so the last is in view, then the idle state. The list must
		// already have a scroll listener.
		AbsListView.OnScrollListener l = shadowOf(list).getOnScrollListener();
		l.onScroll(list, 0, 1, list.getCount());
		l.onScroll(list, 0, list.getCount(), list.getCount());
		l.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
	}

	public static void idle() {
		// Runs every task due on the main looper, including tasks those tasks post.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Waits, idling the main looper, until the condition holds or the time is up. */
	public static boolean until(java.util.concurrent.Callable<Boolean> condition, long millis) throws Exception {
		long end = System.currentTimeMillis() + millis;
		// The condition is checked at least once, even when millis is 0.
		do {
			idle();
			if (condition.call()) {
				return true;
			}
			Thread.sleep(50);
		} while (System.currentTimeMillis() < end);
		return false;
	}

	/** Waits like until and fails, naming what it waited for, when the time is up. */
	public static void check(String what, Callable<Boolean> condition) throws Exception {
		if (!until(condition, 15000)) {
			throw new AssertionError("timed out waiting for " + what);
		}
	}

	/** Waits for a toast with the string's text (shown at any time in this test). */
	public static boolean toast(int res) throws Exception {
		// ShadowToast remembers every toast of the test, so a toast shown before this call also
		// matches.
		final String text = RuntimeEnvironment.getApplication().getString(res);
		return until(new Callable<Boolean>() {
			public Boolean call() {
				return ShadowToast.showedToast(text);
			}
		}, 15000);
	}

	/** Waits until the main screen keeps the same fragment in the frame for a second. */
	public static void settle(MainActivity main, int frame) throws Exception {
		Object fragment = null;
		long since = System.currentTimeMillis();
		// The one-second window restarts whenever the frame's fragment changes identity, including
		// to or from none, so the method returns only after a full second with no change.
		while (System.currentTimeMillis() - since < 1000) {
			idle();
			Object now = main.getSupportFragmentManager().findFragmentById(frame);
			if (now != fragment) {
				fragment = now;
				since = System.currentTimeMillis();
			}
			Thread.sleep(50);
		}
	}

	/** Posts a form to a stand-in URL: its answer. */
	public static String post(String url, String... fields) throws Exception {
		StringBuilder body = new StringBuilder();
		// Fields alternate name and value; names go in unencoded and values URL-encoded, so
		// post(u, "a", "x y") sends a=x+y.
		for (int i = 0; i < fields.length; i += 2) {
			body.append(i > 0 ? "&" : "").append(fields[i]).append('=').append(URLEncoder.encode(fields[i + 1], "UTF-8"));
		}
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		c.setDoOutput(true);
		OutputStream out = c.getOutputStream();
		out.write(body.toString().getBytes("UTF-8"));
		out.close();
		InputStream in = c.getInputStream();
		// The \A delimiter matches only at the start of input, so next returns the whole body; an
		// empty body throws NoSuchElementException.
		String answer = new Scanner(in, "UTF-8").useDelimiter("\\A").next();
		in.close();
		return answer;
	}

	/** The screen's name and the texts it shows, one per line. */
	public static String screen(Activity a) {
		return "[" + a.getClass().getSimpleName() + "]\n" + texts(a.getWindow().getDecorView());
	}

	/** The texts a view and its shown children show, one per line. */
	public static String texts(View v) {
		return texts(v, "\n");
	}

	/** The texts a view and its shown children show, each followed by end. */
	public static String texts(View v, String end) {
		StringBuilder sb = new StringBuilder();
		texts(v, end, sb);
		return sb.toString();
	}

	private static void texts(View v, String end, StringBuilder sb) {
		// A view that is not VISIBLE is skipped together with all its children.
		if (v.getVisibility() != View.VISIBLE) {
			return;
		}
		// TextView subclasses such as buttons and edit fields count too; empty texts add nothing.
		if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
			sb.append(((TextView) v).getText()).append(end);
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				texts(((ViewGroup) v).getChildAt(i), end, sb);
			}
		}
	}

	/** The first view of class c under v, depth first. */
	public static <T extends View> T find(View v, Class<T> c) {
		return find(v, c, null);
	}

	/** The first view of class c under v, depth first, that shows exactly the text (any text if null). */
	public static <T extends View> T find(View v, Class<T> c, String text) {
		// Unlike texts, this search also looks inside hidden views. With text given, every view of
		// class c must be a TextView, or the cast throws ClassCastException.
		if (c.isInstance(v) && (text == null || text.equals(((TextView) v).getText().toString()))) {
			return c.cast(v);
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				T found = find(((ViewGroup) v).getChildAt(i), c, text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}
}
