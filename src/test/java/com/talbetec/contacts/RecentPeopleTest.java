/*
 * Covers the recent contacts tab (tab 3) and the friend-request list. The first test sends a chat
 * message to a friend, stores a group-chat row through RecentContactDao as the room screen does,
 * and then checks that both rows show, that the message keeps its image span, and that the row's
 * balloon and avatar open the chat and the profile. The second stores two request rows, opens
 * AuthMsgList, accepts the first and then hands its view to the second row through getView, so
 * that the recycled button must reset to the second contact's add-back state.
 */
package com.talbetec.contacts;

import static com.talbetec.AppRun.check;
import static com.talbetec.contacts.ContactsRun.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import com.talbetec.AppRun;
import com.talbetec.R;
import com.talbetec.adapter.RecentPeopleAdapter;
import com.talbetec.db.RecentContactDao;
import com.talbetec.modle.RecentContact;
import com.talbetec.ui.AuthMsgList;
import com.talbetec.ui.FriendInfo;
import com.talbetec.ui.MainActivity;
import com.talbetec.ui.SingleChatActivity;

import org.jivesoftware.smack.XMPPConnection;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 6: recent contacts (contacts tab 3) after chatting; a group chat's row shows beside them. */
@RunWith(RobolectricTestRunner.class)
public class RecentPeopleTest {

	@Before
	public void fresh() throws Exception {
		AppRun.fresh();
	}

	@Test
	public void chattedFriendShowsAndOpensChatOrProfile() throws Exception {
		String me = AppRun.newUser("rp", "张三");
		String friend = AppRun.newUser("rp", "李四");
		XMPPConnection mine = AppRun.client(me);
		ContactsRun.entry(mine, friend, "李四", "同学");
		mine.disconnect();

		MainActivity main = ContactsRun.login(me);
		ContactsRun.shows(main, "同学|0/1|");
		final ExpandableListView friends = ContactsRun.shown(main);
		ContactsRun.tap(friends, "同学");
		ContactsRun.tap(friends, "李四");
		Activity chat = AppRun.open(shadowOf(main).getNextStartedActivity());
		((EditText) chat.findViewById(R.id.chat_edit_input)).setText("你好[0]");
		chat.findViewById(R.id.btn_send).performClick();
		// The send finishes its work before the rows are saved and the tab is read.
		AppRun.idle();
		// A group chat's row, stored as the room screen stores it.
		RecentContact room = new RecentContact();
		// The nanoTime suffix keeps the room's id unique between runs of the test.
		room.setUserId("room" + System.nanoTime() + "@conference." + AppRun.DOMAIN);
		room.setUserName("三年级群");
		room.setMsgContent("大家好");
		room.setMsgTime("9:30");
		// TYPE_GROUP makes the adapter use the group-chat layout for this row.
		room.setViewType(RecentPeopleAdapter.TYPE_GROUP);
		new RecentContactDao(main).saveRecentContact(room);

		ContactsRun.tab(main, 3);
		final ListView recent = (ListView) main.findViewById(R.id.session_list);
		check("rows of the friend and the room", () -> ContactsRun.texts(recent).contains("李四")
				&& ContactsRun.texts(recent).contains("三年级群|"));
		View row = ContactsRun.row(recent, "李四");
		CharSequence message = ((TextView) row.findViewById(R.id.mesageContent)).getText();
		assertTrue(message.toString().startsWith("你好"));
		// The message is a Spanned whose one ImageSpan stands for the bracketed token sent at 623.
		assertEquals(1, ((Spanned) message).getSpans(0, message.length(), ImageSpan.class).length);
		assertTrue(((TextView) row.findViewById(R.id.message_time)).getText().length() > 0);

		// The balloon opens the chat and the avatar opens the profile; both get the friend's full
		// JID.
		row.findViewById(R.id.list_balloon).performClick();
		Intent open = shadowOf(main).getNextStartedActivity();
		assertEquals(SingleChatActivity.class.getName(), open.getComponent().getClassName());
		assertEquals(ContactsRun.jid(friend), open.getStringExtra("userId"));
		assertEquals("李四", open.getStringExtra("userName"));
		row.findViewById(R.id.user_avatar).performClick();
		open = shadowOf(main).getNextStartedActivity();
		assertEquals(FriendInfo.class.getName(), open.getComponent().getClassName());
		assertEquals(ContactsRun.jid(friend), open.getStringExtra("userId"));
	}

	/** In the friend requests, a row recycled after one contact's "add back" offers the next contact's button. */
	@Test
	public void recycledRequestRowOffersItsOwnButton() throws Exception {
		MainActivity main = ContactsRun.login(AppRun.newUser("rp", "张三"));
		for (String name : new String[] { "李四", "王五" }) {
			// Stored as the contacts screen stores a friend request.
			String jid = ContactsRun.jid(AppRun.newUser("rp", name));
			RecentContact request = new RecentContact();
			request.setUserId(jid);
			request.setUserName(jid);
			request.setMsgContent(jid);
			request.setMsgTime("9:30");
			// Every request row is saved with the same view type, the one AuthMsgList lists.
			request.setViewType(3);
			new RecentContactDao(main).saveRecentContact(request);
		}
		Activity auth = AppRun.open(new Intent(main, AuthMsgList.class));
		ListView list = (ListView) auth.findViewById(R.id.message_list);
		assertEquals(2, rows(list).size());
		// The first row on screen is clicked, so its button changes to the supported text.
		View row = list.getChildAt(0);
		row.findViewById(R.id.support).performClick();
		assertEquals(ContactsRun.string(R.string.supported), ((Button) row.findViewById(R.id.support)).getText().toString());
		// The same row view is passed as the view to reuse for the second request, which must not
		// keep the first one's supported state.
		Button next = (Button) list.getAdapter().getView(1, row, list).findViewById(R.id.support);
		assertTrue(next.isEnabled());
		assertEquals(ContactsRun.string(R.string.contacts_add_back), next.getText().toString());
	}
}
