/*
 * Checks the friend profile screen (FriendInfo) opened from a friend's avatar in the contacts
 * list, and its chat, remark and delete actions. The roster is prepared through a separate client
 * that is disconnected before the app logs in as the same user. The profile's fields are read
 * through text, and the popup items btn_fun_1 and btn_fun_3 drive the remark and the delete. A
 * second test opens the profile for a JID that does not exist and expects the query-error toast.
 */
package com.talbetec.contacts;

import static com.talbetec.AppRun.check;
import static com.talbetec.contacts.ContactsRun.rows;
import static com.talbetec.contacts.ContactsRun.string;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.talbetec.AppRun;
import com.talbetec.R;
import com.talbetec.ui.FriendInfo;
import com.talbetec.ui.MainActivity;
import com.talbetec.ui.SingleChatActivity;

import org.jivesoftware.smack.XMPPConnection;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Job 4: a friend's profile from the friend list, its chat button and its more menu (remark, delete). */
@RunWith(RobolectricTestRunner.class)
public class FriendInfoTest {

	@Before
	public void fresh() throws Exception {
		AppRun.fresh();
	}

	@Test
	public void showsFriendsProfileChatsRemarksAndDeletes() throws Exception {
		String me = AppRun.newUser("fi", "张三");
		String friend = AppRun.newUser("fi", "李四");
		XMPPConnection mine = AppRun.client(me);
		ContactsRun.entry(mine, friend, "李四", "同学");
		// The setup connection is closed before the app logs in as the same user.
		mine.disconnect();

		MainActivity main = ContactsRun.login(me);
		// The friend is not connected at all, so the group reads 0 of 1 online.
		ContactsRun.shows(main, "同学|0/1|");
		final ExpandableListView list = ContactsRun.shown(main);
		ContactsRun.tap(list, "同学");
		// The avatar click, not the row tap, is what opens the profile.
		ContactsRun.row(list, "李四").findViewById(R.id.user_avatar).performClick();
		Intent started = shadowOf(main).getNextStartedActivity();
		assertEquals(FriendInfo.class.getName(), started.getComponent().getClassName());
		final Activity info = AppRun.open(started);
		// The name is filled in after the profile query answers, so it is waited for; the real
		// name on the next line is already set by then.
		check("friend's name from act 110", () -> "李四".equals(text(info, R.id.user_name)));
		assertEquals("李四", text(info, R.id.user_real_name));

		info.findViewById(R.id.btn_chat).performClick();
		Intent chat = shadowOf(info).getNextStartedActivity();
		assertEquals(SingleChatActivity.class.getName(), chat.getComponent().getClassName());
		// The chat screen gets the friend's full JID under "userId" and the display name under
		// "userName".
		assertEquals(ContactsRun.jid(friend), chat.getStringExtra("userId"));
		assertEquals("李四", chat.getStringExtra("userName"));

		info.findViewById(R.id.btn_fun_more).performClick();
		ContactsRun.popupItem(R.id.btn_fun_1);
		// The remark typed in the dialog replaces the real-name field on the open profile straight
		// away.
		ContactsRun.answerDialog("小李", string(R.string.ok));
		assertEquals("小李", text(info, R.id.user_real_name));

		ContactsRun.popupItem(R.id.btn_fun_3);
		// Deleting shows two toasts, one for the deletion and one naming the removed friend, and
		// both must have been shown.
		check("deleted", () -> ShadowToast.showedToast("删除好友成功！") && ShadowToast.showedToast("李四被删除了"));
		// Both the group row and the friend's name must disappear, since the group had only this
		// one member.
		check("friend gone from the list", () -> !rows(list).contains("同学|0/1|") && !ContactsRun.texts(list).contains("李四"));
	}

	/** A profile the backend does not know shows the query error. */
	@Test
	public void unknownProfileShowsError() throws Exception {
		String me = AppRun.newUser("fi", "张三");
		ContactsRun.login(me);
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), FriendInfo.class);
		// The nanoTime suffix gives a JID that no account has, so the profile query fails.
		intent.putExtra("userId", "nobody" + System.nanoTime() + "@" + AppRun.DOMAIN);
		final Activity info = AppRun.open(intent);
		check("error toast", () -> string(R.string.query_info_error).equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
		// The profile must not show the logged-in user's own name in place of the unknown one.
		assertFalse("张三".equals(text(info, R.id.user_name)));
	}

	private static String text(Activity a, int id) {
		// Returns the text of the TextView with this id in the given activity.
		return ((TextView) a.findViewById(id)).getText().toString();
	}
}
