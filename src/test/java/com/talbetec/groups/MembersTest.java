/*
 * Checks that the members screen lists the nicknames of all three occupants: b, who created the
 * room, c, who joined it, and the app user. The screen is reached from the chat screen through
 * room info and its popup menu. One message from b is shown first, so the test can then confirm
 * that the extra join made by the members screen does not store the room's history a second time.
 */
package com.talbetec.groups;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.ListView;

import com.talbetec.AppRun;
import com.talbetec.R;
import com.talbetec.db.MessageSQLService;
import com.talbetec.ui.MultiRoomActivity;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Job 5: the members screen lists the room's occupants. */
@RunWith(RobolectricTestRunner.class)
public class MembersTest {

	@Before
	public void setUp() throws Exception {
		AppRun.fresh();
	}

	@Test
	public void listsOccupantNicknames() throws Exception {
		String b = AppRun.newUser("gb", null);
		String c = AppRun.newUser("gc", null);
		String app = AppRun.newUser("gapp", null);
		XMPPConnection connB = AppRun.client(b);
		XMPPConnection connC = AppRun.client(c);
		MultiUserChat roomB = Groups.createRoom(connB, AppRun.unique("mem"), "家长群", "家校沟通");
		Groups.join(connC, roomB.getRoom());
		Groups.signedIn(app);

		MultiRoomActivity chat = Groups.openRoom(roomB.getRoom(), "家长群");
		// Three occupants as b sees them means the app has joined.
		assertTrue(Groups.occupants(roomB, 3));
		final ListView chatList = (ListView) chat.findViewById(R.id.listview);
		roomB.sendMessage("开会了");
		assertTrue(Groups.until(() -> chatList.getAdapter().getCount() == 1));

		chat.findViewById(R.id.btn_fun_next).performClick();
		Activity info = AppRun.open(Groups.nextStarted(chat));
		info.findViewById(R.id.btn_fun_more).performClick();
		// The menu is a popup window, and btn_fun_1 is its members item.
		shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
				.findViewById(R.id.btn_fun_1).performClick();
		Activity members = AppRun.open(Groups.nextStarted(info));
		final ListView list = (ListView) members.findViewById(R.id.menber_list);
		// Rows are polled until all three arrive; each row's text is a nickname, the user part of
		// the JID as Groups.join sets it.
		assertTrue(Groups.until(() -> list.getAdapter().getCount() == 3));
		List<String> shown = Groups.rows(list);
		// Both lists are sorted because the screen's order is not fixed.
		Collections.sort(shown);
		List<String> expected = Arrays.asList(app, b, c);
		Collections.sort(expected);
		assertEquals(expected, shown);

		// listing the members joins again, and the open chat does not store the room's history twice
		Groups.settle();
		assertEquals(1, MessageSQLService.getInstance(chat).getGroupRecord(roomB.getRoom()).size());
		connB.disconnect();
		connC.disconnect();
	}
}
