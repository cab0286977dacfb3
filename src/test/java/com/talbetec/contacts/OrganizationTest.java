/*
 * Exercises the organisation tab (tab 1) over the organisation data already on the backend, and
 * its roster search screen. The first test taps its way from a school to a teacher's chat and to a
 * class screen, then into the class's member groups and to a student's chat; the second opens
 * ClassActivity with an unknown class id and expects the load error. The last test uses the tab's
 * search box, which opens SearchOrganization and matches names from the user's own roster. Results
 * are read as rows and texts from ContactsRun, and started screens from the shadow of the activity
 * that started them.
 */
package com.talbetec.contacts;

import static com.talbetec.AppRun.check;
import static com.talbetec.contacts.ContactsRun.rows;
import static com.talbetec.contacts.ContactsRun.string;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;

import com.talbetec.AppRun;
import com.talbetec.R;
import com.talbetec.ui.ClassActivity;
import com.talbetec.ui.MainActivity;
import com.talbetec.ui.SearchOrganization;
import com.talbetec.ui.SingleChatActivity;

import org.jivesoftware.smack.XMPPConnection;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Jobs 7 and 8: the organisation tab (acts 100 and 101 over the seeded school) and its search box. */
@RunWith(RobolectricTestRunner.class)
public class OrganizationTest {

	@Before
	public void fresh() throws Exception {
		AppRun.fresh();
	}

	@Test
	public void schoolOpensChatAndClassMembers() throws Exception {
		MainActivity main = ContactsRun.login(AppRun.newUser("og", "张三"));
		ContactsRun.tab(main, 1);
		// The school row comes from the backend's organisation data, so it is waited for before it
		// is tapped.
		ContactsRun.shows(main, "云家校实验小学|");
		final ExpandableListView org = ContactsRun.shown(main);
		ContactsRun.tap(org, "云家校实验小学");
		// Tapping a person in the expanded school starts a chat directly, with no profile screen
		// in between.
		ContactsRun.tap(org, "王老师");
		Intent chat = shadowOf(main).getNextStartedActivity();
		assertEquals(SingleChatActivity.class.getName(), chat.getComponent().getClassName());
		// Here the "userId" is the bare account name as the backend gives it, not a full JID.
		assertEquals("wanglaoshi", chat.getStringExtra("userId"));
		assertEquals("王老师", chat.getStringExtra("userName"));

		// Tapping a class, unlike a person, opens ClassActivity for its members.
		ContactsRun.tap(org, "一年级一班");
		Intent started = shadowOf(main).getNextStartedActivity();
		assertEquals(ClassActivity.class.getName(), started.getComponent().getClassName());
		Activity klass = AppRun.open(started);
		final ExpandableListView members = (ExpandableListView) klass.findViewById(R.id.friendlist);
		// The class screen lists three member groups, one of them the students' group that is
		// tapped next.
		check("class groups", () -> rows(members).size() == 3 && ContactsRun.texts(members).contains("学生"));
		ContactsRun.tap(members, "学生");
		check("students", () -> ContactsRun.texts(members).contains("张华"));
		ContactsRun.tap(members, "李明");
		chat = shadowOf(klass).getNextStartedActivity();
		assertEquals(SingleChatActivity.class.getName(), chat.getComponent().getClassName());
		assertEquals("liming", chat.getStringExtra("userId"));
		assertEquals("李明", chat.getStringExtra("userName"));
	}

	/** A class the backend does not have shows the load error. */
	@Test
	public void unknownClassShowsError() throws Exception {
		ContactsRun.login(AppRun.newUser("og", "张三"));
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ClassActivity.class);
		// The class id is one the backend does not have, which leads to the load_data_error toast.
		intent.putExtra("classId", "no-such-class");
		intent.putExtra("ClassName", "?");
		AppRun.open(intent);
		// String.valueOf turns a missing toast into the text "null", so the comparison fails
		// rather than throwing.
		check("error toast", () -> string(R.string.load_data_error).equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
	}

	@Test
	public void searchBoxFindsRosterNames() throws Exception {
		String me = AppRun.newUser("og", "张三");
		String friend = AppRun.newUser("og", "李四");
		XMPPConnection mine = AppRun.client(me);
		ContactsRun.entry(mine, friend, "李四", "同学");
		ContactsRun.entry(mine, AppRun.newUser("og", "王五"), "王五", "同学");
		mine.disconnect();

		MainActivity main = ContactsRun.login(me);
		ContactsRun.tab(main, 1);
		main.findViewById(R.id.search_box).performClick();
		Intent started = shadowOf(main).getNextStartedActivity();
		assertEquals(SearchOrganization.class.getName(), started.getComponent().getClassName());
		Activity search = AppRun.open(started);
		((EditText) search.findViewById(R.id.search_box)).setText("李");
		final ListView list = (ListView) search.findViewById(R.id.searchpersonnel_list);
		check("李四 found", () -> rows(list).size() == 1);
		assertEquals("李四|" + ContactsRun.jid(friend) + "|", rows(list).get(0));
		// cleared, the box hides the list; a new keyword shows its results again
		((EditText) search.findViewById(R.id.search_box)).setText("");
		// Clearing the box hides the list instead of leaving the last results in it.
		check("list hidden", () -> list.getVisibility() == View.GONE);
		((EditText) search.findViewById(R.id.search_box)).setText("王");
		// A new keyword after the clear must make the list visible again with its own single hit.
		check("王五 found", () -> list.getVisibility() == View.VISIBLE && rows(list).size() == 1);
	}
}
