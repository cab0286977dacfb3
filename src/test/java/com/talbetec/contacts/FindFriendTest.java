/*
 * Drives the user search and add-friend flow end to end against a live XMPP server, with both
 * sides of each subscription observed. Each test registers fresh users through AppRun, logs one in
 * through ContactsRun.login to get the main screen, and may connect the other user as a separate
 * client so his own roster can be read. addFrom is the shared path through the menu, the
 * FindFriend search and the AddFriend screen. The tests then assert on toasts, on the contacts
 * list rows ("group|online/total|") and on the other client's roster.
 */
package com.talbetec.contacts;

import static com.talbetec.AppRun.check;
import static com.talbetec.contacts.ContactsRun.rows;
import static com.talbetec.contacts.ContactsRun.string;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.talbetec.AppRun;
import com.talbetec.R;
import com.talbetec.service.IMContactService;
import com.talbetec.tool.Config;
import com.talbetec.ui.AddFriend;
import com.talbetec.ui.FindFriend;
import com.talbetec.ui.MainActivity;

import org.jivesoftware.smack.RosterEntry;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.RosterPacket;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Job 3: finding users on the server (search.yunjiaxiao) and adding one as a friend; the subscription rules. */
@RunWith(RobolectricTestRunner.class)
public class FindFriendTest {

	@Before
	public void fresh() throws Exception {
		// Runs before every test, so each one starts from AppRun's fresh state and not from a
		// previous test's login.
		AppRun.fresh();
	}

	@Test
	public void findsUserAndAddsHimToNewGroup() throws Exception {
		String me = AppRun.newUser("ff", "张三");
		String friend = AppRun.newUser("ff", "赵六");
		// The friend is connected as his own client before the login, so he is online when the
		// request arrives, and his roster can be read at the end.
		XMPPConnection other = AppRun.client(friend);
		MainActivity main = ContactsRun.login(me);

		Activity add = addFrom(main, friend, "赵六");
		add.findViewById(R.id.btn_add_group).performClick();
		// A new group is created through the dialog before it can be tapped in the group list on
		// the next line.
		ContactsRun.answerDialog("新组", string(R.string.ok));
		ContactsRun.tap((ListView) add.findViewById(R.id.group_list), "新组");
		add.findViewById(R.id.btn_ok).performClick();
		// The success toast and the finishing screen both come from the OK press on the AddFriend
		// screen.
		assertEquals(string(R.string.send_friend_request), ShadowToast.getTextOfLatestToast());
		assertTrue(add.isFinishing());

		// The row is the group label followed by online/total: the friend has been connected since
		// the start, so the new group reads 1/1.
		ContactsRun.shows(main, "新组|1/1|");
		check("me in his roster", () -> other.getRoster().getEntry(ContactsRun.jid(me)) != null);
	}

	/** The contacts service asks back when someone adds the user, so both end up in each other's list. */
	@Test
	public void incomingRequestIsAskedBack() throws Exception {
		String me = AppRun.newUser("ff", "张三");
		final String stranger = AppRun.newUser("ff", "孙七");
		MainActivity main = ContactsRun.login(me);

		// The stranger connects only after the login, so his request reaches the running contacts
		// service rather than arriving while nobody is listening.
		final XMPPConnection other = AppRun.client(stranger);
		final String myJid = ContactsRun.jid(me);
		// A null group leaves the entry unfiled, which is why it is expected at 78 under the
		// my_friends label.
		ContactsRun.entry(other, me, "张三", null);
		// A type of both holds only once the app has subscribed back to the stranger, not just
		// accepted his request.
		check("subscription both ways", () -> {
			RosterEntry e = other.getRoster().getEntry(myJid);
			return e != null && e.getType() == RosterPacket.ItemType.both;
		});
		ContactsRun.shows(main, string(R.string.my_friends) + "|1/1|");
		ContactsRun.tap(ContactsRun.shown(main), string(R.string.my_friends));
		ContactsRun.shows(main, stranger + "|");
	}

