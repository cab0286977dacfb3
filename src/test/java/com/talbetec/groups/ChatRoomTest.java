/*
 * Tests of the room chat screen against real XMPP peers. setUp creates user b, has b create the
 * room and stay in it, creates the app user and stores that account as signed in, so
 * MultiRoomActivity connects by itself. tearDown restores the default port and disconnects b. Most
 * tests open the room and wait until b sees the expected occupant count. They then send from one
 * side and compare the list rows, the stored group record, and what the other members received
 * through Groups.bodies listeners.
 */
package com.talbetec.groups;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.database.DataSetObserver;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.talbetec.AppRun;
import com.talbetec.R;
import com.talbetec.db.MessageSQLService;
import com.talbetec.modle.MessageEntity;
import com.talbetec.service.Configuration;
import com.talbetec.tool.FileUtils;
import com.talbetec.ui.MainActivity;
import com.talbetec.ui.MultiRoomActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** Job 3: chatting in a room with other members. */
@RunWith(RobolectricTestRunner.class)
public class ChatRoomTest {

	/**
	 * The app's user name, used to read that user's own stored faces.
	 */
	private String app;
	private XMPPConnection b;
	/**
	 * b's handle on the room; its occupant count and its listeners watch the app from outside.
	 */
	private MultiUserChat roomB;

	@Before
	public void setUp() throws Exception {
		AppRun.fresh();
		b = AppRun.client(AppRun.newUser("gb", null));
		roomB = Groups.createRoom(b, AppRun.unique("chat"), "班级群", "一起学习");
		app = AppRun.newUser("gapp", null);
		Groups.signedIn(app);
	}

	@After
	public void tearDown() {
		// 5222 is the usual XMPP client port. unreachableServerShowsToast changes this static
		// field, so it must be restored for later tests.
		Configuration.SERVER_PORT = 5222;
		b.disconnect();
	}

	/** Opens the room and waits until the app is in it, as the other member sees. */
	private MultiRoomActivity enter(int occupants) throws Exception {
		// Waiting for the count as b sees it makes sure the app has joined before anything is
		// sent, so no message falls into that gap.
		MultiRoomActivity chat = Groups.openRoom(roomB.getRoom(), "班级群");
		assertTrue(Groups.occupants(roomB, occupants));
		return chat;
	}

	private static ListView list(MultiRoomActivity chat) {
		return (ListView) chat.findViewById(R.id.listview);
	}

	@Test
	public void textAndFacesReachEveryMember() throws Exception {
		// A third member, c, joins before the app, so delivery to more than one other member is
		// checked.
		XMPPConnection c = AppRun.client(AppRun.newUser("gc", null));
		final List<String> seenByB = Groups.bodies(roomB);
		final List<String> seenByC = Groups.bodies(Groups.join(c, roomB.getRoom()));
		MultiRoomActivity chat = enter(3);
		final ListView list = list(chat);
		// views may only be touched on the UI thread
		final List<Thread> updatedOn = new ArrayList<Thread>();
		// Records the thread of every adapter change, so the end of the test can check that each
		// one ran on the main looper thread.
		list.getAdapter().registerDataSetObserver(new DataSetObserver() {
			@Override
			public void onChanged() {
				updatedOn.add(Thread.currentThread());
			}
		});
		EditText input = (EditText) chat.findViewById(R.id.chat_edit_input);

		input.append("大家好");
		chat.findViewById(R.id.chat_btn_more).performClick();
		AppRun.idle();
		GridView faces = AppRun.find(chat.findViewById(R.id.emoview_sys), GridView.class);
		// Face index 2 inserts its token "[2]"; the last cell of the grid is the delete key.
		faces.performItemClick(null, 2, 2);
		// the faces' delete key takes the whole face, "[2]", and no more
		faces.performItemClick(null, faces.getCount() - 1, faces.getCount() - 1);
		// After the delete the text is back to what was typed, so the whole token went in one
		// step.
		assertEquals("大家好", input.getText().toString());
		faces.performItemClick(null, 2, 2);
		assertEquals("大家好[2]", input.getText().toString());
		chat.findViewById(R.id.btn_send).performClick();
		// Both other members must receive the body exactly, with the face kept as its bracketed
		// token.
		assertTrue(Groups.until(() -> seenByB.contains("大家好[2]") && seenByC.contains("大家好[2]")));

		roomB.sendMessage("欢迎");
		// A count of 2 means b's reply was listed after the app's own message.
		assertTrue(Groups.until(() -> list.getAdapter().getCount() == 2));
		List<String> rows = Groups.rows(list);
		// Each row's joined texts end with the message body, so list order is checked by suffix.
		assertTrue(rows.get(0), rows.get(0).endsWith("|大家好[2]"));
		assertTrue(rows.get(1), rows.get(1).endsWith("|欢迎"));
		// the room reflects the user's own text: it is listed (and kept) on the user's side, the other's on theirs
		List<MessageEntity> shown = MessageSQLService.getInstance(chat).getGroupRecord(roomB.getRoom());
		// The stored record keeps the order in which messages were listed, and the layout IDs tell
		// the app's own message from b's.
		assertEquals(R.layout.list_say_me_item, shown.get(0).getMsgLayoutID());
		assertEquals(R.layout.list_say_he_item, shown.get(1).getMsgLayoutID());
		assertTrue(Groups.until(() -> seenByC.contains("欢迎")));
		for (Thread t : updatedOn) {
			assertEquals(Looper.getMainLooper().getThread(), t);
		}
		c.disconnect();
	}

