/*
 * Exercises the overflow menu on rows of my topics and my favourites. Seeded topics are reached
 * through TopicRun.list and TopicRun.rowMenu, where item 0 deletes or cancels and item 1 opens
 * EditTopic. Each action is then checked against the toast, the list on screen and the server's
 * JSON. Error paths cover saving a topic that is not the user's and opening a topic deleted after
 * the list loaded.
 */
package com.talbetec.topic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import com.talbetec.AppRun;
import com.talbetec.R;
import com.talbetec.service.BaseXmpp;
import com.talbetec.ui.EditTopic;
import com.talbetec.ui.MainActivity;

import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Jobs 3, 4 and 9: the row menus of my topics (edit, delete) and my favourites (cancel). */
@RunWith(RobolectricTestRunner.class)
public class TopicRowMenuTest {

	@After
	public void tearDown() {
		BaseXmpp.closeConnection();
	}

	/** EditTopic from the row menu, its fields filled from act 200. */
	static EditTopic editor(MainActivity main, ListView list, int position, int item, final String title) throws Exception {
		// EditTopic fills its fields asynchronously, so the check waits until the title equals the
		// expected one.
		TopicRun.rowMenu(list, position, item);
		final EditTopic edit = (EditTopic) AppRun.next(main);
		AppRun.check("fields", new Callable<Boolean>() {
			public Boolean call() {
				return ((EditText) edit.findViewById(R.id.topic_title)).getText().toString().equals(title);
			}
		});
		return edit;
	}

	/** Job 3: fields filled, one label removed and one added, saved with act 202. */
	@Test
	public void editTopic() throws Exception {
		String user = TopicRun.newUser();
		String id = TopicRun.topic(user, "旧标题", "旧内容", "11,21");
		MainActivity main = TopicRun.login(user);
		// In my topics, position 2 is the only topic, and row menu item 1 opens the editor.
		EditTopic edit = editor(main, TopicRun.list(main, 2), 2, 1, "旧标题");
		assertEquals("旧内容", ((EditText) edit.findViewById(R.id.topic_content)).getText().toString());
		assertEquals("语文,健康", PublishTopicTest.chips(edit));
		// Removing the first chip and then picking a label changes 语文,健康 into 健康,数学, because the
		// new label is appended at the end.
		ViewGroup chip = (ViewGroup) ((ViewGroup) edit.findViewById(R.id.tags_layout)).getChildAt(0);
		chip.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
		chip.getChildAt(1).performClick();
		PublishTopicTest.pickLabel(edit, 0, 1, true);
		assertEquals("健康,数学", PublishTopicTest.chips(edit));
		((EditText) edit.findViewById(R.id.topic_title)).setText("新标题");
		edit.findViewById(R.id.btn_fun_next).performClick();
		assertTrue(AppRun.toast(R.string.edt_topic_success));
		JSONObject saved = TopicRun.detail(id, user);
		assertEquals("新标题", saved.getString("title"));
		JSONArray labels = saved.getJSONArray("labelList");
		assertEquals(2, labels.length());
		// The stored label ids follow the chips' order.
		assertEquals("21", labels.getJSONObject(0).getString("id"));
		assertEquals("12", labels.getJSONObject(1).getString("id"));
	}

	/** Rules: a cancelled label pick adds nothing (and doesn't crash); a topic not yours (opened by "look") can't be saved. */
	@Test
	public void editRules() throws Exception {
		String user = TopicRun.newUser();
		String id = TopicRun.topic("wanglaoshi", user + " 老师的", "内容", "13");
		TopicRun.post("act", "216", "id", id, "username", user);
		MainActivity main = TopicRun.login(user);
		// Item 1 of a favourites row opens the editor on a topic posted by another account.
		EditTopic edit = editor(main, TopicRun.list(main, 4), 2, 1, user + " 老师的");
		assertEquals("英语", PublishTopicTest.chips(edit));
		// A cancelled pick leaves the single chip as it was.
		PublishTopicTest.pickLabel(edit, 1, 0, false);
		assertEquals("英语", PublishTopicTest.chips(edit));
		((EditText) edit.findViewById(R.id.topic_content)).setText("改了");
		edit.findViewById(R.id.btn_fun_next).performClick();
		// Saving fails, and the server still holds the old content.
		assertTrue(AppRun.toast(R.string.edt_topic_failed));
		assertEquals("内容", TopicRun.detail(id, user).getString("content"));
	}

	/** Job 4: delete from my topics' row menu: its row leaves the open list; gone from the hot list. */
	@Test
	public void deleteTopic() throws Exception {
		String user = TopicRun.newUser();
		TopicRun.topic(user, user + " 留下", "内容", "11");
		TopicRun.topic(user, user + " 删掉", "内容", "11");
		MainActivity main = TopicRun.login(user);
		ListView mine = TopicRun.list(main, 2);
		// Item 0 of my topics' row menu deletes the topic.
		TopicRun.rowMenu(mine, 2, 0);
		assertTrue(AppRun.toast(R.string.delete_topic_success));
		// Titles are read right after the toast, without a pull, so the row must leave the open
		// list by itself.
		assertEquals(Arrays.asList(user + " 留下"), TopicRun.titles(mine));
		assertFalse(TopicRun.titles("act", "215", "key", user).contains(user + " 删掉"));
	}

	/** Job 9: cancel a favourite from my favourites' row menu. */
	@Test
	public void cancelFavourite() throws Exception {
		String user = TopicRun.newUser();
		String id = TopicRun.topic("wanglaoshi", user + " 收藏的", "内容", "22");
		TopicRun.post("act", "216", "id", id, "username", user);
		MainActivity main = TopicRun.login(user);
		ListView list = TopicRun.list(main, 4);
		assertEquals(Arrays.asList(user + " 收藏的"), TopicRun.titles(list));
		// In my favourites, row menu item 0 cancels the favourite.
		TopicRun.rowMenu(list, 2, 0);
		assertTrue(AppRun.toast(R.string.cancel_favorite_success));
		assertEquals(Collections.<String> emptyList(), TopicRun.titles(list));
		assertEquals(0, TopicRun.post("act", "212", "username", user, "pageid", "1").getJSONArray("favoriteTopicList").length());
	}

	/** Error path: a topic deleted after my topics loaded: its detail and its editor both report the failed query. */
	@Test
	public void goneTopicFailsToLoad() throws Exception {
		String user = TopicRun.newUser();
		String id = TopicRun.topic(user, user + " 会消失", "内容", "11");
		MainActivity main = TopicRun.login(user);
		ListView list = TopicRun.list(main, 2);
		// act 203 deletes the topic after the list has loaded, so the row still shows it.
		assertTrue(TopicRun.post("act", "203", "id", id, "username", user).getBoolean("success"));
		TopicRun.tap(list, 2);
		AppRun.next(main);
		// The detail opens anyway and reports query_topic_failed.
		assertTrue(AppRun.toast(R.string.query_topic_failed));
		org.robolectric.shadows.ShadowToast.reset();
		TopicRun.rowMenu(list, 2, 1);
		EditTopic edit = (EditTopic) AppRun.next(main);
		assertTrue(AppRun.toast(R.string.query_topic_failed));
		// The editor also opens with its title left empty.
		assertEquals("", ((EditText) edit.findViewById(R.id.topic_title)).getText().toString());
	}
}