	/** The contacts service stopped before its connection has come (a quick logout) stops cleanly. */
	@Test
	public void serviceStoppedBeforeConnectingStopsCleanly() {
		// The service is started and destroyed with no connection ever set up; the test passes as
		// long as none of these calls throws.
		Robolectric.buildService(IMContactService.class).create().startCommand(0, 1).destroy();
	}

	/** No match shows the empty label; a user who is offline gets the request later; a friend cannot be added twice. */
	@Test
	public void offlineUserGetsRequestLaterAndFriendIsNotAddedTwice() throws Exception {
		String me = AppRun.newUser("ff", "张三");
		String offline = AppRun.newUser("ff", "周八");
		MainActivity main = ContactsRun.login(me);

		// The menu item opens FindFriend; here it is opened directly so that the empty result can
		// be checked before addFrom searches again.
		shadowOf(main).clickMenuItem(R.id.menu_search);
		final Activity find = AppRun.open(shadowOf(main).getNextStartedActivity());
		((EditText) find.findViewById(R.id.edt_friend)).setText("nobody" + System.nanoTime());
		// The nanoTime suffix makes a keyword that matches no existing user, so the empty label
		// must be shown and the list hidden.
		check("no result label", () -> find.findViewById(R.id.friend_result_null).getVisibility() == View.VISIBLE
				&& find.findViewById(R.id.friends_list).getVisibility() == View.GONE);

		Activity add = addFrom(main, offline, "周八");
		ContactsRun.tap((ListView) add.findViewById(R.id.group_list), string(R.string.my_friends));
		add.findViewById(R.id.btn_ok).performClick();
		assertEquals(string(R.string.send_friend_request), ShadowToast.getTextOfLatestToast());
		// Prosody answers the request with the offline user's presence from his bare JID.
		check("presence of the offline user passed on", () -> {
			// The presence change is seen only as an app-wide broadcast, so every broadcast sent
			// so far is scanned for the ROSTER_PRESENCE_CHANGED action.
			for (Intent i : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
				if (Config.ROSTER_PRESENCE_CHANGED.equals(i.getAction())) {
					return true;
				}
			}
			return false;
		});
		// The user is still offline here, so the count reads 0 online of 1.
		ContactsRun.shows(main, string(R.string.my_friends) + "|0/1|");

		// Connecting the offline user lets the pending request reach him; the count then goes to
		// 1/1, and his roster gains the logged-in user.
		XMPPConnection other = AppRun.client(offline);
		ContactsRun.shows(main, string(R.string.my_friends) + "|1/1|");
		check("me in his roster", () -> other.getRoster().getEntry(ContactsRun.jid(me)) != null);

		// The second add goes straight to OK without choosing a group; the app answers with the
		// friend_existed toast instead of sending another request.
		add = addFrom(main, offline, "周八");
		add.findViewById(R.id.btn_ok).performClick();
		assertEquals(string(R.string.friend_existed), ShadowToast.getTextOfLatestToast());
	}

	/** From the contacts menu to FindFriend, searching the user name, to the AddFriend screen for him. */
	private static Activity addFrom(MainActivity main, String user, String name) throws Exception {
		shadowOf(main).clickMenuItem(R.id.menu_search);
		Intent started = shadowOf(main).getNextStartedActivity();
		// The started intent is checked for its target before it is opened, so a wrong screen
		// fails here and not on a missing view.
		assertEquals(FindFriend.class.getName(), started.getComponent().getClassName());
		Activity find = AppRun.open(started);
		((EditText) find.findViewById(R.id.edt_friend)).setText(user);
		final ListView results = (ListView) find.findViewById(R.id.friends_list);
		// The search answer comes from the server, so the list is waited for until it shows
		// exactly one row.
		check("search result", () -> results.getVisibility() == View.VISIBLE && rows(results).size() == 1);
		// Rows read as "display name|jid|", so the single hit must carry both the searched user's
		// name and his full JID.
		assertEquals(name + "|" + ContactsRun.jid(user) + "|", rows(results).get(0));
		ContactsRun.tap(results, name);
		Intent addIntent = shadowOf(find).getNextStartedActivity();
		assertEquals(AddFriend.class.getName(), addIntent.getComponent().getClassName());
		return AppRun.open(addIntent);
	}
}