	/** "+" on the self tab keeps the picked picture among the user's own faces (where every chat reads them); a tap sends it. */
	@Test
	public void ownFaceFromSelfTabShowsOnce() throws Exception {
		// Only b and the app are in the room.
		MultiRoomActivity chat = enter(2);
		chat.findViewById(R.id.chat_btn_more).performClick();
		chat.findViewById(R.id.btn_self).performClick();
		AppRun.idle();
		GridView faces = AppRun.find(chat.findViewById(R.id.emoview_self), GridView.class);
		// With no own face stored, the first cell of the self grid is the add button, and tapping
		// it asks for content.
		faces.getChildAt(0).findViewById(R.id.image).performClick();
		Intent pick = shadowOf(chat).getNextStartedActivity();
		assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
		// The result hands back a PNG from the project's resources as the picked picture.
		shadowOf(chat).receiveResult(pick, Activity.RESULT_OK,
				new Intent().setData(Uri.fromFile(new File("src/main/res/drawable/group_avatar.png").getAbsoluteFile())));
		// Exactly one own face is stored for the app's user, so the pick was not saved twice.
		assertEquals(1, FileUtils.getSlefEmotion(app).size());
		AppRun.idle();
		// After idle the first cell is the new face, and tapping it sends the picture at once.
		faces.getChildAt(0).findViewById(R.id.image).performClick();
		AppRun.idle();
		ListView list = list(chat);
		assertEquals(1, list.getAdapter().getCount());
		// A single row holding an image view shows that the face went out as a picture message.
		assertNotNull(list.getAdapter().getView(0, null, list).findViewById(R.id.messagegedetail_image));
	}

	@Test
	public void incomingMessageKeepsTypedText() throws Exception {
		MultiRoomActivity chat = enter(2);
		final ListView list = list(chat);
		EditText input = (EditText) chat.findViewById(R.id.chat_edit_input);
		input.append("我还没写完");
		roomB.sendMessage("插一句");
		assertTrue(Groups.until(() -> list.getAdapter().getCount() == 1));
		// Text that was typed but not sent must survive the list refresh caused by the incoming
		// message.
		assertEquals("我还没写完", input.getText().toString());
	}

