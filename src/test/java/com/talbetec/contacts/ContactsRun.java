package com.talbetec.contacts;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.talbetec.AppRun;
import com.talbetec.R;
import com.talbetec.chat.manager.ContacterManager;
import com.talbetec.db.MessageSQLService;
import com.talbetec.db.RecentContactDao;
import com.talbetec.service.BaseXmpp;
import com.talbetec.service.IMContactService;
import com.talbetec.ui.LoginActivity;
import com.talbetec.ui.MainActivity;
import com.talbetec.ui.MainSession;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import javax.imageio.ImageIO;

import org.jivesoftware.smack.AccountManager;
import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.RosterEntry;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.RosterPacket;
import org.jivesoftware.smackx.packet.VCard;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Real accounts on Prosody for the contacts tests: the app logged in as one, plain Smack clients as the others. */
class ContactsRun {

	static final String PASSWORD = "123456";
	static final String DOMAIN = "yunjiaxiao";

	/** A fresh app process: no shared connection, no remembered tab, databases opened in this test's app. */
	static void reset() throws Exception {
		AppRun.servers();
		BaseXmpp.closeConnection();
		ContacterManager.contacters.clear();
		RecentContactDao.dbHelper = null;
		staticField(MessageSQLService.class, "instance", null);
		staticField(MainSession.class, "mCurCheckPosition", 0);
	}

	private static void staticField(Class<?> c, String name, Object value) throws Exception {
		Field f = c.getDeclaredField(name);
		f.setAccessible(true);
		f.set(null, value);
	}

	/** A new account registered in-band with its real name (as the Register screen sends it). */
	static String newUser(String prefix, String name) throws Exception {
		String user = prefix + String.format("%06d", System.nanoTime() % 1000000);
		XMPPConnection c = connect();
		Map<String, String> attributes = new HashMap<String, String>();
		attributes.put("name", name);
		new AccountManager(c).createAccount(user, PASSWORD, attributes);
		c.disconnect();
		return user;
	}

	static String jid(String user) {
		return user + "@" + DOMAIN;
	}

	private static XMPPConnection connect() throws Exception {
		ConnectionConfiguration config = new ConnectionConfiguration("127.0.0.1", 5222, DOMAIN);
		config.setSecurityMode(ConnectionConfiguration.SecurityMode.disabled);
		XMPPConnection c = new XMPPConnection(config);
		c.connect();
		return c;
	}

	/** Another person's client: plain Smack, logged in (available), accepting every subscription. */
	static XMPPConnection client(String user) throws Exception {
		XMPPConnection c = connect();
		c.login(user, PASSWORD);
		return c;
	}

	/** The client puts the user in its roster (in the group) and asks to subscribe. */
	static void entry(XMPPConnection client, String user, String name, String group) throws Exception {
		client.getRoster().createEntry(jid(user), name, group == null ? null : new String[] { group });
	}

	/** The client adds the user to its roster in the group; the user's client (online) approves. */
	static void add(final XMPPConnection client, String user, String name, String group) throws Exception {
		final String jid = jid(user);
		entry(client, user, name, group);
		check("subscription to " + jid, new Callable<Boolean>() {
			public Boolean call() {
				RosterEntry e = client.getRoster().getEntry(jid);
				return e != null && (e.getType() == RosterPacket.ItemType.to || e.getType() == RosterPacket.ItemType.both);
			}
		});
	}

	/** Saves a vCard with a w x w PNG avatar of one colour for the client's user. */
	static void avatar(XMPPConnection client, int w) throws Exception {
		BufferedImage image = new BufferedImage(w, w, BufferedImage.TYPE_INT_RGB);
		for (int x = 0; x < w; x++) {
			for (int y = 0; y < w; y++) {
				image.setRGB(x, y, 0x3366cc);
			}
		}
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(image, "png", png);
		VCard card = new VCard();
		card.setAvatar(png.toByteArray());
		card.save(client);
	}

