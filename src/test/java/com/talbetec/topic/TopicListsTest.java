/*
 * Checks the five topic lists of the topics screen's navigation against what the list acts return.
 * Topics, answers and favourites are seeded by form posts, and the test then loads each list,
 * pages it by dragging to the end, refreshes it with a pull on its PullToRefreshListView parent,
 * and taps rows. A tap is checked by the intent it started, not by the opened screen. A second
 * test makes loads fail, or leaves them pending while the list is replaced, and expects no crash.
 */
package com.talbetec.topic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.talbetec.AppRun;
import com.talbetec.R;
import com.talbetec.pulltoreflash.PullToRefreshListView;
import com.talbetec.service.BaseXmpp;
import com.talbetec.ui.DetailTopic;
import com.talbetec.ui.HotTopic;
import com.talbetec.ui.MainActivity;
import com.talbetec.ui.MainTopic;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 1: the topic lists of the topics screen's list navigation, 10 a page, each row opening its detail. */
@RunWith(RobolectricTestRunner.class)
public class TopicListsTest {

	@After
	public void tearDown() {
		BaseXmpp.closeConnection();
	}

	/** The detail the list tap started, for the topic id. */
	private static void opens(MainActivity main, String topId) {
		// Only the started intent is checked: the class it targets and its topId extra.
		AppRun.idle();
		Intent detail = shadowOf(main).getNextStartedActivity();
		assertEquals(DetailTopic.class.getName(), detail.getComponent().getClassName());
		assertEquals(topId, detail.getStringExtra("topId"));
	}

	/**
	 * Polls for up to 15000 ms until the list's titles equal the given ones, in the same order.
	 */
	private static boolean shows(final ListView list, final List<String> titles) throws Exception {
		return AppRun.until(new Callable<Boolean>() {
			public Boolean call() {
				return TopicRun.titles(list).equals(titles);
			}
		}, 15000);
	}

	@Test
	public void listsPageSearchAndOpenDetail() throws Exception {
		final String user = TopicRun.newUser();
		List<String> mine = new ArrayList<String>();
		String first = null;
		// Eleven topics, one more than a page of ten. first keeps the oldest topic's id, and mine
		// is built newest first, so mine.get(0) is topic 10.
		for (int i = 0; i < 11; i++) {
			String id = TopicRun.topic(user, user + " 话题" + i, "内容" + i, "11");
			first = first == null ? id : first;
			mine.add(0, user + " 话题" + i);
		}
		String teacher = TopicRun.topic("wanglaoshi", user + " 老师的话题", "请大家讨论", "21");
		// The user answers and favourites another account's topic, which should place it in lists
		// 3 and 4.
		assertTrue(TopicRun.post("act", "230", "id", teacher, "content", "我的回答", "username", user).getBoolean("success"));
		assertTrue(TopicRun.post("act", "216", "id", teacher, "username", user).getBoolean("success"));
		MainActivity main = TopicRun.login(user);

		// hot: act 210's first page; reaching the end appends the second, a pull loads the first again
		List<String> hot = TopicRun.titles("act", "210", "pageid", "1", "username", user);
		ListView list = TopicRun.list(main, 0);
		assertEquals(10, hot.size());
		assertTrue(shows(list, hot));
		List<String> two = new ArrayList<String>(hot);
		two.addAll(TopicRun.titles("act", "210", "pageid", "2", "username", user));
		// row lays the list out first, so the drag that follows has rows to scroll.
		TopicRun.row(list, 2);
		// A drag up from 300 to 10 reaches the end, and page two is appended.
		TopicRun.drag(list, 300, 10);
		assertTrue(shows(list, two));
		// A drag down from 50 to 900 on the refreshing parent reloads only page one.
		TopicRun.drag((PullToRefreshListView) list.getParent(), 50, 900);
		assertTrue(shows(list, hot));
		String hotFirst = TopicRun.post("act", "210", "pageid", "1").getJSONArray("topicList").getJSONObject(0).getString("id");
		TopicRun.tap(list, 1);
		opens(main, hotFirst);

		// recommended, searched by a key: the matching topics, newest first
		list = TopicRun.list(main, 1);
		View search = main.findViewById(R.id.btn_search);
		((EditText) main.findViewById(R.id.edt_topic)).setText(user);
		search.performClick();
		// The search finds all twelve matches: the other account's topic, which is newest, and
		// then the user's eleven topics, newest first.
		List<String> found = new ArrayList<String>(mine);
		found.add(0, user + " 老师的话题");
		assertTrue(shows(list, found));
		TopicRun.tap(list, 1);
		opens(main, teacher);

		// my topics: ten, then reaching the end loads the eleventh
		list = TopicRun.list(main, 2);
		assertTrue(shows(list, mine.subList(0, 10)));
		TopicRun.row(list, 2);
		TopicRun.drag(list, 300, 10);
		assertTrue(shows(list, mine));
		// This list has two leading rows, so position 12 is mine's last entry, topic 0, whose id
		// is first.
		TopicRun.tap(list, 12);
		opens(main, first);

		// my answers and my favourites: the teacher's topic
		list = TopicRun.list(main, 3);
		assertTrue(shows(list, Arrays.asList(user + " 老师的话题")));
		TopicRun.tap(list, 2);
		opens(main, teacher);
		list = TopicRun.list(main, 4);
		assertTrue(shows(list, Arrays.asList(user + " 老师的话题")));
		TopicRun.tap(list, 2);
		opens(main, teacher);
		// a favourite added elsewhere: a pull shows it
		TopicRun.post("act", "216", "id", first, "username", user);
		TopicRun.drag((PullToRefreshListView) list.getParent(), 50, 900);
		assertTrue(shows(list, Arrays.asList(user + " 话题0", user + " 老师的话题")));
	}

	/** A list's load that fails hides the spinner; one still pending when the user picks another list is dropped. */
	@Test
	public void failedLoads() throws Exception {
		MainActivity main = TopicRun.login(TopicRun.newUser());
		ListView list = TopicRun.list(main, 0);
		Fragment hot = TopicRun.fragment(main, HotTopic.class);
		// The hot fragment's loads are made to fail through AppRun.url with CLOSED; the next pull
		// must then show load_data_error and hide the spinner.
		AppRun.url(hot, AppRun.CLOSED);
		TopicRun.drag((PullToRefreshListView) list.getParent(), 50, 900);
		assertTrue(AppRun.toast(R.string.load_data_error));
		assertEquals(View.GONE, hot.getView().findViewById(R.id.loading).getVisibility());

		// The private load methods of lists 2, 3 and 4, called by name through reflection with
		// access forced.
		String[] loads = { "loadMyTopics", "loadAnswerTopics", "loadMyFavoriteTopics" };
		for (int i = 0; i < loads.length; i++) {
			TopicRun.list(main, 2 + i);
			Fragment f = main.getSupportFragmentManager().findFragmentById(R.id.topic_content_frame);
			AppRun.url(f, AppRun.CLOSED);
			Method load = f.getClass().getDeclaredMethod(loads[i]);
			load.setAccessible(true);
			load.invoke(f);
			((MainTopic) main.getSupportFragmentManager().findFragmentById(R.id.content_frame)).onNavigationItemSelected(0, 0);
			main.getSupportFragmentManager().executePendingTransactions();
			// the failure comes back after the list is gone
			Thread.sleep(2000);
			// idle runs whatever came back, and the test passes as long as delivering it to the
			// removed list throws nothing.
			AppRun.idle();
		}
	}
}
