/*
 * Covers the grouped friend list on the contacts screen: its online/total counts, status text and
 * avatars as a friend's presence changes. The roster, and the friend's avatar of 40 px wide, are
 * set up through separate clients, which are closed before the app logs in. The row's ImageView is
 * read through avatar, which returns null while the 96 px default is still shown. A second test
 * calls FriendAdapter.getChildView directly with a recycled view, to show that a late-loading
 * avatar does not land on a row that has moved on to another friend.
 */
package com.talbetec.contacts;

import static com.talbetec.AppRun.check;
import static org.junit.Assert.assertEquals;

import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ImageView;

import com.talbetec.AppRun;
import com.talbetec.R;
import com.talbetec.adapter.FriendAdapter;
import com.talbetec.ui.MainActivity;

import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.Presence;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Job 1: the friend list (contacts tab 0) by group, following friends coming online and going offline. */
@RunWith(RobolectricTestRunner.class)
public class FriendListTest {

	@Before
	public void fresh() throws Exception {
		AppRun.fresh();
	}

	@Test
	public void listFollowsFriendGoingOnlineAndOffline() throws Exception {
		String me = AppRun.newUser("fl", "张三");
		String friend = AppRun.newUser("fl", "李四");
		XMPPConnection other = AppRun.client(friend);
		// The friend's avatar is published at 40 px wide, which tells it apart from the 96 px
		// default.
		ContactsRun.avatar(other, 40);
		XMPPConnection mine = AppRun.client(me);
		ContactsRun.add(mine, friend, "李四", "同学");
		mine.disconnect();
		other.disconnect();

		MainActivity main = ContactsRun.login(me);
		ContactsRun.shows(main, "同学|0/1|");
		final ExpandableListView list = ContactsRun.shown(main);
		ContactsRun.tap(list, "同学");
		// An offline friend's avatar carries a colour filter (greyed); the check waits for the
		// loaded avatar with the filter.
		check("friend's avatar, greyed", () -> avatar(list) != null && avatar(list).getColorFilter() != null);
		assertEquals(40, avatar(list).getBitmap().getWidth());

		other = AppRun.client(friend);
		// The status text sent with the presence is what the row shows after the name, as in
		// "李四|好好学习|".
		other.sendPacket(new Presence(Presence.Type.available, "好好学习", 0, Presence.Mode.available));
		ContactsRun.shows(main, "同学|1/1|");
		ContactsRun.shows(main, "李四|好好学习|");
		assertEquals("李四上线了", ShadowToast.getTextOfLatestToast());
		// Once the friend is online the colour filter is cleared.
		check("avatar in colour", () -> avatar(list) != null && avatar(list).getColorFilter() == null);

		// Disconnecting takes the count back to 0/1 and shows the offline toast.
		other.disconnect();
		ContactsRun.shows(main, "同学|0/1|");
		assertEquals("李四下线了", ShadowToast.getTextOfLatestToast());
	}

	/** A row recycled for another friend before the first friend's avatar has come keeps the default avatar. */
	@Test
	public void recycledRowShowsNoOtherFriendsAvatar() throws Exception {
		String me = AppRun.newUser("fl", "张三");
		String friend = AppRun.newUser("fl", "李四");
		XMPPConnection other = AppRun.client(friend);
		ContactsRun.avatar(other, 40);
		XMPPConnection mine = AppRun.client(me);
		ContactsRun.add(mine, friend, "李四", "同学");
		ContactsRun.entry(mine, AppRun.newUser("fl", "王五"), "王五", "同学");
		mine.disconnect();
		other.disconnect();

		MainActivity main = ContactsRun.login(me);
		ContactsRun.shows(main, "同学|0/2|");
		ExpandableListView list = ContactsRun.shown(main);
		FriendAdapter adapter = (FriendAdapter) list.getExpandableListAdapter();
		// Children are not in a fixed order, so li is the index of the friend with the 40 px
		// avatar; 1 - li is the other child (if li is 0, the other is 1).
		int li = "李四".equals(adapter.getChild(0, 0).getName()) ? 0 : 1;
		// The first call starts the avatar load for that friend; the second call hands the same
		// view to the other friend before that load has finished.
		View row = adapter.getChildView(0, li, false, null, list);
		row = adapter.getChildView(0, 1 - li, false, row, list);
		// After all pending work has run, the reused row must still show the 96 px default and not
		// the first friend's 40 px avatar.
		ContactsRun.drained();
		ImageView avatar = (ImageView) row.findViewById(R.id.user_avatar);
		assertEquals(96, ((BitmapDrawable) avatar.getDrawable()).getBitmap().getWidth());
	}

	/** The avatar the friend's row shows, once loaded from the friend's vCard (the default one is 96 px). */
	private static BitmapDrawable avatar(ExpandableListView list) {
		ImageView v = (ImageView) ContactsRun.row(list, "李四").findViewById(R.id.user_avatar);
		// A drawable that is not a BitmapDrawable, or one that is 96 px wide, counts as the
		// default, so callers see null until the real avatar is in place.
		if (!(v.getDrawable() instanceof BitmapDrawable) || ((BitmapDrawable) v.getDrawable()).getBitmap().getWidth() == 96) {
			return null;
		}
		return (BitmapDrawable) v.getDrawable();
	}
}
