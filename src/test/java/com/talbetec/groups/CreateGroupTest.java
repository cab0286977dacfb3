/*
 * Tests creating a room through the app's CreateGroup screen. The first test walks from the main
 * screen's search entry to FindFriend and on to CreateGroup. It fills in the ID, name and
 * description, waits for the screen's background connection, and records every MUC owner packet it
 * sends. It then checks the success toast, the last configuration sent, the room as another user
 * reads it, and the room's row in the groups tab. The second test tries an ID another account
 * already owns and expects the failure toast with that room left unchanged.
 */
package com.talbetec.groups;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.talbetec.AppRun;
import com.talbetec.R;
import com.talbetec.ui.CreateGroup;
import com.talbetec.ui.FindFriend;
import com.talbetec.ui.GroupsFragment;
import com.talbetec.ui.MainActivity;

import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smackx.packet.MUCOwner;
import org.jivesoftware.smackx.muc.RoomInfo;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Job 2: creating a group from the contacts menu, search screen and add-group button. */
@RunWith(RobolectricTestRunner.class)
public class CreateGroupTest {

	@Before
	public void setUp() throws Exception {
		AppRun.fresh();
	}

	@Test
	public void createdRoomIsPersistentWithDescriptionAndListed() throws Exception {
		MainActivity main = Groups.login(AppRun.newUser("gapp", null));
		// The search entry is found by its visible text, and tapping it must start FindFriend.
		AppRun.find(main.getWindow().getDecorView(), TextView.class, "查找").performClick();
		Intent search = Groups.nextStarted(main);
		assertEquals(FindFriend.class.getName(), search.getComponent().getClassName());
		Activity find = AppRun.open(search);
		// On the search screen the right title button leads to CreateGroup.
		find.findViewById(R.id.btn_fun_next).performClick();
		final Activity create = AppRun.open(Groups.nextStarted(find));
		assertTrue(create instanceof CreateGroup);

		String node = AppRun.unique("new");
		((EditText) create.findViewById(R.id.group_id)).setText(node);
		((EditText) create.findViewById(R.id.group_name)).setText("兴趣小组" + node);
		((EditText) create.findViewById(R.id.group_introduce)).setText("周末一起画画");
		// the connection comes in the background; the user taps once the screen is up
		assertTrue(Groups.until(() -> Groups.connected(create)));
		// A CopyOnWriteArrayList, because the listener adds packets on the connection's thread
		// while the test reads the list.
		final List<String> forms = new CopyOnWriteArrayList<String>();
		// conn is the screen's private connection; it is read by reflection so a sending listener
		// can capture the owner configuration forms.
		Field conn = CreateGroup.class.getDeclaredField("conn");
		conn.setAccessible(true);
		((XMPPConnection) conn.get(create)).addPacketSendingListener(p -> forms.add(p.toXML()),
				new PacketTypeFilter(MUCOwner.class));
		create.findViewById(R.id.btn_fun_next).performClick();
		// The screen finishes itself on success; the wait covers the server round trips.
		assertTrue(Groups.until(() -> create.isFinishing()));
		assertEquals(create.getString(R.string.create_chat_room_success), ShadowToast.getTextOfLatestToast());
		// the configuration sent last still holds the answers (a server may reset the fields left out)
		String last = forms.get(forms.size() - 1);
		assertTrue(last, last.contains("muc#roomconfig_persistentroom") && last.contains("周末一起画画"));

		XMPPConnection other = AppRun.client(AppRun.newUser("gb", null));
		String jid = node + "@" + Groups.SERVICE;
		// Read from a separate account, so the check reflects what the server stored rather than
		// the app's state.
		RoomInfo info = MultiUserChat.getRoomInfo(other, jid);
		assertTrue(info.isPersistent());
		assertEquals("周末一起画画", info.getDescription());
		other.disconnect();

		// The new room must also appear in the groups tab, showing the name that was given, not
		// the ID.
		main.getSupportActionBar().setSelectedNavigationItem(2);
		AppRun.idle();
		GroupsFragment groups = (GroupsFragment) main.getSupportFragmentManager()
				.findFragmentById(R.id.seeeion_content_frame);
		final ListView list = (ListView) groups.getView().findViewById(R.id.group_list);
		assertTrue(Groups.until(() -> BrowseRoomsTest.position(list, jid) >= 0));
		View row = list.getAdapter().getView(BrowseRoomsTest.position(list, jid), null, list);
		assertEquals("兴趣小组" + node, ((TextView) row.findViewById(R.id.room_name)).getText().toString());
	}

	@Test
	public void existingRoomIdFails() throws Exception {
		XMPPConnection owner = AppRun.client(AppRun.newUser("gown", null));
		String node = AppRun.unique("taken");
		Groups.createRoom(owner, node, "已有的群", "别人的群");
		// The app user is stored as signed in instead of logging in through the screens.
		Groups.signedIn(AppRun.newUser("gapp", null));

		// Opened directly, with only the ID and a description filled in.
		final Activity create = AppRun.open(new Intent(RuntimeEnvironment.getApplication(), CreateGroup.class));
		((EditText) create.findViewById(R.id.group_id)).setText(node);
		((EditText) create.findViewById(R.id.group_introduce)).setText("想要这个群");
		assertTrue(Groups.until(() -> Groups.connected(create)));
		create.findViewById(R.id.btn_fun_next).performClick();
		assertTrue(Groups.until(() -> create.getString(R.string.create_chat_room_failed)
				.equals(ShadowToast.getTextOfLatestToast())));
		// On failure the screen must stay open.
		assertTrue(!create.isFinishing());
		// The owner's description is unchanged, so the failed attempt did not overwrite the
		// existing configuration.
		assertEquals("别人的群", MultiUserChat.getRoomInfo(owner, node + "@" + Groups.SERVICE).getDescription());
		owner.disconnect();
	}
}
