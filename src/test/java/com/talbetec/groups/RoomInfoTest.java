/*
 * Tests the room info screen reached from the chat title button. setUp makes a room owned by
 * another account, with a name, a description and a subject, and stores the app user as signed in.
 * The first test waits for the subject read from the server, checks the ID and the description,
 * and follows the popup menu's first item to the members screen. The second checks that the menu's
 * second item only shows a toast.
 */
package com.talbetec.groups;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.talbetec.AppRun;
import com.talbetec.R;
import com.talbetec.ui.GroupInfo;
import com.talbetec.ui.GroupMenbers;
import com.talbetec.ui.MultiRoomActivity;

import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Job 4: room info from the chat's title button; its menu. */
@RunWith(RobolectricTestRunner.class)
public class RoomInfoTest {

	private XMPPConnection owner;
	private MultiUserChat room;

	@Before
	public void setUp() throws Exception {
		AppRun.fresh();
		owner = AppRun.client(AppRun.newUser("gown", null));
		room = Groups.createRoom(owner, AppRun.unique("info"), "读书会", "每周读一本书");
		// A subject set by the owner, which the info screen must read back from the server.
		room.changeSubject("本周：西游记");
		Groups.signedIn(AppRun.newUser("gapp", null));
	}

	/** Opens room info the way the chat screen's right title button does. */
	private Activity openInfo() throws Exception {
		MultiRoomActivity chat = Groups.openRoom(room.getRoom(), "读书会");
		chat.findViewById(R.id.btn_fun_next).performClick();
		Intent intent = Groups.nextStarted(chat);
		assertEquals(GroupInfo.class.getName(), intent.getComponent().getClassName());
		return AppRun.open(intent);
	}

	@Test
	public void showsServerInfoAndMenuOpensMembers() throws Exception {
		final Activity info = openInfo();
		final TextView subject = (TextView) info.findViewById(R.id.room_subject);
		// The subject arrives asynchronously, so it is polled for before the other fields are
		// read.
		assertTrue(Groups.until(() -> "本周：西游记".equals(subject.getText().toString())));
		// room_name shows the node part of the JID, before '@', not the configured room name.
		assertEquals(room.getRoom().substring(0, room.getRoom().indexOf('@')),
				((TextView) info.findViewById(R.id.room_name)).getText().toString());
		assertEquals("每周读一本书", ((TextView) info.findViewById(R.id.room_description)).getText().toString());

		info.findViewById(R.id.btn_fun_more).performClick();
		// Robolectric tracks popups on the application, so the latest one is the menu that was
		// just opened.
		PopupWindow menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertTrue(menu.isShowing());
		menu.getContentView().findViewById(R.id.btn_fun_1).performClick();
		// Choosing an item dismisses the menu before the next screen starts.
		assertFalse(menu.isShowing());
		Intent members = Groups.nextStarted(info);
		assertEquals(GroupMenbers.class.getName(), members.getComponent().getClassName());
		// The members screen receives the full room JID as roomId.
		assertEquals(room.getRoom(), members.getStringExtra("roomId"));
		owner.disconnect();
	}

	@Test
	public void joinGroupItemOnlyShowsToastAndCloses() throws Exception {
		Activity info = openInfo();
		info.findViewById(R.id.btn_fun_more).performClick();
		PopupWindow menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		menu.getContentView().findViewById(R.id.btn_fun_2).performClick();
		assertFalse(menu.isShowing());
		assertEquals("入群成功", ShadowToast.getTextOfLatestToast());
		// The item started no activity.
		assertEquals(null, Groups.nextStarted(info));
		owner.disconnect();
	}
}
