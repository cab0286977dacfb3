/*
 * Shared helpers for the group-chat tests, which work on two sides. The app is driven through its
 * activities and shared preferences, and other members are driven directly with Smack's
 * MultiUserChat on the conference service. A room is created by joining a node under SERVICE and
 * sending a filled configuration form; members join with no history, so their listeners see only
 * new messages. until polls with a 20 second limit, settle waits a fixed time, and rows, contents
 * and texts read what list rows display by walking their views.
 */
package com.talbetec.groups;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.talbetec.AppRun;
import com.talbetec.R;
import com.talbetec.tool.Config;
import com.talbetec.tool.SharePreferenceUtil;
import com.talbetec.ui.LoginActivity;
import com.talbetec.ui.MainActivity;
import com.talbetec.ui.MultiRoomActivity;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smackx.Form;
import org.jivesoftware.smackx.muc.DiscussionHistory;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.robolectric.RuntimeEnvironment;

/** Accounts, members and rooms for the group chat tests, on Prosody's conference.yunjiaxiao. */
class Groups {

	/**
	 * Every room JID is built as node@SERVICE.
	 */
	static final String SERVICE = "conference.yunjiaxiao";

	/** Logs the app in as the user through its login screen; returns the main screen it reaches. */
	static MainActivity login(String user) throws Exception {
		// Starts LoginActivity and hands it to AppRun.login with the user name.
		return AppRun.login(AppRun.open(new Intent(RuntimeEnvironment.getApplication(), LoginActivity.class)), user);
	}

	/** The app as a user who logged in before: BaseXmpp logs in with the saved account. */
	static void signedIn(String user) {
		// Writes the preferences a finished login leaves behind, so screens opened afterwards
		// connect without the login screen. The JID has the user, the yunjiaxiao domain and the
		// Smack resource.
		SharePreferenceUtil share = new SharePreferenceUtil(RuntimeEnvironment.getApplication(), Config.SHARE_FILE);
		share.setId(user);
		share.setPasswd(AppRun.PASSWORD);
		share.setLogined(true);
		share.setJid(user + "@yunjiaxiao/Smack");
	}

	/** Opens the room's chat screen as the groups list does. */
	static MultiRoomActivity openRoom(String roomJid, String roomName) throws Exception {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), MultiRoomActivity.class);
		intent.putExtra("roomId", roomJid);
		intent.putExtra("roomName", roomName);
		return (MultiRoomActivity) AppRun.open(intent);
	}

	/** Waits until the room has this many occupants, as the member sees them. */
	static boolean occupants(final MultiUserChat seenBy, final int n) throws Exception {
		// The check is == n, so having more occupants than n also keeps it waiting until the time
		// limit.
		return until(() -> seenBy.getOccupantsCount() == n);
	}

	/** Whether the screen got its XMPP connection back (its onConnectionFinished has run). */
	static boolean connected(Activity screen) throws Exception {
		// Reads the private field conn of the screen's own class; getDeclaredField throws
		// NoSuchFieldException when that class declares no such field.
		Field conn = screen.getClass().getDeclaredField("conn");
		conn.setAccessible(true);
		return conn.get(screen) != null;
	}

	/** The rows the chat list shows, as their texts joined by "|". */
	static List<String> rows(ListView list) {
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// Joins the non-editable texts of each row in view order, so a row showing "a", "b"
			// and "hi" becomes "a|b|hi".
			rows.add(String.join("|", texts(list.getAdapter().getView(i, null, list))));
		}
		return rows;
	}

	/** The message texts the chat list shows (each text row ends with its content). */
	static List<String> contents(ListView list) {
		List<String> contents = new ArrayList<String>();
		for (String row : rows(list)) {
			// Takes what follows the last "|", so "a|b|hi" gives "hi". A row with no "|" is kept
			// whole, because lastIndexOf returns -1.
			contents.add(row.substring(row.lastIndexOf('|') + 1));
		}
		return contents;
	}

	/** A public room made by the member, who stays in it as owner (it goes when its last occupant leaves). */
	static MultiUserChat createRoom(XMPPConnection owner, String node, String name, String description)
			throws Exception {
		// Joining creates the room with this member as owner, and sending the answer form with the
		// name and description completes its configuration.
		MultiUserChat muc = join(owner, node + "@" + SERVICE);
		Form form = muc.getConfigurationForm().createAnswerForm();
		form.setAnswer("muc#roomconfig_roomname", name);
		form.setAnswer("muc#roomconfig_roomdesc", description);
		muc.sendConfigurationForm(form);
		return muc;
	}

	/** The member joins the room without its history. */
	static MultiUserChat join(XMPPConnection member, String roomJid) throws Exception {
		MultiUserChat muc = new MultiUserChat(member, roomJid);
		DiscussionHistory none = new DiscussionHistory();
		// Zero stanzas asks the server for no past messages on join.
		none.setMaxStanzas(0);
		// The nickname is the user part of the connection's JID, before '@', and 10000 ms is the
		// join timeout.
		muc.join(member.getUser().substring(0, member.getUser().indexOf('@')), null, none, 10000);
		return muc;
	}

	/** Collects the bodies of the room messages the member receives. */
	static List<String> bodies(MultiUserChat muc) {
		// Thread-safe, since Smack calls the listener on its own thread while the test reads the
		// list.
		final List<String> bodies = new CopyOnWriteArrayList<String>();
		muc.addMessageListener(new PacketListener() {
			@Override
			public void processPacket(Packet packet) {
				bodies.add(((Message) packet).getBody());
			}
		});
		return bodies;
	}

	static boolean until(Callable<Boolean> condition) throws Exception {
		// One 20000 ms limit for all group tests.
		return AppRun.until(condition, 20000);
	}

	/** Lets late packets (that should not come) arrive before a check that nothing more happened. */
	static void settle() throws Exception {
		// The condition is never true, so until always runs the full 1500 ms.
		AppRun.until(() -> false, 1500);
	}

	/** Texts of the views under v, in order. */
	static List<String> texts(View v) {
		List<String> out = new ArrayList<String>();
		collect(v, out);
		return out;
	}

	private static void collect(View v, List<String> out) {
		// EditText is left out so input fields in a row do not show up among its texts.
		if (v instanceof TextView && !(v instanceof EditText)) {
			out.add(((TextView) v).getText().toString());
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				collect(((ViewGroup) v).getChildAt(i), out);
			}
		}
	}

	static Intent nextStarted(Activity a) {
		// Removes and returns the next intent the activity started, or null when none is left.
		return shadowOf(a).getNextStartedActivity();
	}
}
