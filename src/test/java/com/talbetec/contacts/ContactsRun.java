/*
 * Test helpers for the contacts screens. Plain Smack connections act as the other accounts,
 * building rosters and saving vCards, while the app itself is driven through its Android views
 * under Robolectric. Call login first: it returns the MainActivity that the tab, list and row
 * helpers need. A tab switch replaces the fragment, so shown looks the list up again on every
 * call. The row helpers lay a list out at a fixed size and then find rows by their texts joined
 * with "|". Waits poll through AppRun and end in an AssertionError when their condition never
 * holds.
 */
package com.talbetec.contacts;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.view.View;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.PopupWindow;

import com.talbetec.AppRun;
import com.talbetec.R;
import com.talbetec.ui.LoginActivity;
import com.talbetec.ui.MainActivity;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import org.jivesoftware.smack.RosterEntry;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.RosterPacket;
import org.jivesoftware.smackx.packet.VCard;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Real accounts on Prosody for the contacts tests: the app logged in as one, plain Smack clients as the others. */
class ContactsRun {

	static String jid(String user) {
		return user + "@" + AppRun.DOMAIN;
	}

	/** The client puts the user in its roster (in the group) and asks to subscribe. */
	static void entry(XMPPConnection client, String user, String name, String group) throws Exception {
		// A null group becomes a null groups array, so the entry is created outside any group
		// rather than in a group with no name.
		client.getRoster().createEntry(jid(user), name, group == null ? null : new String[] { group });
	}

	/** The client adds the user to its roster in the group; the user's client (online) approves. */
	static void add(final XMPPConnection client, String user, String name, String group) throws Exception {
		final String jid = jid(user);
		entry(client, user, name, group);
		AppRun.check("subscription to " + jid, new Callable<Boolean>() {
			public Boolean call() {
				RosterEntry e = client.getRoster().getEntry(jid);
				// The type becomes to or both only once the user's client has approved, so this
				// poll ends only after that approval reaches this client's roster.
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

	/** Logs the app in through its login screen and starts its services as Android would. */
	static MainActivity login(String user) throws Exception {
		// The login screen is opened and filled in through AppRun, and the check below waits for
		// the screen that follows it.
		final MainActivity main = AppRun.login(AppRun.open(new Intent(RuntimeEnvironment.getApplication(), LoginActivity.class)), user);
		AppRun.check("main screen", new Callable<Boolean>() {
			public Boolean call() {
				// A non-null peek means the app has asked to start a service, and the service is
				// only run afterwards by startServices.
				return shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService() != null
						&& main.findViewById(R.id.friendlist) != null;
			}
		});
		AppRun.startServices();
		// Settling on the content frame lets its fragment attach, which shown and tab depend on.
		AppRun.settle(main, R.id.seeeion_content_frame);
		return main;
	}

	/** Selects the contacts screen's tab (friends, organisation, groups, recent) as the action bar list does. */
	static void tab(MainActivity main, int position) throws Exception {
		main.getSupportActionBar().setSelectedNavigationItem(position);
		AppRun.settle(main, R.id.seeeion_content_frame);
	}

	/** The list the contacts screen shows now (friends or organisation): tab switches replace it. */
	static ExpandableListView shown(MainActivity main) {
		// The fragment is fetched anew each time because a tab switch swaps the frame's fragment
		// and with it the list.
		return (ExpandableListView) main.getSupportFragmentManager().findFragmentById(R.id.seeeion_content_frame)
				.getView().findViewById(R.id.friendlist);
	}

	/** Waits until the contacts screen's list shows a row with exactly these texts. */
	static void shows(final MainActivity main, final String row) throws Exception {
		// Polls for up to 15000 ms; a false result means the row never appeared in time.
		if (!AppRun.until(new Callable<Boolean>() {
			public Boolean call() {
				return rows(shown(main)).contains(row);
			}
		}, 15000)) {
			// The failure message lists the rows shown at that moment to help diagnose the test.
			throw new AssertionError("no row " + row + " in " + rows(shown(main)));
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
		// A list that already has a width and no pending layout request is left alone, so repeated
		// calls keep its rows and scroll position.
		if (v.getWidth() > 0 && !v.isLayoutRequested()) {
			return;
		}
		// Both specs are EXACTLY, so the list gets 480 by 1600 whatever it asks for, and its
		// children exist only after this layout.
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
		// The rows call below lays the list out again, but that returns at once because the list
		// is already laid out.
		throw new AssertionError("no row with " + text + " in " + rows(list));
	}

	/** Taps the row showing the text, as a finger on the list does. */
	static void tap(AbsListView list, String text) {
		View row = row(list, text);
		// Uses the adapter position for the row view rather than the child index, so the click and
		// item id match what the adapter holds.
		int position = list.getPositionForView(row);
		list.performItemClick(row, position, list.getItemIdAtPosition(position));
		AppRun.idle();
	}

	static String texts(View v) {
		return AppRun.texts(v, "|");
	}

	/** Types into the open edit dialog and presses its button with the given text. */
	static void answerDialog(String input, String button) {
		Dialog d = ShadowDialog.getLatestDialog();
		View root = d.getWindow().getDecorView();
		EditText edit = AppRun.find(root, EditText.class);
		edit.setText(input);
		AppRun.find(root, Button.class, button).performClick();
		AppRun.idle();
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

	/** Waits until the app's queued background tasks have ended, then shows their results. */
	static void drained() throws Exception {
		CountDownLatch done = new CountDownLatch(1);
		// SERIAL_EXECUTOR runs its tasks one at a time in order, so this countdown runs only after
		// every task queued before it has finished.
		AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
		done.await(15, TimeUnit.SECONDS);
		// Runs the posted main-thread work, such as task results, so the views show those results.
		AppRun.idle();
	}

	static String string(int id) {
		return RuntimeEnvironment.getApplication().getString(id);
	}
}