	@Test
	public void reopenedRoomReloadsHistoryAndStoresEachMessageOnce() throws Exception {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), MultiRoomActivity.class);
		intent.putExtra("roomId", roomB.getRoom());
		intent.putExtra("roomName", "班级群");
		// Built with a controller instead of Groups.openRoom, so the test can drive pause, stop
		// and destroy on this first instance.
		ActivityController<MultiRoomActivity> first = Robolectric.buildActivity(MultiRoomActivity.class, intent).setup();
		assertTrue(Groups.occupants(roomB, 2));
		final ListView list1 = list(first.get());
		roomB.sendMessage("一");
		roomB.sendMessage("二");
		assertTrue(Groups.until(() -> list1.getAdapter().getCount() == 2));
		first.get().findViewById(R.id.btn_fun_back).performClick();
		assertTrue(first.get().isFinishing());
		// The back button only finishes the activity; the lifecycle is run down by hand so the
		// first screen is destroyed before the second one opens.
		first.pause().stop().destroy();

		// the app joins again from the same session: the others see its presence once more
		final int[] presences = { 0 };
		// Counts the presence packets b receives from here on; the reopened screen must announce
		// itself again.
		roomB.addParticipantListener(new PacketListener() {
			@Override
			public void processPacket(Packet packet) {
				presences[0]++;
			}
		});
		MultiRoomActivity second = Groups.openRoom(roomB.getRoom(), "班级群");
		final ListView list2 = list(second);
		// Checked right after opening, before any join wait, so these two rows come from the
		// stored record.
		assertEquals(2, list2.getAdapter().getCount());
		assertTrue(Groups.until(() -> presences[0] > 0));
		roomB.sendMessage("三");
		// Waiting for at least 3 and then settling gives any duplicate replayed by the server time
		// to appear; exactly three rows and three stored records mean nothing was added twice.
		assertTrue(Groups.until(() -> list2.getAdapter().getCount() >= 3));
		Groups.settle();
		assertEquals(Arrays.asList("一", "二", "三"), Groups.contents(list2));
		assertEquals(3, MessageSQLService.getInstance(second).getGroupRecord(roomB.getRoom()).size());
	}

	@Test
	public void recentRowShowsAndOpensRoom() throws Exception {
		MultiRoomActivity chat = enter(2);
		final ListView list = list(chat);
		roomB.sendMessage("明天带伞");
		assertTrue(Groups.until(() -> list.getAdapter().getCount() == 1));

		final MainActivity main = (MainActivity) AppRun.open(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class));
		// The main screen is polled until its content fragment exists, because the fragment is
		// attached after the activity opens.
		assertTrue(Groups.until(() -> main.getSupportFragmentManager().findFragmentById(R.id.content_frame) != null));
		// Navigation index 3 shows the recent-session list, where the room's message must appear
		// as one row.
		main.getSupportActionBar().setSelectedNavigationItem(3);
		AppRun.idle();
		ListView recent = (ListView) main.findViewById(R.id.session_list);
		assertEquals(1, recent.getAdapter().getCount());
		View row = recent.getAdapter().getView(0, null, recent);
		assertEquals("班级群", ((TextView) row.findViewById(R.id.user_name)).getText().toString());
		assertEquals("明天带伞", ((TextView) row.findViewById(R.id.mesageContent)).getText().toString());
		// The row's balloon view takes the tap, and it must reopen the room with the same extras
		// the groups list uses.
		row.findViewById(R.id.list_balloon).performClick();
		Intent open = Groups.nextStarted(main);
		assertEquals(MultiRoomActivity.class.getName(), open.getComponent().getClassName());
		assertEquals(roomB.getRoom(), open.getStringExtra("roomId"));
		assertEquals("班级群", open.getStringExtra("roomName"));
	}

	@Test
	public void emptyInputIsNotSent() throws Exception {
		final List<String> seenByB = Groups.bodies(roomB);
		MultiRoomActivity chat = enter(2);
		EditText input = (EditText) chat.findViewById(R.id.chat_edit_input);
		// Enter on the empty input is sent through the key listener, as a keyboard would send it.
		input.getKeyListener().onKeyDown(input, input.getText(), KeyEvent.KEYCODE_ENTER,
				new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		assertEquals("发送内容不能为空!", ShadowToast.getTextOfLatestToast());
		// After settling, b must have received nothing and the list must still be empty.
		Groups.settle();
		assertTrue(seenByB.isEmpty());
		assertEquals(0, list(chat).getAdapter().getCount());
	}

	@Test
	public void unreachableServerShowsToast() throws Exception {
		// Port 1 makes the screen's connection fail; tearDown puts 5222 back.
		Configuration.SERVER_PORT = 1;
		final MultiRoomActivity chat = Groups.openRoom(roomB.getRoom(), "班级群");
		assertTrue(Groups.until(() -> chat.getString(R.string.error_login_server_not_connected)
				.equals(ShadowToast.getTextOfLatestToast())));
		Groups.settle();
		// Only b remains in the room, so the failed screen never joined.
		assertEquals(1, roomB.getOccupantsCount());
	}
}