	/** Logs the app in through its login screen and starts the contacts service as Android would. */
	static MainActivity login(String user) throws Exception {
		final Activity login = AppRun.open(new Intent(RuntimeEnvironment.getApplication(), LoginActivity.class));
		((EditText) login.findViewById(R.id.login_edit_account)).setText(user);
		((EditText) login.findViewById(R.id.password)).setText(PASSWORD);
		login.findViewById(R.id.login).performClick();
		check("login", new Callable<Boolean>() {
			public Boolean call() {
				return shadowOf(login).peekNextStartedActivity() != null;
			}
		});
		final MainActivity main = (MainActivity) AppRun.open(shadowOf(login).getNextStartedActivity());
		check("main screen", new Callable<Boolean>() {
			public Boolean call() {
				return shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService() != null
						&& main.findViewById(R.id.friendlist) != null;
			}
		});
		Intent service;
		while ((service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
			if (service.getComponent().getClassName().equals(IMContactService.class.getName())) {
				final IMContactService s = Robolectric.buildService(IMContactService.class, service).create()
						.startCommand(0, 1).get();
				final Field conn = IMContactService.class.getDeclaredField("conn");
				conn.setAccessible(true);
				check("contacts service", new Callable<Boolean>() {
					public Boolean call() throws Exception {
						return conn.get(s) != null;
					}
				});
			}
		}
		settle(main);
		return main;
	}

	/** Waits until the contacts screen keeps the same fragment for a second (list navigation replaces the first one). */
	private static void settle(MainActivity main) throws Exception {
		Object fragment = null;
		long since = System.currentTimeMillis();
		while (System.currentTimeMillis() - since < 1000) {
			AppRun.idle();
			Object now = main.getSupportFragmentManager().findFragmentById(R.id.seeeion_content_frame);
			if (now != fragment) {
				fragment = now;
				since = System.currentTimeMillis();
			}
			Thread.sleep(50);
		}
	}

	/** Selects the contacts screen's tab (friends, organisation, groups, recent) as the action bar list does. */
	static void tab(MainActivity main, int position) throws Exception {
		main.getSupportActionBar().setSelectedNavigationItem(position);
		settle(main);
	}

	/** The list the contacts screen shows now (friends or organisation): tab switches replace it. */
	static ExpandableListView shown(MainActivity main) {
		return (ExpandableListView) main.getSupportFragmentManager().findFragmentById(R.id.seeeion_content_frame)
				.getView().findViewById(R.id.friendlist);
	}

	/** Waits until the contacts screen's list shows a row with exactly these texts. */
	static void shows(final MainActivity main, final String row) throws Exception {
		if (!AppRun.until(new Callable<Boolean>() {
			public Boolean call() {
				return rows(shown(main)).contains(row);
			}
		}, 15000)) {
			throw new AssertionError("no row " + row + " in " + rows(shown(main)));
		}
	}

	static void check(String what, Callable<Boolean> condition) throws Exception {
		if (!AppRun.until(condition, 15000)) {
			throw new AssertionError("timed out waiting for " + what);
		}
	}

	/** Lays the list out on a phone-sized screen and returns its rows' texts, one string per row. */
	static List<String> rows(AbsListView list) {
		layout(list);
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < list.getChildCount(); i++) {
			rows.add(texts(list.getChildAt(i)));
		}
		return rows;
	}

	private static void layout(View v) {
		if (v.getWidth() > 0 && !v.isLayoutRequested()) {
			return;
		}
		v.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
		v.layout(0, 0, 480, 1600);
	}

	/** The shown row whose texts contain the given text. */
	static View row(AbsListView list, String text) {
		layout(list);
		for (int i = 0; i < list.getChildCount(); i++) {
			if (texts(list.getChildAt(i)).contains(text)) {
				return list.getChildAt(i);
			}
		}
		throw new AssertionError("no row with " + text + " in " + rows(list));
	}

	/** Taps the row showing the text, as a finger on the list does. */
	static void tap(AbsListView list, String text) {
		View row = row(list, text);
		int position = list.getPositionForView(row);
		list.performItemClick(row, position, list.getItemIdAtPosition(position));
		AppRun.idle();
	}

	static String texts(View v) {
		StringBuilder sb = new StringBuilder();
		collect(v, sb);
		return sb.toString();
	}

	private static void collect(View v, StringBuilder sb) {
		if (v.getVisibility() != View.VISIBLE) {
			return;
		}
		if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
			sb.append(((TextView) v).getText()).append('|');
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				collect(((ViewGroup) v).getChildAt(i), sb);
			}
		}
	}

	/** Types into the open edit dialog and presses its button with the given text. */
	static void answerDialog(String input, String button) {
		Dialog d = ShadowDialog.getLatestDialog();
		View root = d.getWindow().getDecorView();
		EditText edit = find(root, EditText.class, null);
		edit.setText(input);
		find(root, Button.class, button).performClick();
		AppRun.idle();
	}

	@SuppressWarnings("unchecked")
	private static <T extends View> T find(View v, Class<T> c, String text) {
		if (c.isInstance(v) && (text == null || text.equals(((TextView) v).getText().toString()))) {
			return (T) v;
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

	/** Taps an item of the popup menu shown last. */
	static void popupItem(int id) {
		PopupWindow pop = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		if (pop == null || !pop.isShowing()) {
			throw new AssertionError("no popup menu shown");
		}
		pop.getContentView().findViewById(id).performClick();
		AppRun.idle();
	}

	static String string(int id) {
		return RuntimeEnvironment.getApplication().getString(id);
	}

	/** The activity the screen started last, opened; fails if none. */
	static Activity opened(Activity from) throws Exception {
		Intent next = shadowOf(from).getNextStartedActivity();
		if (next == null) {
			throw new AssertionError("nothing started from " + from.getClass().getSimpleName());
		}
		return AppRun.open(next);
	}
}
