/*
 * Checks that the groups tab of the main screen lists a room made by another user, and that
 * tapping its row opens MultiRoomActivity for it. An owner connection creates a uniquely named
 * room and stays joined while the app, logged in as a second user, loads the list. The list is
 * polled until the room's JID appears, because it loads asynchronously.
 */
package com.talbetec.groups;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.talbetec.AppRun;
import com.talbetec.R;
import com.talbetec.ui.GroupsFragment;
import com.talbetec.ui.MainActivity;
import com.talbetec.ui.MultiRoomActivity;

import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smackx.muc.HostedRoom;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 1: the groups tab lists the server's public rooms; a tap opens the room. */
@RunWith(RobolectricTestRunner.class)
public class BrowseRoomsTest {

	@Before
	public void setUp() throws Exception {
		AppRun.fresh();
	}

	@Test
	public void groupsTabListsRoomsAndOpensOne() throws Exception {
		XMPPConnection owner = AppRun.client(AppRun.newUser("gown", null));
		String node = AppRun.unique("room");
		Groups.createRoom(owner, node, "班级群" + node, "一起学习");

		MainActivity main = Groups.login(AppRun.newUser("gapp", null));
		// Navigation index 2 is the groups tab, whose fragment sits in seeeion_content_frame.
		main.getSupportActionBar().setSelectedNavigationItem(2);
		AppRun.idle();
		final GroupsFragment groups = (GroupsFragment) main.getSupportFragmentManager()
				.findFragmentById(R.id.seeeion_content_frame);
		final ListView list = (ListView) groups.getView().findViewById(R.id.group_list);
		final String jid = node + "@" + Groups.SERVICE;
		assertTrue(Groups.until(() -> position(list, jid) >= 0));
		assertEquals(View.VISIBLE, list.getVisibility());
		assertEquals(View.INVISIBLE, groups.getView().findViewById(R.id.no_recent_people).getVisibility());

		int at = position(list, jid);
		// performItemClick needs a row view, so one is built from the adapter at the found
		// position.
		list.performItemClick(list.getAdapter().getView(at, null, list), at, at);
		Intent open = Groups.nextStarted(main);
		assertEquals(MultiRoomActivity.class.getName(), open.getComponent().getClassName());
		assertEquals(jid, open.getStringExtra("roomId"));
		assertEquals("班级群" + node, open.getStringExtra("roomName"));
		// Disconnecting the owner leaves the room with no occupant.
		owner.disconnect();
	}

	/**
	 * Linear search by JID over the adapter's HostedRoom items. It returns -1 when the room is
	 * absent, which callers use while they wait. CreateGroupTest reuses it.
	 */
	static int position(ListView list, String jid) {
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (jid.equals(((HostedRoom) list.getAdapter().getItem(i)).getJid())) {
				return i;
			}
		}
		return -1;
	}
}
