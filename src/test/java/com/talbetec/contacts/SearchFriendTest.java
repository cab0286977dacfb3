/*
 * Tests the roster search opened from the friend list's search box (SearchFriend), with Chinese
 * text and pinyin keywords. Two friends are added to the roster before login; each keyword set on
 * the box starts a search whose rows are read from the results list. The middle step blocks
 * AsyncTask.SERIAL_EXECUTOR with a latch so that two keywords queue up behind it, then releases it
 * and checks that the result is shown only once. An empty box hides the list and shows the empty
 * text; tapping a hit opens the chat and finishes the search screen.
 */
package com.talbetec.contacts;

import static com.talbetec.AppRun.check;
import static com.talbetec.contacts.ContactsRun.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.talbetec.AppRun;
import com.talbetec.R;
import com.talbetec.ui.MainActivity;
import com.talbetec.ui.SearchFriend;
import com.talbetec.ui.SingleChatActivity;

import java.util.concurrent.CountDownLatch;

import org.jivesoftware.smack.XMPPConnection;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 2: searching the own roster from the friend list's search box, by pinyin. */
@RunWith(RobolectricTestRunner.class)
public class SearchFriendTest {

	@Before
	public void fresh() throws Exception {
		AppRun.fresh();
	}

	@Test
	public void chineseOrPinyinKeywordFindsFriendAndOpensChat() throws Exception {
		String me = AppRun.newUser("sf", "张三");
		String li = AppRun.newUser("sf", "李明");
		String wang = AppRun.newUser("sf", "王芳");
		XMPPConnection mine = AppRun.client(me);
		ContactsRun.entry(mine, li, "李明", "同学");
		ContactsRun.entry(mine, wang, "王芳", "同学");
		mine.disconnect();

		MainActivity main = ContactsRun.login(me);
		main.findViewById(R.id.search_box).performClick();
		Intent started = shadowOf(main).getNextStartedActivity();
		assertEquals(SearchFriend.class.getName(), started.getComponent().getClassName());
		final Activity search = com.talbetec.AppRun.open(started);
		final ListView list = (ListView) search.findViewById(R.id.searchpersonnel_list);
		EditText box = (EditText) search.findViewById(R.id.search_box);

		box.setText("李");
		// A single Chinese character matches the start of a name.
		check("李 finds 李明", () -> rows(list).size() == 1 && rows(list).get(0).startsWith("李明|"));
		box.setText("fang");
		// A pinyin syllable matches a later character of the name, not just the first.
		check("fang finds 王芳", () -> rows(list).size() == 1 && rows(list).get(0).startsWith("王芳|"));
		// Typed quickly while the app's background queue is busy: both searches wait, and 王芳 shows once.
		CountDownLatch busy = new CountDownLatch(1);
		// The task waits on the latch and so holds the serial executor; the searches for "w" and
		// "wa" queue behind it.
		AsyncTask.SERIAL_EXECUTOR.execute(() -> {
			try {
				busy.await();
			} catch (InterruptedException e) {
			}
		});
		box.setText("w");
		box.setText("wa");
		// Running idle work before the release shows that nothing is answered while the queue is
		// held.
		AppRun.idle();
		busy.countDown();
		// After the release both queued searches run; "wa" matches only one friend, and the list
		// must end with one row, not two.
		ContactsRun.drained();
		assertEquals(1, rows(list).size());
		box.setText("");
		com.talbetec.AppRun.idle();
		// An empty keyword hides the list and shows the empty text instead.
		assertEquals(View.GONE, list.getVisibility());
		assertEquals(View.VISIBLE, search.findViewById(R.id.searchpersonnel_nulltext).getVisibility());

		box.setText("ming");
		check("ming finds 李明", () -> list.getVisibility() == View.VISIBLE && rows(list).size() == 1
				&& rows(list).get(0).startsWith("李明|"));
		ContactsRun.tap(list, "李明");
		Intent chat = shadowOf(search).getNextStartedActivity();
		assertEquals(SingleChatActivity.class.getName(), chat.getComponent().getClassName());
		assertEquals(ContactsRun.jid(li), chat.getStringExtra("userId"));
		assertEquals("李明", chat.getStringExtra("userName"));
		// Opening a chat from a hit also closes the search screen.
		assertTrue(search.isFinishing());
	}
}
