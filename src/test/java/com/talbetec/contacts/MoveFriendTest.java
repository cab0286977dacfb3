/*
 * Tests moving a friend between roster groups through the MoveFriend screen. moveFrom goes from a
 * group's friend avatar to FriendInfo, and moveItem opens the move item of the more menu; moveTo
 * taps the target group and presses next. The tests cover a friend in a named group, one in no
 * group, a profile opened without a group extra, and a JID that is not in the roster. Success is
 * judged by the toast and by the online/total counts of the group rows, after the setup client has
 * been disconnected.
 */
package com.talbetec.contacts;

import static com.talbetec.contacts.ContactsRun.rows;
import static com.talbetec.contacts.ContactsRun.string;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ExpandableListView;
import android.widget.ListView;

import com.talbetec.AppRun;
import com.talbetec.R;
import com.talbetec.ui.FriendInfo;
import com.talbetec.ui.MainActivity;
import com.talbetec.ui.MoveFriend;

import org.jivesoftware.smack.XMPPConnection;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Job 5: moving a friend to another group from the profile's more menu. */
@RunWith(RobolectricTestRunner.class)
public class MoveFriendTest {

	@Before
	public void fresh() throws Exception {
		AppRun.fresh();
	}

	@Test
	public void friendShowsUnderNewGroup() throws Exception {
		String me = AppRun.newUser("mf", "张三");
		XMPPConnection mine = AppRun.client(me);
		// Two friends in two groups, so the move can be seen as one group gaining a member and the
		// other vanishing.
		ContactsRun.entry(mine, AppRun.newUser("mf", "李四"), "李四", "同学");
		ContactsRun.entry(mine, AppRun.newUser("mf", "王五"), "王五", "老师");
		mine.disconnect();

		MainActivity main = ContactsRun.login(me);
		ContactsRun.shows(main, "同学|0/1|");
		ContactsRun.shows(main, "老师|0/1|");
		Activity move = moveFrom(main, ContactsRun.shown(main), "同学", "李四");
		moveTo(move, "老师");
		assertEquals("移动好友成功！", ShadowToast.getTextOfLatestToast());
		// The target group goes from 0/1 to 0/2, since neither friend is online.
		ContactsRun.shows(main, "老师|0/2|");
		// The source group had only the moved friend, so its row disappears.
		assertFalse(rows(ContactsRun.shown(main)).contains("同学|0/1|"));
	}

	/** A friend in no group (listed under the default label) moves into the chosen group. */
	@Test
	public void friendInNoGroupMovesIntoTheChosenGroup() throws Exception {
		String me = AppRun.newUser("mf", "张三");
		XMPPConnection mine = AppRun.client(me);
		// The null group puts this friend under the my_friends label, which is used as the group
		// name at 394.
		ContactsRun.entry(mine, AppRun.newUser("mf", "李四"), "李四", null);
		ContactsRun.entry(mine, AppRun.newUser("mf", "王五"), "王五", "老师");
		mine.disconnect();

		MainActivity main = ContactsRun.login(me);
		final String unfiled = string(R.string.my_friends);
		// The row label for unfiled friends is the my_friends string, not an empty group name.
		ContactsRun.shows(main, unfiled + "|0/1|");
		Activity move = moveFrom(main, ContactsRun.shown(main), unfiled, "李四");
		moveTo(move, "老师");
		assertEquals("移动好友成功！", ShadowToast.getTextOfLatestToast());
		ContactsRun.shows(main, "老师|0/2|");
		assertFalse(rows(ContactsRun.shown(main)).contains(unfiled + "|0/1|"));
	}

	/** A profile opened without a group, as a recent contact's avatar opens it, still moves the friend. */
	@Test
	public void profileWithoutGroupMovesFriendIntoTheChosenGroup() throws Exception {
		String me = AppRun.newUser("mf", "张三");
		String li = AppRun.newUser("mf", "李四");
		XMPPConnection mine = AppRun.client(me);
		ContactsRun.entry(mine, li, "李四", "同学");
		ContactsRun.entry(mine, AppRun.newUser("mf", "王五"), "王五", "老师");
		mine.disconnect();

		MainActivity main = ContactsRun.login(me);
		ContactsRun.shows(main, "老师|0/1|");
		// Opened directly with only "userId", as a recent contact's avatar does, so MoveFriend
		// gets no "groupName" extra.
		Activity info = AppRun.open(new Intent(main, FriendInfo.class).putExtra("userId", ContactsRun.jid(li)));
		Activity move = AppRun.open(moveItem(info));
		moveTo(move, "老师");
		assertEquals("移动好友成功！", ShadowToast.getTextOfLatestToast());
		ContactsRun.shows(main, "老师|0/2|");
		assertFalse(rows(ContactsRun.shown(main)).contains("同学|0/1|"));
	}

	/** A move that can't be made, as for a recent contact who is no friend, is told as failed. */
	@Test
	public void moveOfSomeoneNotInTheRosterFails() throws Exception {
		String me = AppRun.newUser("mf", "张三");
		XMPPConnection mine = AppRun.client(me);
		ContactsRun.entry(mine, AppRun.newUser("mf", "王五"), "王五", "老师");
		mine.disconnect();

		MainActivity main = ContactsRun.login(me);
		ContactsRun.shows(main, "老师|0/1|");
		// This user exists on the server but was never added to the roster, so the move has
		// nothing to change and reports failure.
		Activity move = AppRun.open(new Intent(main, MoveFriend.class).putExtra("userId", ContactsRun.jid(AppRun.newUser("mf", "李四"))));
		moveTo(move, "老师");
		assertEquals("移动好友失败！", ShadowToast.getTextOfLatestToast());
	}

	/** From the friend's avatar in the group to FriendInfo, its more menu's move item, to MoveFriend. */
	private static Activity moveFrom(MainActivity main, ExpandableListView list, String group, String name) throws Exception {
		ContactsRun.tap(list, group);
		ContactsRun.row(list, name).findViewById(R.id.user_avatar).performClick();
		// The avatar click starts FriendInfo; it is opened so that its more menu can start
		// MoveFriend.
		Intent started = moveItem(AppRun.open(shadowOf(main).getNextStartedActivity()));
		assertEquals(MoveFriend.class.getName(), started.getComponent().getClassName());
		// The current group travels to MoveFriend as "groupName"; for an unfiled friend it is the
		// my_friends label.
		assertEquals(group, started.getStringExtra("groupName"));
		return AppRun.open(started);
	}

	/** The intent that the profile's more menu's move item starts. */
	private static Intent moveItem(Activity info) {
		info.findViewById(R.id.btn_fun_more).performClick();
		// btn_fun_2 is the move item, next to remark (btn_fun_1) and delete (btn_fun_3).
		ContactsRun.popupItem(R.id.btn_fun_2);
		return shadowOf(info).getNextStartedActivity();
	}

	/** Taps the group in the move screen's list and presses next. */
	private static void moveTo(Activity move, String group) {
		ContactsRun.tap((ListView) move.findViewById(R.id.group_list), group);
		// Choosing a group does nothing by itself; the next button carries out the move.
		move.findViewById(R.id.btn_fun_next).performClick();
	}
}
